/*
 * Robolectric tests check how the running package reacts to an incoming call and to the volume
 * keys, with the calling-stop and volume-shortcut settings on and off. Static helpers, also used
 * by other test classes, install the store's first package through DummyTalk's request and reply
 * calls, open the floating sprite and select that package, open the settings dialog on a page, and
 * simulate a ringing phone. Each test launches the activity, installs, opens the sprite, then
 * runs, rings or presses keys and checks Running. Running compares the sprite's list with Device.
 * TearDown destroys the floating-window services left in StandOutWindow's static map and resets
 * Device, because both outlive a test in the process.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.calvanor.sprite.window.DummySimpleWindow;

import device.Device;
import gardatec.util.jnilistener;
import gardatec.util.jniportabledoc;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

@RunWith(RobolectricTestRunner.class)
public class DummyServiceTest
{
	/**
	 * Holds the last reply a listener delivered. Install clears it before each request and waits
	 * for it to become non-null, so only one request is awaited at a time.
	 */
	static String g_reply;

	/**
	 * Installs the store's first package as its row would (download, query, install); returns its name.
	 */
	static String Install() throws Exception
	{
		g_reply = null;
		// Asks for one row starting at index 0, so the reply document's keys carry the suffix _0.
		DummyTalk.GetAppList("all", 0, 1, new jnilistener() { public void OnMessage(String m) { g_reply = m; } });
		assertTrue(TestApp.WaitFor(() -> g_reply != null));
		jniportabledoc list = new jniportabledoc(g_reply);
		// The md5 names the package for both the download and the later QueryApp call.
		String md5 = list.GetValue("app_file_md5_0", "");
		g_reply = null;
		// Messages containing "progress" are skipped, so only the download's final reply ends the
		// wait.
		DummyTalk.DownloadApp(md5, new jnilistener() { public void OnMessage(String m) { if (!m.contains("progress")) g_reply = m; } });
		assertTrue(TestApp.WaitFor(() -> g_reply != null));
		// The installed file name is the row's name plus ".dsb"; the other helpers look the
		// package up by this name.
		String name = list.GetValue("name_0", "") + ".dsb";
		assertTrue(DummyTalk.LuaInstall(DummyTalk.QueryApp(md5), name));
		// Lets UI work posted by the install run before the caller reads the package list.
		TestApp.Idle();
		return name;
	}

	/**
	 * Opens the sprite from the action bar and selects the package in its list.
	 */
	static Window OpenSprite(DummyActivity activity, String name) throws Exception
	{
		// The action-bar button is clicked only after CheckRuntime passes.
		assertTrue(TestApp.WaitFor(() -> DummyTalk.CheckRuntime()));
		activity.findViewById(R.id.actionbar_floating_window).performClick();
		// The window is shown asynchronously; a non-null parent means it is attached.
		assertTrue(TestApp.WaitFor(() -> Sprite() != null && Sprite().getParent() != null));
		ListView list = (ListView) Sprite().findViewById(R.id.applist);
		// find gives the adapter position of the name; performItemClick with a null view then
		// selects that row.
		int position = ((DummyAppListTinyAdaptor) list.getAdapter()).find(name);
		list.performItemClick(null, position, 0);
		return Sprite();
	}

	static Window Sprite()
	{
		// Null until a DummySimpleWindow instance exists, so callers poll it inside WaitFor.
		return DummySimpleWindow.GetInstance() == null ? null : DummySimpleWindow.GetInstance().GetWindow();
	}

	static boolean Running(String name)
	{
		ListView list = (ListView) Sprite().findViewById(R.id.applist);
		// The adapter reports -1 when no row is running. The assert requires the sprite list and
		// Device.GetRunning to agree, and Sprite() must already be non-null.
		boolean sprite = ((DummyAppListTinyAdaptor) list.getAdapter()).getRunning() != -1;
		assertEquals(sprite, name.equals(Device.GetRunning()));
		return sprite;
	}

	/**
	 * Opens the settings dialog on the given page; returns its view.
	 */
	static View Settings(DummyActivity activity, int page) throws Exception
	{
		activity.findViewById(R.id.actionbar_setting).performClick();
		TestApp.Idle();
		// The dialog is the fragment tagged "setting_dialog". Page 0 holds the toggles; page 2 is
		// used for the bug report.
		View view = activity.getSupportFragmentManager().findFragmentByTag("setting_dialog").getView();
		((ViewPager) view.findViewById(R.id.pager)).setCurrentItem(page);
		TestApp.Idle();
		return view;
	}

	static void Ring() throws Exception
	{
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Idling after the ringing state and again after the idle state lets listeners see both
		// transitions.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		TestApp.Idle();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		TestApp.Idle();
	}

	/**
	 * Ends what outlives a test in this process, as the process's end would: the floating-window
	 * services (with their windows) and the run.
	 */
	@After
	public void TearDown() throws Exception
	{
		// g_services is private and static, so reflection reaches it.
		Field services = StandOutWindow.class.getDeclaredField("g_services");
		services.setAccessible(true);
		// Iterating a copy keeps the loop valid even if onDestroy changes the map.
		for (Object service : ((Map<?, ?>) services.get(null)).values().toArray())
		{
			((Service) service).onDestroy();
		}
		Device.Reset();
	}

	@Test
	public void incomingCallStopsTheRunningPackageOnlyWhenCallingStopIsOn() throws Exception
	{
		DummyActivity activity = TestApp.Launch();
		String name = Install();
		Window sprite = OpenSprite(activity, name);
		CheckBox toggle = (CheckBox) Settings(activity, 0).findViewById(R.id.calling_stop_toggle);

		// Calling stop starts checked, so the first ring must stop the package.
		sprite.findViewById(R.id.toolbar_start).performClick();
		assertTrue(TestApp.WaitFor(() -> Running(name)));
		Ring();
		assertTrue(TestApp.WaitFor(() -> !Running(name)));

		// One click turns calling stop off, which is stored as "disable" in the sprite's app
		// config.
		toggle.performClick();
		assertEquals("disable", DummyTalk.GetSpriteAppConfigValue("setting:calling_stop", "", 0));
		sprite.findViewById(R.id.toolbar_start).performClick();
		assertTrue(TestApp.WaitFor(() -> Running(name)));
		Ring();
		// No wait is needed here: Ring has already idled, and the package must still be running.
		assertTrue(Running(name));
	}

	@Test
	public void volumeKeysRunAndStopThePackageAndToggleTheSpriteOnlyWhenTheShortcutIsOn() throws Exception
	{
		DummyActivity activity = TestApp.Launch();
		String name = Install();
		Window sprite = OpenSprite(activity, name);

		// With the shortcut on, "-" release toggles running and "+" release toggles whether the
		// sprite is shown.
		Device.PressVolume("-_up");
		assertTrue(TestApp.WaitFor(() -> Running(name)));
		Device.PressVolume("-_up");
		assertTrue(TestApp.WaitFor(() -> !Running(name)));
		Device.PressVolume("+_up");
		assertTrue(TestApp.WaitFor(() -> sprite.getParent() == null));
		Device.PressVolume("+_up");
		assertTrue(TestApp.WaitFor(() -> sprite.getParent() != null));

		CheckBox toggle = (CheckBox) Settings(activity, 0).findViewById(R.id.volume_shortcut_toggle);
		toggle.performClick();
		// The volume shortcut lives in the service's config, not the sprite's.
		assertEquals("disable", DummyTalk.GetServiceAppConfigValue("setting:volume_shortcut", "", 0));
		Device.PressVolume("-_up");
		Device.PressVolume("+_up");
		// Both keys are pressed with the shortcut off; after idling, nothing may have run and the
		// sprite stays attached.
		TestApp.Idle();
		assertFalse(Running(name));
		assertNotNull(sprite.getParent());
	}
}
