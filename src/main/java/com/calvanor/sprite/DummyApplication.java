package com.calvanor.sprite;

import android.app.Activity;
import android.content.Context;

import gardatec.util.jniapp;
import gardatec.util.jnilog;
import gardatec.util.jnimessageloop;

/**
 * this is the dummy application instance.
 * 
 * start the app.
 */
public class DummyApplication {

    private static Activity     m_activity = null;
    private static Context      m_context = null;
    private static jnimessageloop  m_runnerRunLoop;
    private static jnimessageloop  m_uiRunLoop;
    
    public static void OnLoad()
    {
        jniapp.Load();
    }
    
    /**
     * Returns false on the first call, when the application context is set up,
     * and true on later calls.
     */
    public static boolean OnActivityCreate(Activity activity, DummyTalk.RootTask.Listener listener)
    {
        boolean created = true;
        // Updated on every call and never cleared on destroy, so GetCurrentActivity returns the
        // most recently created activity.
        m_activity = activity;
        // Setup runs only once, keyed on m_context; later calls just refresh DummyTalk. The run
        // loop getters return null until the first call.
        if (m_context == null)
        {
            m_context = m_activity.getApplicationContext();
            
            // create dummy service
            DummyService.Start();
            
            //
            // set default http url
            //
            jniapp.SetUrl("http://www.app.example/");
            jniapp.Open(m_context);
            
            //
            // create main run loop.
            //
            m_uiRunLoop = new jnimessageloop("ui");
            m_uiRunLoop.Run();
            //
            // create runner run loop
            //
            m_runnerRunLoop = new jnimessageloop("default");
            m_runnerRunLoop.Run();
            
            //
            // create dummy talk
            //
            DummyTalk.Create(m_context, listener);
            
            // A login left from an earlier session is logged out and announced, so every fresh
            // start begins with no user.
            if (DummyTalk.IsLogin())
            {
                jnilog.Debug("Logout the previous user");
                DummyTalk.Logout(null);
                DummyTalk.OnUserLogoutEvent();
            }
            
            DummyTalk.Refresh();
            
            created = false;
        }
        else
        {
            DummyTalk.Refresh();
        }
        return created;
    }
    
    public static void OnActivityDestroy()
    {
        //
        // refresh dummy talk
        //
        DummyTalk.Refresh();
    }
    
    public static Activity GetCurrentActivity()
    {
        return m_activity;
    }
    
    public static Context GetCurrentContext()
    {
        return m_context;
    }
    
    public static jnimessageloop GetRunnerRunLoop()
    {
        return m_runnerRunLoop;
    }
    
    public static jnimessageloop GetUIRunLoop()
    {
        return m_uiRunLoop;
    }
}
