/*
 * Base StandOut window service that supplies the shared window settings: name and description from
 * resources, a light theme, the app icon, wrap-content sizing, one fixed flag set, and fade
 * animations for show, hide and close. The persistent notification reuses the app name and
 * description, and its intent starts the runtime class. Several callbacks only log their caller
 * through jnilog.Current.
 */
package com.calvanor.sprite.window;

import android.app.Notification;
import android.content.Intent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.calvanor.sprite.R;

import gardatec.util.jnilog;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class DummyWindow extends StandOutWindow {
    @Override
    public String getAppName() {
    	// The cast needs the resource to be plain text; styled text is not a String and throws
    	// ClassCastException.
    	return (String) getResources().getText(R.string.app_name);
    }
    
    @Override
    public String getAppDesc() {
    	return (String) getResources().getText(R.string.app_desc);
    }

    @Override
    public int getThemeStyle() {
        return android.R.style.Theme_Light;
    }

    @Override
    public String getTitle(int id) {
        return getAppName();
    }

    @Override
    public int getAppIcon() {
        return R.drawable.appicon;
    }

    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
    	jnilog.Current();
    }

    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        // Both sizes wrap the content; x and y are passed as Integer.MIN_VALUE.
        return new StandOutLayoutParams(id, StandOutLayoutParams.WRAP_CONTENT, StandOutLayoutParams.WRAP_CONTENT, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public int getFlags(int id) {
        // The same flags apply to every id: system decoration, hiding, dragging by the body,
        // keeping inside the screen edges, coming to the front on tap, and no focus indicator.
        return StandOutFlags.FLAG_DECORATION_SYSTEM
                | StandOutFlags.FLAG_WINDOW_HIDE_ENABLE
                | StandOutFlags.FLAG_BODY_MOVE_ENABLE
                | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
                | StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP
                | StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;
    }

    @Override
    public String getPersistentNotificationTitle(int id) {
        return getAppName();
    }

    @Override
    public String getPersistentNotificationMessage(int id) {
        return getAppDesc();
    }

    @Override
    public Intent getPersistentNotificationIntent(int id) {
    	jnilog.Current();
        // getClass gives the runtime subclass, so the intent targets the service that is actually
        // running.
        return StandOutWindow.getStartActivityIntent(this, getClass());
    }
    
    @Override
    public Animation getShowAnimation(int id) {
    	jnilog.Current();
    	return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    }
    
    @Override
    public Animation getHideAnimation(int id) {
    	jnilog.Current();
    	return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }
    
    @Override
    public Animation getCloseAnimation(int id) {
    	jnilog.Current();
    	return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }
        
    @Override
    public Notification getHiddenNotification(int id) {
    	jnilog.Current();
        return null;
    }
    
    @Override
    public Intent getHiddenNotificationIntent(int id) {
    	jnilog.Current();
    	return null;
    }
    
    /**
     * Inner, non-static class, so each task holds its enclosing window service; the tag carries
     * any object from the code that creates the task to the code that runs it.
     */
    public class WindowTask implements Runnable
    {
    	private Object m_tag = null;
    	public void setTag(Object tag) {
    		m_tag = tag;
    	}
    	
    	public Object getTag() {
    		return m_tag;
    	}
    	
    	@Override
    	public void run() {
    		
    	}
    }
}
