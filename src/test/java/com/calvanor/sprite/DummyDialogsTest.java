/*
 * Robolectric tests that open each dialog of the app from its button, check that every button in
 * it is readable, and close it by each of its closing views. OpensAndCloses runs that cycle and
 * returns the dialog opened once more, so a test can go on to read its contents. Dialog, Page and
 * Recreated all read m_activity, which each test sets by launching first. Account registers a
 * fresh user for the login, profile and store tests. Restore runs after each test and resets the
 * root flag and server version that some tests change.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanor.sprite.source.DummyAppListOnlineSource;

import gardatec.util.jnilistener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DummyDialogsTest
{
	/**
	 * Set by each test before any helper that reads it is called.
	 */
	DummyActivity m_activity;

	/**
	 * Allows open actions that throw checked exceptions to be passed as lambdas.
	 */
	interface Step
	{
		void Run() throws Exception;
	}

	/**
	 * Root state and server version are set through static calls, so they persist across tests.
	 * Resetting them here lets every test start rooted with version 1.0.0.
	 */
	@After
	public void Restore()
	{
		device.Device.SetRooted(true);
		talk.TalkServer.SetVersion("1.0.0");
	}

	DialogFragment Dialog(String tag)
	{
		return (DialogFragment)m_activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	static String Text(Fragment fragment, int id)
	{
		return ((TextView)fragment.getView().findViewById(id)).getText().toString();
	}

	static void Click(View view, int id) throws Exception
	{
		view.findViewById(id).performClick();
		TestApp.Idle();
	}

	/**
	 * Every button of the view says what it does, in words or, for a picture, in its description
	 * (a check box may have its words beside it).
	 */
	static void AssertReadable(View view)
	{
		// Walks groups recursively and checks only leaves. CheckBox is left out even though it is
		// a Button. Text is trimmed, so a label of spaces counts as empty.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				AssertReadable(((ViewGroup)view).getChildAt(i));
		else if (view instanceof Button && !(view instanceof CheckBox))
			assertFalse(view.toString(), ((Button)view).getText().toString().trim().isEmpty());
		else if (view instanceof ImageButton)
			assertFalse(view.toString(), view.getContentDescription().toString().isEmpty());
	}

	/**
	 * Opens the dialog once for each of the views given and closes it by that view; returns it
	 * opened once more.
	 */
	DialogFragment OpensAndCloses(Step open, String tag, int... closers) throws Exception
	{
		// Each closer id gives one full cycle: open, check that it shows and is readable, click
		// the closer, and check that it is gone. With no closers the dialog is simply opened once.
		for (int id : closers)
		{
			open.Run();
			TestApp.Idle();
			DialogFragment dialog = Dialog(tag);
			assertTrue(tag, dialog.getDialog().isShowing());
			AssertReadable(dialog.getView());
			Click(dialog.getView(), id);
			// isAdded being false shows the click dismissed the fragment, not merely hid its
			// window.
			assertFalse(tag, dialog.isAdded());
		}
		open.Run();
		TestApp.Idle();
		// Looked up again because each opening may create a new fragment.
		return Dialog(tag);
	}

	/**
	 * Taps the row of the list at the adapter position, scrolled into sight first.
	 */
	static void Tap(ListView list, int position) throws Exception
	{
		list.setSelection(position);
		TestApp.Idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Taps the row's centre. For example, a row at top 120 with height 80 is tapped at y 160.
		int x = row.getWidth() / 2;
		int y = row.getTop() + row.getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		TestApp.Idle();
	}

	/**
	 * Shows the dialog as the system recreates it after a rotation: made by its empty
	 * constructor, with none of the values that its getInstance gave.
	 */
	DummyDialog Recreated(DummyDialog dialog) throws Exception
	{
		// Shown under the tag "recreated". Callers check whether the dialog stays: a profile made
		// this way does not stay added, while the root alert keeps showing.
		DummyDialog.Show(m_activity, dialog, "recreated");
		TestApp.Idle();
		return dialog;
	}

	Fragment Page(int position) throws Exception
	{
		ViewGroup tabs = (ViewGroup)((ViewGroup)m_activity.findViewById(R.id.tabs)).getChildAt(0);
		tabs.getChildAt(position).performClick();
		TestApp.Idle();
		// The same pager fragment tag that DummyAppStoreTest.Open uses.
		return m_activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	static void Account(String name) throws Exception
	{
		// A one-element array gives the listener something it can write. It starts as "" so that
		// equals can run before any reply arrives.
		final String[] reply = { "" };
		DummyTalk.Register(name, "secret", name + "@example.org", "", "", new jnilistener()
		{
			public void OnMessage(String message)
			{
				reply[0] = message;
			}
		});
		// Registration counts as done only when the reply is exactly "status=success;".
		assertTrue(TestApp.WaitFor(() -> reply[0].equals("status=success;")));
	}

	@Test
	public void theSettingsDialogsFourPagesSwitch() throws Exception
	{
		m_activity = TestApp.Launch();
		DialogFragment settings = OpensAndCloses(() -> m_activity.findViewById(R.id.actionbar_setting).performClick(), "setting_dialog", R.id.title, R.id.close);
		ViewGroup tabs = (ViewGroup)((ViewGroup)settings.getView().findViewById(R.id.tabs)).getChildAt(0);
		ViewPager pager = (ViewPager)settings.getView().findViewById(R.id.pager);
		String[] titles = { "General", "Screen capture", "System", "Declaration" };
		// One view found only on each of the first three pages. The declaration page has none.
		int[] ids = { R.id.root_permission_toggle, R.id.display_solution, R.id.quit_app_toggle };
		// Goes from the last tab to the first, so each click moves the pager to a page it was not
		// showing.
		for (int i = 3; i >= 0; i--)
		{
			assertEquals(titles[i], ((TextView)tabs.getChildAt(i)).getText().toString());
			tabs.getChildAt(i).performClick();
			DummyMainScreenTest.Settle(pager);
			assertEquals(i, pager.getCurrentItem());
			// The page in sight is the one whose views it holds; the declaration holds none.
			int shown = 3;
			for (int c = 0; c < pager.getChildCount(); c++)
				for (int k = 0; k < ids.length; k++)
					if (pager.getChildAt(c).getLeft() == pager.getScrollX() && pager.getChildAt(c).findViewById(ids[k]) != null)
						shown = k;
			assertEquals(i, shown);
		}
	}

	@Test
	public void theUserDialogsOpenFromTheirButtonsAndClose() throws Exception
	{
		m_activity = TestApp.Launch();
		// Logging out first makes the user button open the login dialog rather than the profile.
		DummyTalk.Logout(null);
		// The nanoTime remainder varies the account name from run to run. For example, it might
		// give "dialogs42317".
		String name = "dialogs" + System.nanoTime() % 100000;
		Account(name);
		View user = m_activity.findViewById(R.id.actionbar_user);
		DialogFragment login = OpensAndCloses(() -> user.performClick(), "user_login_dialog", R.id.title, R.id.close);
		DialogFragment register = OpensAndCloses(() -> Click(login.getView(), R.id.register), "user_login_dialog", R.id.title, R.id.close);
		Click(register.getView(), R.id.close);
		assertTrue(login.isAdded());

		((TextView)login.getView().findViewById(R.id.name)).setText(name);
		((TextView)login.getView().findViewById(R.id.password)).setText("secret");
		Click(login.getView(), R.id.login);
		// A successful login replaces the login dialog with the profile, which shows the account
		// name.
		assertTrue(TestApp.WaitFor(() -> Dialog("user_profile_dialog") != null && Text(Dialog("user_profile_dialog"), R.id.account).equals(name)));
		assertFalse(login.isAdded());
		DialogFragment profile = Dialog("user_profile_dialog");
		OpensAndCloses(() -> Click(profile.getView(), R.id.change_password), "user_change_password_dialog", R.id.title, R.id.close);
		OpensAndCloses(() -> Click(profile.getView(), R.id.recharge), "user_recharge_dialog", R.id.title, R.id.close);
		// The closed profile's view is kept so the test can check that a later refresh no longer
		// writes into it.
		View closed = profile.getView();
		Click(closed, R.id.close);
		// A closed profile no longer follows the account.
		((TextView)closed.findViewById(R.id.account)).setText("");
		DummyTalk.OnUserRefreshEvent();
		TestApp.Idle();
		assertEquals("", ((TextView)closed.findViewById(R.id.account)).getText().toString());
		// Once logged in, the user button opens the profile instead of the login dialog.
		OpensAndCloses(() -> user.performClick(), "user_profile_dialog", R.id.title);
	}

	@Test
	public void aStoreRowOpensItsProfileWithItsDetailsAndAPaidRowItsBuyDialog() throws Exception
	{
		// The store's list is kept for the process: a new one, as in a new process.
		Field source = DummyAppStore.class.getDeclaredField("m_appSource");
		source.setAccessible(true);
		source.set(null, new DummyAppListOnlineSource("all"));
		m_activity = TestApp.Launch();
		String name = "buyer" + System.nanoTime() % 100000;
		Account(name);
		// The test logs in after registering and before it opens the store page.
		DummyTalk.Login(name, "secret", null);
		assertTrue(TestApp.WaitFor(() -> DummyTalk.IsLogin()));
		ListView list = (ListView)Page(1).getView().findViewById(R.id.applist);
		// More than 4 rows are needed so that adapter position 4 exists.
		assertTrue(TestApp.WaitFor(() -> list.getCount() > 4));

		// The fifth package of the stand-in's catalog is paid, with a trial.
		DialogFragment profile = OpensAndCloses(() -> Tap(list, 4), "profile_dialog", R.id.title, R.id.close);
		// The size reads "Loading" until the package details arrive, and the remaining checks need
		// those details.
		assertTrue(TestApp.WaitFor(() -> !Text(profile, R.id.size).equals("Loading")));
		assertEquals("farm_helper", Text(profile, R.id.title));
		assertEquals("1003", Text(profile, R.id.version));
		assertEquals("alder", Text(profile, R.id.author));
		assertTrue(Text(profile, R.id.app_desc).startsWith("Plants, waters and harvests"));
		// Accepts a size such as "12.5 kB" or "900 B".
		assertTrue(Text(profile, R.id.size).matches("[0-9.]+ k?B"));
		assertEquals("2 beans/day", Text(profile, R.id.price));
		assertEquals("30 minutes", Text(profile, R.id.trial));
		assertEquals("0 people installed", Text(profile, R.id.download_counter));
		Click(profile.getView(), R.id.close);
		// A profile dialog made without the values from getInstance is not kept added.
		assertFalse(Recreated(new DummyAppOnlineProfileDialog()).isAdded());

		// Position 4 is found relative to the first visible row, because Tap scrolled the list.
		View row = list.getChildAt(4 - list.getFirstVisiblePosition());
		assertEquals(View.VISIBLE, row.findViewById(R.id.buy).getVisibility());
		OpensAndCloses(() -> Click(row, R.id.buy), "user_buy_dialog", R.id.title, R.id.close);
	}

	@Test
	public void aPackageOfMyAppsOpensItsProfileWithItsDetails() throws Exception
	{
		m_activity = TestApp.Launch();
		File file = new File(m_activity.getCacheDir(), "package.dsb");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("info"));
		// Beyond name, desc and version, the info carries author and date, which the offline
		// profile shows.
		zip.write("name=mail_sorter;desc=Sorts the mail.;version=3;sdkversion=2;author=ash;date=2015-01-02;".getBytes("UTF-8"));
		zip.close();
		assertTrue(DummyTalk.LuaInstall(file.getPath(), "mail_sorter.dsb"));
		ListView list = (ListView)Page(2).getView().findViewById(R.id.applist);
		// Exactly one package is installed, so adapter position 0 is the only row.
		assertTrue(TestApp.WaitFor(() -> list.getCount() == 1));

		DialogFragment profile = OpensAndCloses(() -> Tap(list, 0), "profile_dialog", R.id.title, R.id.close);
		assertEquals("mail_sorter", Text(profile, R.id.title));
		assertEquals("3", Text(profile, R.id.version));
		assertEquals("ash", Text(profile, R.id.author));
		assertEquals("Sorts the mail.", Text(profile, R.id.app_desc));
		assertTrue(Text(profile, R.id.app_info).contains("2015-01-02"));
		assertFalse(Recreated(new DummyAppOfflineProfileDialog()).isAdded());
	}

	@Test
	public void theUpdateAndRootAlertDialogsShowAndClose() throws Exception
	{
		// The server version is higher than the one restored after the test, so the update dialog
		// appears.
		talk.TalkServer.SetVersion("1.2.0");
		DialogFragment update = OpensAndCloses(() ->
		{
			// A new day for the update check, on a new start.
			if (m_activity != null)
				DummyTalk.SetSpriteStatConfigValue("tip:get_version", 0, 0);
			// Each opening launches a new activity and waits for the update dialog. OpensAndCloses
			// then checks that it is showing.
			m_activity = TestApp.Launch();
			TestApp.WaitFor(() -> Dialog("update_dialog") != null);
		}, "update_dialog", R.id.title, R.id.close);
		assertEquals("1.2.0", Text(update, R.id.version));
		assertEquals("Version 1.2.0 of the sprite is out.", Text(update, R.id.description));
		Click(update.getView(), R.id.confirm);
		assertFalse(update.isAdded());
		// Confirming starts an activity whose data is the string that TalkServer.Start() returns,
		// followed by the product query.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(talk.TalkServer.Start() + "?product=dummysprite_for_android", view.getDataString());

		// With the device unrooted, the floating window button leads to the root alert.
		device.Device.SetRooted(false);
		m_activity = TestApp.Launch();
		View floating = m_activity.findViewById(R.id.actionbar_floating_window);
		Step root = () ->
		{
			floating.performClick();
			TestApp.WaitFor(() -> Dialog("root_alert_dialog") != null);
		};
		// The alert is closed once by close and once by close_button, and then the third opening
		// is closed by close.
		Click(OpensAndCloses(root, "root_alert_dialog", R.id.close, R.id.close_button).getView(), R.id.close);
		// Unlike the profile dialogs, the root alert made by its empty constructor stays showing.
		assertTrue(Recreated(new DummyRootAlertDialog()).getDialog().isShowing());
		Click(Dialog("recreated").getView(), R.id.close);

		// A root attempt that ends after the activity's state is saved still shows its alert.
		new Instrumentation().callActivityOnSaveInstanceState(m_activity, new Bundle());
		root.Run();
		// The alert is found even though the activity's state was already saved when the attempt
		// ended.
		assertNotNull(Dialog("root_alert_dialog"));
	}

	@Test
	public void theWindowsLayoutsOpen() throws Exception
	{
		m_activity = TestApp.Launch();
		int[] layouts = { R.layout.sprite_window, R.layout.sprite_vi_window, R.layout.applist_tiny_items, R.layout.file_items,
			R.layout.filechooser_alertwindow, R.layout.image_alertwindow, R.layout.input_alertwindow, R.layout.message_alertwindow };
		// Each layout is inflated against a parent, for its layout parameters, without being
		// attached, and must produce a view.
		for (int layout : layouts)
			assertNotNull(m_activity.getLayoutInflater().inflate(layout, new FrameLayout(m_activity), false));
	}
}
