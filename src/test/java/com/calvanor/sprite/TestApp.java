package com.calvanor.sprite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: starts the app as the launcher would (the talk-server stand-in, then
 * DummyActivity), and plays Android's part between the app's steps: it runs the main looper,
 * waits for the app's worker threads, and creates the services the app starts.
 */
public class TestApp
{
	public static DummyActivity Launch() throws Exception
	{
		talk.TalkServer.Start();
		// Each test has a new Application: the app sets itself up again, as in a new process.
		Field context = DummyAppContext.class.getDeclaredField("g_context");
		context.setAccessible(true);
		context.set(null, null);
		DummyActivity activity = Robolectric.buildActivity(DummyActivity.class).setup().get();
		Idle();
		return activity;
	}

	/**
	 * Runs the main looper and the services the app started for about half a second.
	 */
	public static void Idle() throws Exception
	{
		for (int i = 0; i < 10; ++i)
		{
			Thread.sleep(50);
			Step();
		}
	}

	/**
	 * Idles until the condition holds, for at most five seconds; returns the condition.
	 */
	public static boolean WaitFor(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i)
		{
			Thread.sleep(50);
			Step();
		}
		return condition.getAsBoolean();
	}

	@SuppressWarnings("unchecked")
	static void Step() throws Exception
	{
		ShadowLooper.idleMainLooper();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 0);
			ShadowLooper.idleMainLooper();
		}
	}
}
