/*
 * Robolectric tests drive the floating sprite window. Clicking the app button toggles the toolbar,
 * running docks the sprite at x 0 and collapses it, stopping restores its position, and the close
 * button hides it until the action bar reopens the same Window. A second test covers run rules
 * without a window, refusing a run with no selection, ignoring a second run, vertical-only drags
 * while docked, and the stored dock height. Reset clears the static window state before each test
 * through reflection. Install(row) installs a catalog row the way the store does, and Select,
 * Touch and Sprite reach into the live Window.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calvanor.sprite.window.DummySimpleWindow;

import device.Device;
import gardatec.util.jnilistener;
import gardatec.util.jniportabledoc;
import gardatec.util.jniutil;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

@RunWith(RobolectricTestRunner.class)
public class DummySpriteWindowTest
{
	@Before
	public void Reset() throws Exception
	{
		// Static state must be cleared before launching, or a test would find the previous test's
		// window and service.
		ResetWindows();
		Device.Reset();
	}

	/**
	 * Static window state outlives each test's Application: start with no window and no service.
	 */
	static void ResetWindows() throws Exception
	{
		// Static state is cleared in order: the closed state, no instance, and empty service and
		// window maps, so the first Sprite() call returns null.
		DummySimpleWindow.SetState(DummySimpleWindow.STATE_CLOSED);
		Static(DummySimpleWindow.class, "m_instance").set(null, null);
		((Map<?, ?>)Static(StandOutWindow.class, "g_services").get(null)).clear();
		((Map<?, ?>)Static(StandOutWindow.class, "g_windows").get(null)).clear();
	}

	@Test
	public void opensFromTheActionBarTogglesRunsAndStopsAndHidesFromItsCloseButton() throws Exception
	{
		DummyActivity activity = TestApp.Launch();
		String name = Install(0);
		activity.findViewById(R.id.actionbar_floating_window).performClick();
		assertTrue(TestApp.WaitFor(() -> Sprite() != null && Sprite().getParent() != null));
		Window wnd = Sprite();
		View buttons = wnd.findViewById(R.id.toolbar_buttons), body = wnd.findViewById(R.id.body);

		// The app button toggles the toolbar buttons between gone and visible; the fold button
		// shows the body.
		wnd.findViewById(R.id.toolbar_app).performClick();
		assertEquals(View.GONE, buttons.getVisibility());
		wnd.findViewById(R.id.toolbar_app).performClick();
		assertEquals(View.VISIBLE, buttons.getVisibility());
		wnd.findViewById(R.id.toolbar_fold).performClick();
		assertEquals(View.VISIBLE, body.getVisibility());

		// The position before running is kept to check that stopping restores it.
		int x = wnd.edit().getX(), y = wnd.edit().getY();
		Select(wnd, name);
		wnd.findViewById(R.id.toolbar_start).performClick();
		assertTrue(TestApp.WaitFor(() -> name.equals(Device.GetRunning())));
		TestApp.Idle();
		// Running docks the sprite at x 0 and hides both the buttons and the body.
		assertEquals(0, wnd.edit().getX());
		assertEquals(View.GONE, buttons.getVisibility());
		assertEquals(View.GONE, body.getVisibility());

		// The app button during a run stops it and restores the saved x and y along with the
		// views.
		wnd.findViewById(R.id.toolbar_app).performClick();
		assertNull(Device.GetRunning());
		assertEquals(x, wnd.edit().getX());
		assertEquals(y, wnd.edit().getY());
		assertEquals(View.VISIBLE, buttons.getVisibility());
		assertEquals(View.VISIBLE, body.getVisibility());

		wnd.findViewById(R.id.toolbar_close).performClick();
		assertTrue(TestApp.WaitFor(() -> wnd.getParent() == null));
		activity.findViewById(R.id.actionbar_floating_window).performClick();
		assertTrue(TestApp.WaitFor(() -> wnd.getParent() != null));
		// Reopening after close reuses the same Window object.
		assertSame(wnd, Sprite());
	}

	@Test
	public void runRulesDockingAndMessagesWithoutAWindow() throws Exception
	{
		TestApp.Launch();
		String first = Install(0), second = Install(1);
		// A run request sent as a message while no window exists is ignored.
		DummySpriteWindow.SendMessage("request=do_run;name=" + first + ";");
		TestApp.Idle();
		assertNull(Device.GetRunning());

		DummySpriteWindow.ShowWindow();
		assertTrue(TestApp.WaitFor(() -> Sprite() != null));
		Window wnd = Sprite();
		wnd.findViewById(R.id.toolbar_start).performClick();
		// Start with nothing selected only toasts and runs nothing.
		assertEquals(jniutil.GetString(R.string.no_script_selected), ShadowToast.getTextOfLatestToast());
		assertNull(Device.GetRunning());

		DummyTalk.RunApp(first);
		assertTrue(TestApp.WaitFor(() -> first.equals(Device.GetRunning())));
		// A second RunApp while the first package runs is ignored, so Device keeps the first.
		DummyTalk.RunApp(second);
		TestApp.Idle();
		assertEquals(first, Device.GetRunning());

		// Docked, a drag moves the sprite only vertically, and the next dock keeps that height.
		int dockY = wnd.edit().getY();
		// The drag goes from (5,100) to (300,160). Docked, x stays 0 and y moves by 160-100 = 60.
		Touch(wnd, MotionEvent.ACTION_DOWN, 5, 100);
		Touch(wnd, MotionEvent.ACTION_MOVE, 300, 160);
		assertEquals(0, wnd.edit().getX());
		assertEquals(dockY + 60, wnd.edit().getY());

		// A script that ends by itself undocks the sprite; volume "-" then runs the selection and stops it.
		Device.Finish();
		assertTrue(TestApp.WaitFor(() -> wnd.edit().getX() != 0));
		// The dock height after the drag is saved as "sprite:dock_y", and the next dock from "-"
		// reuses it.
		assertEquals(dockY + 60, DummyTalk.GetSpriteAppConfigValue("sprite:dock_y", -1, 0));
		Device.PressVolume("-_up");
		assertTrue(TestApp.WaitFor(() -> first.equals(Device.GetRunning())));
		assertEquals(dockY + 60, wnd.edit().getY());
		Device.PressVolume("-_up");
		// The second "-" stops the run, which undocks the sprite to a non-zero x.
		assertTrue(TestApp.WaitFor(() -> Device.GetRunning() == null && wnd.edit().getX() != 0));
	}

	static Window Sprite()
	{
		DummySimpleWindow sprite = DummySimpleWindow.GetInstance();
		return sprite == null ? null : sprite.GetWindow();
	}

	static void Select(Window wnd, String name)
	{
		ListView list = (ListView)wnd.findViewById(R.id.applist);
		int position = ((DummyAppListTinyAdaptor)list.getAdapter()).find(name);
		// The position is passed as the row id too.
		list.performItemClick(null, position, position);
	}

	static void Touch(Window wnd, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with meta state 0; the event goes to the app
		// button, which handles the drag.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		wnd.findViewById(R.id.toolbar_app).dispatchTouchEvent(event);
	}

	/**
	 * Installs the server's package of this catalog row as the app store does; returns its name.
	 */
	static String Install(int row) throws Exception
	{
		// Slot 0 takes the list reply and slot 1 the download's final reply; a fresh array per
		// call keeps calls independent.
		final String[] reply = new String[2];
		// row picks the catalog index, but only one row comes back, so its keys still end in _0.
		DummyTalk.GetAppList("all", row, 1, new jnilistener()
		{
			public void OnMessage(String message) { reply[0] = message; }
		});
		assertTrue(TestApp.WaitFor(() -> reply[0] != null));
		jniportabledoc doc = new jniportabledoc(reply[0]);
		String md5 = doc.GetValue("app_file_md5_0", "");
		DummyTalk.DownloadApp(md5, new jnilistener()
		{
			public void OnMessage(String message) { if (!message.contains("progress")) reply[1] = message; }
		});
		assertTrue(TestApp.WaitFor(() -> reply[1] != null));
		String name = doc.GetValue("name_0", "") + ".dsb";
		assertTrue(DummyTalk.LuaInstall(DummyTalk.QueryApp(md5), name));
		TestApp.Idle();
		return name;
	}

	static Field Static(Class<?> cls, String name) throws Exception
	{
		// Private statics are made accessible so ResetWindows can read or overwrite them.
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
