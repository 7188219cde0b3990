/*
 * Keeps process-wide references to the current Activity, the application Context and the
 * activity's lifecycle state as static fields updated by the lifecycle hooks. The first OnCreate
 * performs one-time setup; later calls, including those after OnDestroy, keep the stored Context
 * and only refresh.
 */
package com.calvanor.sprite;

import android.app.Activity;
import android.content.Context;

import gardatec.util.jniapp;
import gardatec.util.jnilog;

public class DummyAppContext
{
	private static Activity g_activity = null;
	private static Context g_context = null;

	public static int ACTIVITY_STATUS_ACTIVE = 0;
	public static int ACTIVITY_STATUS_PAUSED = 1;
	public static int ACTIVITY_STATUS_DESTROYED = 2;

	/**
	 * Holds -1 until the first OnCreate, and one of the ACTIVITY_STATUS values after that.
	 */
	private static int g_activityStatus = -1;

	public static void OnLoad()
	{
		jniapp.Load();
	}

	public static void OnUnload()
	{
	}

	// @return true when the application context was already set up
	public static boolean OnCreate(Activity activity, DummyTalk.RootTask task)
	{
		g_activity = activity;
		g_activityStatus = ACTIVITY_STATUS_ACTIVE;

		boolean standout = false;
		// The Context outlives the Activity, so a recreated Activity skips setup and this method
		// returns true.
		if (g_context == null)
		{
			g_context = g_activity.getApplicationContext();

			jniapp.Open(g_context, DummyBrightness.class);

			String url = "http://www.talk-service.example/";
			DummyTalk.Create(g_context, task, url);
			DummyService.Start();
			DummyViWindow.Open();
		}
		else
		{
			DummyTalk.Refresh();
			standout = true;
		}

		return standout;
	}

	public static void OnPause()
	{
		jnilog.Current();
		g_activityStatus = ACTIVITY_STATUS_PAUSED;
	}

	public static void OnResume()
	{
		jnilog.Current();
		g_activityStatus = ACTIVITY_STATUS_ACTIVE;

		DummyTalk.Refresh();
	}

	public static void OnDestroy()
	{
		jnilog.Current();
		g_activityStatus = ACTIVITY_STATUS_DESTROYED;
		// Only the Activity is dropped; the Context stays, and FinishActivity does nothing until
		// the next OnCreate.
		g_activity = null;
	}

	public static void FinishActivity()
	{
		jnilog.Current();

		if (g_activity != null)
		{
			g_activity.finish();
		}
	}

	public static Activity GetActivity()
	{
		return g_activity;
	}

	public static int GetActivityStatus()
	{
		return g_activityStatus;
	}

	public static Context GetContext()
	{
		return g_context;
	}

}
