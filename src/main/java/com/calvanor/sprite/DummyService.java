package com.calvanor.sprite;

import gardatec.util.jnilog;
import gardatec.util.jniportabledoc;

/**
 * Receives DummyTalk events and turns them into requests for DummySpriteWindow.
 */
public class DummyService  implements DummyTalk.PostCommandListener, 
                                      DummyTalk.VolumnListener, 
                                      DummyTalk.LuaActionListener,
                                      DummyTalk.PhoneListener,
                                      DummyTalk.UserListener{

    private static DummyService m_instance = null;
    
    //
    // start dummy service
    //
    public static void Start()
    {
        // Each Start replaces the previous instance and re-registers it as every listener.
        m_instance = new DummyService();
        DummyTalk.SetPostCommandListener(m_instance);
        DummyTalk.SetVolumeListener(m_instance);
        DummyTalk.SetLuaActionListener(m_instance);
        DummyTalk.SetPhoneListener(m_instance);
        DummyTalk.AddUserListener("service", m_instance);
    }
    
    //
    // stop dummy service.
    //
    public static void Stop()
    {
        DummyTalk.SetPostCommandListener(null);
        DummyTalk.SetVolumeListener(null);
        DummyTalk.SetLuaActionListener(null);
        DummyTalk.SetPhoneListener(null);
        DummyTalk.AddUserListener("service", null);
        m_instance = null;
    }

    @Override
    public void OnPhoneIdle()
    {
        jnilog.Current();
        
    }

    
    @Override
    public void OnPhoneRinging(String incomingNumber)
    {
        jnilog.Current();
        
        // Any value other than "enable" leaves the running script alone. This reads the sprite app
        // config, while the volume shortcut reads the service app config.
        String out = DummyTalk.GetSpriteAppConfigValue("setting:calling_stop", "enable", 0);
        if (out.equals("enable"))
        {
            this.OnLuaQuit();
        }
        else
        {
            jnilog.Debug("setting:calling_stop is disabled");
        }
    }

    @Override
    public void OnPhoneOffhook()
    {
        jnilog.Current();
        
    }

    @Override
    public void OnVolumnEvent(String key)
    {
        jnilog.Current();
        jnilog.Debug(key);
        
        String out = DummyTalk.GetServiceAppConfigValue("setting:volume_shortcut", "enable", 0);
        if (out.equals("enable"))
        {
            // Only "+_up" and "-_up" act; "+" toggles the window, "-" asks it to run the Lua
            // action. Other keys are ignored.
            if (key.equals("+_up"))
            {
                jnilog.Debug("Run with +");
                DummySpriteWindow.ShowAndHideWindow();
            }
            else if (key.equals("-_up"))
            {
                jnilog.Debug("Run with -");
                jniportabledoc doc = new jniportabledoc();
                doc.SetValue("request", "do_run_and_quit");
                DummySpriteWindow.SendMessage(doc.GetValue());
            }
        }
        else
        {
            jnilog.Debug("setting:volume_shortcut is disabled");
        }
    }

    @Override
    public boolean OnPostCommand(String value)
    {
        jnilog.Current();
        jniportabledoc doc = new jniportabledoc(value);
        String request = doc.GetValue("request", "");
        jnilog.Debug("Request == " +  request);
        // Only "do_show_sprite" is handled here. Every other request is forwarded unchanged to the
        // window. Always returns false.
        if (request.equals("do_show_sprite"))
        {
            DummySpriteWindow.ShowWindow();
        }
        else
        {
            DummySpriteWindow.SendMessage(value);
        }
        
        return false;
    }

    @Override
    public void OnLuaExpired()
    {
        jnilog.Current();
        DummyTalk.UpdateUser();
    }

    @Override
    public void OnLuaRun()
    {
        jnilog.Current();
        
    }

    @Override
    public void OnLuaQuit()
    {
        // Goes through OnPostCommand, so the window receives a "do_quit" request.
        jniportabledoc doc = new jniportabledoc();
        doc.SetValue("request", "do_quit");
        this.OnPostCommand(doc.GetValue());
    }

    @Override
    public void OnUserLogin()
    {
        jnilog.Current();
        
    }

    @Override
    public void OnUserLogout()
    {
        jnilog.Current();
        DummyTalk.UserMethod6();
    }

    @Override
    public void OnUserRefresh()
    {
        jnilog.Current();
        
    }

}
