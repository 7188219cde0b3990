/*
 * Lets a signed-in user change the password. The form compares the new password with its
 * confirmation on the device and, only when they match, sends the old and new passwords through
 * DummyTalk.ChangePassword. The button is wrapped in a DummyLoadingButton that shows a waiting
 * label while the request runs. The reply listener resets it, toasts the status and dismisses the
 * dialog on success.
 */
package com.calvanor.sprite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import gardatec.util.control.jniedittext;
import gardatec.util.jnilistener;
import gardatec.util.jnilog;
import gardatec.util.jniportabledoc;
import gardatec.util.jniutil;

public class DummyUserChangePasswordDialog extends DummyDialog
{
	/**
	 * Set in onCreateView so the click handler can read the three fields from the inflated layout.
	 */
	View m_view = null;
    DummyLoadingButton m_btnChangePassword = null;

	/**
	 * Carries no state; DummyUserProfileDialog creates instances with new directly.
	 */
	public static DummyUserChangePasswordDialog getInstance()
	{
		DummyUserChangePasswordDialog dialog = new DummyUserChangePasswordDialog();
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // make dialog background transparent
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    	
		View view = inflater.inflate(R.layout.user_change_password_dialog, container, false);
		m_view = view;
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DummyUserChangePasswordDialog.this.dismiss();
			}
		});
		
		ImageButton btnClose = (ImageButton) view.findViewById(R.id.close);
        btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DummyUserChangePasswordDialog.this.dismiss();
			}
		});
        
        final Button change = (Button) view.findViewById(R.id.change_password);
        change.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Fields are read at click time, and only new and confirmation are compared, so
				// two empty fields count as a match and are sent.
				String oldpassword = ((jniedittext) m_view.findViewById(R.id.old_password)).getText().toString();
				String newpassword = ((jniedittext) m_view.findViewById(R.id.new_password)).getText().toString();
				String cfnewpassword = ((jniedittext) m_view.findViewById(R.id.confirm_new_password)).getText().toString();
				if (newpassword.equals(cfnewpassword))
				{
					jnilog.Debug("Change password");
					ChangePassword(oldpassword, newpassword);
				}
				else
				{
					// On a mismatch nothing is sent and the button never enters its loading state.
					jniutil.Toast(jniutil.GetString(R.string.password_dismatched));
				}
			}
		});
        m_btnChangePassword = new DummyLoadingButton(change);
		return view;
	}
	

	
	public void ChangePassword(String oldpassword, String newpassword)
	{
		class MyListener extends jnilistener
		{
			@Override
			public void OnMessage(String str)
			{
				jniportabledoc doc = new jniportabledoc(str);
				String result = doc.GetValue("status", "");
				// Every status is toasted first; "invalid captcha" and any other non-success
				// status leave the dialog open for another try.
				jniutil.Toast(DummyTalk.ToMessage(result));
                if (result.equals("invalid captcha"))
                {
                }
                else if (result.equals("success"))
				{
                    DummyUserChangePasswordDialog.this.dismiss();
                }
                // Runs for every status, so the button is re-enabled whatever the outcome.
                m_btnChangePassword.SetDone();
			}
        }
		MyListener listener = new MyListener();
		DummyTalk.ChangePassword(oldpassword, newpassword, listener);
        // The waiting label is set after the request has been handed to ChangePassword.
        m_btnChangePassword.SetLoading(jniutil.GetString(R.string.changing_password_and_wait));
	}

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onStart()
	{
    	super.onStart();
    }
    
    @Override
    public LayoutParams onLayout()
	{
        WindowManager.LayoutParams params = new LayoutParams();
        params.x = 0;
        params.y = 0;
        // Fills the display width, and the height is the display height minus the status bar.
        params.width = jniutil.GetDisplayWidth();
        params.height = jniutil.GetDisplayHeight()-jniutil.getStatusBarHeight();
        return params;
	}
}
