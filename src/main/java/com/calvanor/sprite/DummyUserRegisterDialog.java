/*
 * Shows a registration dialog that reads name, password, password confirmation, invite code and
 * email. It checks locally that the two passwords match before calling DummyTalk.Register with an
 * empty captcha. The reply listener toasts the status. On "success" or "frequent registation" it
 * records the current day under "tip:get_flag01", closes the dialog only on success, and takes the
 * register button out of its loading state. onLayout sizes the dialog to the full display width
 * and to the display height minus the status bar.
 */
package com.calvanor.sprite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import gardatec.util.control.jniedittext;
import gardatec.util.jnilistener;
import gardatec.util.jniportabledoc;
import gardatec.util.jniutil;

public class DummyUserRegisterDialog extends DummyDialog
{
	/**
	 * Root view kept so the register click handler can read the input fields later.
	 */
	View m_view = null;
	/**
	 * Wraps the register button and is set at the end of onCreateView; Register depends on it.
	 */
	DummyLoadingButton m_btnRegister = null;

	public static DummyUserRegisterDialog getInstance()
	{
		DummyUserRegisterDialog frag = new DummyUserRegisterDialog();
		return(frag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(getDialog() != null)
		{
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}

		View view = inflater.inflate(R.layout.user_register_dialog, container, false);
		m_view = view;

		TextView title = (TextView)view.findViewById(R.id.title);
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		ImageButton btnClose = (ImageButton)view.findViewById(R.id.close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				dismiss();
			}			
		});

		Button btnReg = (Button)view.findViewById(R.id.register);

		btnReg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				jniedittext eName = (jniedittext)m_view.findViewById(R.id.name);
				String name = eName.getText().toString();

				jniedittext ePwd = (jniedittext)m_view.findViewById(R.id.password);
				String password = ePwd.getText().toString();

				jniedittext eCfmPwd = (jniedittext)m_view.findViewById(R.id.confirm_password);
				String cfmPassword = eCfmPwd.getText().toString();

				jniedittext eInviteCode = (jniedittext)m_view.findViewById(R.id.invite_code);
				String inviteCode = eInviteCode.getText().toString();

				// A mismatch stops here with a toast, so no request is sent and the button never
				// enters the loading state.
				if(password.equals(cfmPassword) == false)
				{
					jniutil.Toast(jniutil.GetString(R.string.password_dismatched));
					return;
				}

				// Email is read only after the password check passes.
				jniedittext eEmail = (jniedittext)m_view.findViewById(R.id.email);
				String email = eEmail.getText().toString();

				// The captcha sent from this dialog is always the empty string.
				String captcha = "";

				// The invite code is passed as the referral argument.
				Register(name, password, email, captcha, inviteCode);
			}

		});

		m_btnRegister = new DummyLoadingButton(btnReg);

		return(view);
	}

	public void Register(String name, String password, String email, String captcha, String referral)
	{
		jnilistener listener = new jnilistener() {
			@Override
			public void OnMessage(final String msg) {
				jniportabledoc doc = new jniportabledoc(msg);

				String status = doc.GetValue("status", "");

                jniutil.Toast(DummyTalk.ToMessage(status));

                // "invalid captcha" only gets the toast; "frequent registation" also records the
                // day, but neither closes the dialog.
                if(status.equals("invalid captcha") || status.equals("frequent registation"))
				{
					if(status.equals("frequent registation"))
					{
						// Stores jniutil.GetDay() under the "tip:get_flag01" key, the same write
						// made on success.
						DummyTalk.SetSpriteStatConfigValue("tip:get_flag01", jniutil.GetDay(), 0);
					}
				}else
				if(status.equals("success"))
				{
					DummyTalk.SetSpriteStatConfigValue("tip:get_flag01", jniutil.GetDay(), 0);
					// Dismissed only on success, after the day has been recorded.
					dismiss();
				}

				// Runs for every reply status, so the button is re-enabled after failures too.
				m_btnRegister.SetDone();
			}
		};

		// The request is sent before the button switches to loading; the reply arrives through the
		// listener.
		DummyTalk.Register(name, password, email, captcha, referral, listener);
		m_btnRegister.SetLoading(jniutil.GetString(R.string.registering_and_wait));
	}

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public WindowManager.LayoutParams onLayout()
	{
		WindowManager.LayoutParams param = new WindowManager.LayoutParams();
		param.x = 0;
		param.y = 0;
		// Example: a 1080x1920 display with a 63-pixel status bar gives 1080x1857.
		param.width  = jniutil.GetDisplayWidth();
		param.height = jniutil.GetDisplayHeight()-jniutil.getStatusBarHeight();
		return(param);
	}

}
