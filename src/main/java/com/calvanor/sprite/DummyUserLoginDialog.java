/*
 * Shows the sign-in form and stores its settings in DummyTalk's sprite app config under
 * setting:login_auto, setting:login_save_password, setting:login_name and setting:login_password.
 * onCreateView restores the checkboxes and the last name, plus the stored password only when
 * saving is on, and the checkbox listeners write changes back at once. Login sends the credentials
 * with a listener and puts the button into loading. It saves the name, and the password if saving
 * is on, before any reply arrives. On success the listener dismisses this dialog, opens the
 * profile dialog and raises the login event.
 */
package com.calvanor.sprite;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import gardatec.util.control.jniedittext;
import gardatec.util.jnilistener;
import gardatec.util.jniportabledoc;
import gardatec.util.jniutil;

public class DummyUserLoginDialog extends DummyDialog
{
	/**
	 * Assigned only at the end of onCreateView; the login click handler reads it, which works
	 * because clicks come only after the view is returned.
	 */
	View m_view = null;
    DummyLoadingButton m_btnLogin = null;

	public static DummyUserLoginDialog getInstance()
	{
		DummyUserLoginDialog dialog = new DummyUserLoginDialog();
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
    	
		View view = inflater.inflate(R.layout.user_login_dialog, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
		title.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DummyUserLoginDialog.this.dismiss();
			}
		});
		
		ImageButton btnClose = (ImageButton) view.findViewById(R.id.close);
        btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DummyUserLoginDialog.this.dismiss();
			}
		});

        Button btnLogin = (Button) view.findViewById(R.id.login);
        btnLogin.setTag(this);
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String name = ((jniedittext) m_view.findViewById(R.id.name)).getText().toString();
                String password = ((jniedittext) m_view.findViewById(R.id.password)).getText().toString();
                // If the name or password is empty, nothing happens: no toast, no request, no
                // loading label.
                if (!name.equals("") && !password.equals(""))
                {
                    Login(name, password);
                }
            }
        });
        m_btnLogin = new DummyLoadingButton(btnLogin);

        TextView btnRegister = (TextView) view.findViewById(R.id.register);
        btnRegister.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                DummyUserRegisterDialog dialog = new DummyUserRegisterDialog();
                // The register dialog is created with new and shown through the shared Show
                // helper.
                DummyUserRegisterDialog.Show((FragmentActivity) DummyAppContext.GetActivity(), dialog, "user_login_dialog");
            }
        });
        CheckBox login_auto = (CheckBox) view.findViewById(R.id.login_auto);
        // Any value but "yes", including the "no" default for an unset key, leaves the box
        // unchecked.
        String config = DummyTalk.GetSpriteAppConfigValue("setting:login_auto", "no", 0);
        if (config.equals("yes"))
        {
            login_auto.setChecked(true);
        }
        else
        {
            login_auto.setChecked(false);
        }
        // Attached after the first setChecked, so restoring the saved state does not write the
        // config back.
        login_auto.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked)
                {
                    DummyTalk.SetSpriteAppConfigValue("setting:login_auto", "yes", 0);
                }
                else
                    {
                        DummyTalk.SetSpriteAppConfigValue("setting:login_auto", "no", 0);
                    }
            }
        });
        // The last used name is filled in whether or not saving the password is on.
        String name = DummyTalk.GetSpriteAppConfigValue("setting:login_name", "", 0);
        jniedittext edit_name = (jniedittext) view.findViewById(R.id.name);
        edit_name.setText(name);
        CheckBox login_save_password = (CheckBox) view.findViewById(R.id.login_save_password);
        config = DummyTalk.GetSpriteAppConfigValue("setting:login_save_password", "no", 0);
        if (config.equals("yes"))
        {
            // The stored password is filled in only when saving is "yes".
            String password = DummyTalk.GetSpriteAppConfigValue("setting:login_password", "", 0);
            jniedittext edit_password = (jniedittext) view.findViewById(R.id.password);
            edit_password.setText(password);
            login_save_password.setChecked(true);
        }
        else
        {
            login_save_password.setChecked(false);
        }
        login_save_password.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked)
                {
                    DummyTalk.SetSpriteAppConfigValue("setting:login_save_password", "yes", 0);
                }
                else
                {
                    DummyTalk.SetSpriteAppConfigValue("setting:login_save_password", "no", 0);
                    // Turning saving off also clears the stored password, so it is not filled in
                    // next time.
                    DummyTalk.SetSpriteAppConfigValue("setting:login_password", "", 0);
                }
            }
        });
        m_view = view;
		return view;
	}
	

	
	public void Login(String name, String password)
	{
		class MyListener extends jnilistener
		{
			@Override
			public void OnMessage(String str)
			{
				jniportabledoc doc = new jniportabledoc(str);
				String result = doc.GetValue("status", "");
				// Every status is toasted, and only "success" changes the dialogs.
				jniutil.Toast(DummyTalk.ToMessage(result));
				if (result.equals("success"))
				{
				    // On success: dismiss, open the profile dialog, call UserMethod6 and QuitApp,
				    // then raise the login event; the profile dialog's logout runs the same
				    // UserMethod6 and QuitApp calls.
				    DummyUserLoginDialog.this.dismiss();
                    DummyUserProfileDialog dialog = new DummyUserProfileDialog();
                    DummyUserProfileDialog.Show((FragmentActivity) DummyAppContext.GetActivity(), dialog, "user_profile_dialog");
                    DummyTalk.UserMethod6();
                    DummyTalk.QuitApp();
                    DummyTalk.OnUserLoginEvent();
                }
                // Runs for every status, so a failed login re-enables the button.
                m_btnLogin.SetDone();
			}
        }
		MyListener listener = new MyListener();
		DummyTalk.Login(name, password, listener);
        m_btnLogin.SetLoading(jniutil.GetString(R.string.logining_and_wait));
        // The name is saved when the request is sent, so even a failed attempt becomes the name
        // filled in next time.
        DummyTalk.SetSpriteAppConfigValue("setting:login_name", name, 0);
        // The save setting is read from config, which the checkbox listener keeps in step with the
        // box.
        String config = DummyTalk.GetSpriteAppConfigValue("setting:login_save_password", "no", 0);
        if (config.equals("yes"))
        {
            DummyTalk.SetSpriteAppConfigValue("setting:login_password", password, 0);
        }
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
