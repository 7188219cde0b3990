/*
 * Shows the signed-in user's account: name, login stamp, balance in beans, invite code and
 * bonuses, all filled from one GetUserProfile reply. It registers itself under "userprofiledialog"
 * so OnUserRefresh loads the profile again, and onDestroyView clears that entry. Logout and switch
 * device run the same sequence of calls, while change password and recharge open other dialogs on
 * top. A profile reply with any status other than "success" is handled as a logged-out session:
 * the listener logs out, raises the logout event and dismisses.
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
import android.widget.ImageButton;
import android.widget.TextView;

import gardatec.util.jnilistener;
import gardatec.util.jnilog;
import gardatec.util.jniportabledoc;
import gardatec.util.jniutil;

public class DummyUserProfileDialog extends DummyDialog implements DummyTalk.UserListener
{
    /**
     * Must be set before GetUserProfile runs, because the reply listener writes every field
     * through it.
     */
    View m_view = null;

    public static DummyUserProfileDialog getInstance()
    {
        DummyUserProfileDialog dialog = new DummyUserProfileDialog();
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getDialog() != null){
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // make dialog background transparent
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View view = inflater.inflate(R.layout.user_profile_dialog, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DummyUserProfileDialog.this.dismiss();
            }
        });

        ImageButton btnClose = (ImageButton) view.findViewById(R.id.close);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DummyUserProfileDialog.this.dismiss();
            }
        });
        TextView btnLogout = (TextView)view.findViewById(R.id.logout);
        btnLogout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Logout is given no listener, so its reply is ignored; then UserMethod6 and
                // QuitApp run, the logout event is raised and the dialog closes.
                DummyTalk.Logout(null);
                DummyTalk.UserMethod6();
                DummyTalk.QuitApp();
                DummyTalk.OnUserLogoutEvent();
                DummyUserProfileDialog.this.dismiss();
            }
        });
        TextView btnChangePassword = (TextView)view.findViewById(R.id.change_password);
        btnChangePassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DummyUserChangePasswordDialog dialog = new DummyUserChangePasswordDialog();
                DummyUserChangePasswordDialog.Show((FragmentActivity) DummyAppContext.GetActivity(), dialog, "user_change_password_dialog");
            }
        });
        TextView btnSwitchDevice = (TextView)view.findViewById(R.id.switch_device);
        btnSwitchDevice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Switch device runs exactly the same calls as logout.
                DummyTalk.Logout(null);
                DummyTalk.UserMethod6();
                DummyTalk.QuitApp();
                DummyTalk.OnUserLogoutEvent();
                DummyUserProfileDialog.this.dismiss();
            }
        });
        TextView btnRecharge = (TextView)view.findViewById(R.id.recharge);
        btnRecharge.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Recharge is opened with an empty name here, while the buy dialog passes its item
                // name.
                DummyUserRechargeDialog dialog = DummyUserRechargeDialog.getInstance("");
                DummyUserRechargeDialog.Show((FragmentActivity) DummyAppContext.GetActivity(), dialog, "user_recharge_dialog");
            }
        });
        // Set before GetUserProfile is called, because the reply fills the fields through it.
        m_view = view;
        GetUserProfile();

        // Registration lets OnUserRefresh reload the profile, and onDestroyView replaces the entry
        // with null.
        DummyTalk.AddUserListener("userprofiledialog", this);
        return view;
    }


    public void GetUserProfile()
    {
        class MyListener extends jnilistener
        {
            @Override
            public void OnMessage(String str)
            {
                jnilog.Debug("OnMessage " + str);
                jniportabledoc doc = new jniportabledoc(str);
                String result = doc.GetValue("status", "");
                if (result.equals("success"))
                {
                    // Missing fields show as empty text, except the two bonuses, which default to
                    // "0"; the description has three lines: the invite text, then the invite_bonus
                    // value and then the bonus value, each followed by the spacer and beans.
                    String space = DummyAppUtil.GetWordSpace();
                    ((TextView)m_view.findViewById(R.id.account)).setText(doc.GetValue("user_name", ""));
                    ((TextView)m_view.findViewById(R.id.loginstamp)).setText(doc.GetValue("loginstamp", ""));
                    ((TextView)m_view.findViewById(R.id.wallet)).setText(doc.GetValue("balance", "")+space+jniutil.GetString(R.string.beans));
                    ((TextView)m_view.findViewById(R.id.invite_code_title)).setText(jniutil.GetString(R.string.invite_code_title)+" : "+doc.GetValue("invite_code", ""));
                    ((TextView)m_view.findViewById(R.id.invite_code_desc)).setText(jniutil.GetString(R.string.invite_code_desc)+"\n"+jniutil.GetString(R.string.invite_bonus)+":"+doc.GetValue("invite_bonus", "0")+space+jniutil.GetString(R.string.beans)+"\n" +
                            jniutil.GetString(R.string.invitee_bonus)+":"+doc.GetValue("bonus", "0")+space+jniutil.GetString(R.string.beans));

                }
                else
                {
                    // Any failed profile fetch ends the session: logout with no listener, the
                    // logout event, then dismiss.
                    DummyTalk.Logout(null);
                    DummyTalk.OnUserLogoutEvent();
                    DummyUserProfileDialog.this.dismiss();
                }
            }
        }
        MyListener listener = new MyListener();
        DummyTalk.GetUserProfile(listener);
    }

    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();
    	// Registering null under the same key undoes the AddUserListener call made in
    	// onCreateView.
    	DummyTalk.AddUserListener("userprofiledialog", null);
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

    @Override
    public void OnUserLogin()
    {

    }

    @Override
    public void OnUserLogout()
    {

    }

    @Override
    public void OnUserRefresh()
    {
        // Fetches the whole profile again, so the balance and bonuses follow any refresh event,
        // such as a purchase in the buy dialog.
        GetUserProfile();
    }
}
