/*
 * Robolectric tests of the store tab, covering paging, download with progress, install, run, retry
 * after a failed download, update offers, and rows that the list reuses. Each test opens the tab
 * with Open, then reaches rows through Row, which scrolls a position into sight and lets a frame
 * pass so the list binds its views. The static source field is reset before every test, so each
 * test begins with an empty catalog. Dsb writes package files that tests install directly, and
 * DummyMyAppTest uses these helpers as well.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanor.sprite.control.DummyPagerSliding;
import com.calvanor.sprite.source.DummyAppListOnlineSource;
import com.calvanor.sprite.window.DummySimpleWindow;

import device.Device;
import talk.TalkServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DummyAppStoreTest
{
	/**
	 * Runs before each test. getDeclaredField and setAccessible allow the field to be written by
	 * reflection, and passing null as the target works because the field belongs to the class.
	 */
	@Before
	public void NewStore() throws Exception
	{
		// The store's source is static: each test starts with an empty one, as a new process does.
		Field source = DummyAppStore.class.getDeclaredField("m_appSource");
		source.setAccessible(true);
		source.set(null, new DummyAppListOnlineSource("all"));
	}

	@Test
	public void listsTheFirstPageAndLoadsTheNextAtTheEndUntilNoneIsLeft() throws Exception
	{
		// Tab index 1 of the strip is the store. The first page it loads holds 16 rows, not
		// counting the footer.
		ListView list = Open(TestApp.Launch(), 1);
		assertEquals(16, Rows(list));
		View first = Row(list, 0);
		assertEquals("auto_clicker", Name(first));
		// A row last bound to a package without a download count hid its title: a package with one shows it again.
		first.findViewById(R.id.download_counter_title).setVisibility(View.GONE);
		((DummyAppListOnlineSource.App)list.getAdapter().getItem(0)).OnChange();
		assertEquals(View.VISIBLE, first.findViewById(R.id.download_counter_title).getVisibility());
		// Scrolling to the last row of the first page triggers the next page, which adds 6 rows
		// for a total of 22.
		Row(list, 15);
		assertTrue(TestApp.WaitFor(() -> Rows(list) == 22));
		assertEquals("night_mode", Name(Row(list, 21)));
		// After idling and one more frame the count is still 22, so no page followed the last one,
		// and the load more label is gone.
		TestApp.Idle();
		Frame();
		assertEquals(22, Rows(list));
		assertEquals(View.GONE, list.findViewById(R.id.load_more_label).getVisibility());
	}

	@Test
	public void aRowDownloadsWithProgressInstallsRunsAndOpensItsProfile() throws Exception
	{
		DummyActivity activity = TestApp.Launch();
		ListView list = Open(activity, 1);
		View row = Row(list, 0);
		// Records every text that the progress view takes, so the first and last values can be
		// checked after the download.
		List<String> shown = new ArrayList<String>();
		((TextView)row.findViewById(R.id.progress)).addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		row.findViewById(R.id.download).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.download).getVisibility());
		// The installed list reads exactly "auto_clicker.dsb" once the package is in place.
		assertTrue(TestApp.WaitFor(() -> DummyTalk.LuaGetPackageList().equals("auto_clicker.dsb")));
		assertEquals("0%", shown.get(0));
		assertEquals("100%", shown.get(shown.size() - 1));
		// The row is looked up again after the install, so the checks read the view that the list
		// shows now.
		row = Row(list, 0);
		assertEquals(View.GONE, row.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.download).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.run).getVisibility());

		row.findViewById(R.id.run).performClick();
		assertTrue(TestApp.WaitFor(() -> "auto_clicker.dsb".equals(Device.GetRunning())));
		assertEquals(DummySimpleWindow.STATE_SHOW, DummySimpleWindow.GetState());

		// A tap on the row body, not on one of its buttons, opens the profile dialog under the tag
		// "profile_dialog".
		Tap(list, row);
		TestApp.Idle();
		DummyAppOnlineProfileDialog profile = (DummyAppOnlineProfileDialog)activity.getSupportFragmentManager().findFragmentByTag("profile_dialog");
		assertEquals("auto_clicker", ((TextView)profile.getView().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aFailedDownloadRevertsTheRowSoThatItCanBeRetried() throws Exception
	{
		ListView list = Open(TestApp.Launch(), 1);
		View row = Row(list, 1);
		// With the server stopped the download fails. The finally block restarts it so that the
		// retry and later tests have a server.
		TalkServer.Stop();
		try
		{
			row.findViewById(R.id.download).performClick();
			// Kept in a local variable so that the lambda can read it.
			View download = row.findViewById(R.id.download);
			assertTrue(TestApp.WaitFor(() -> download.getVisibility() == View.VISIBLE));
			assertEquals(View.GONE, row.findViewById(R.id.progress).getVisibility());
			// An empty list shows that the failed download installed nothing.
			assertEquals("", DummyTalk.LuaGetPackageList());
		}
		finally
		{
			TalkServer.Start();
		}
		row.findViewById(R.id.download).performClick();
		assertTrue(TestApp.WaitFor(() -> DummyTalk.LuaGetPackageList().equals("daily_checkin.dsb")));
	}

	@Test
	public void updateIsOfferedOnlyForANewerServerVersionAndARefusedInstallRevertsIt() throws Exception
	{
		DummyActivity activity = TestApp.Launch();
		// The app's files folder holds the packages folder, which is where the blocking folder is
		// made.
		File packages = new File(RuntimeEnvironment.getApplication().getFilesDir(), "packages");
		// The installed version 999 is below the server's version, which is 1002 after the update,
		// so row 0 offers an update. The row at position 2 offers none.
		DummyTalk.LuaInstall(Dsb(activity.getCacheDir(), "auto_clicker", "999").getPath(), "auto_clicker.dsb");
		DummyTalk.LuaInstall(Dsb(activity.getCacheDir(), "screen_keeper", "1005").getPath(), "screen_keeper.dsb");
		ListView list = Open(activity, 1);
		assertEquals(View.GONE, Row(list, 2).findViewById(R.id.update).getVisibility());
		View row = Row(list, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.update).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.run).getVisibility());

		// A folder in the way of the copy makes the install fail.
		File blocker = new File(packages, "auto_clicker.dsb.part");
		blocker.mkdirs();
		row.findViewById(R.id.update).performClick();
		// After a failed update the row returns to showing update. Run stays visible because the
		// old version is still installed.
		View update = row.findViewById(R.id.update);
		assertTrue(TestApp.WaitFor(() -> update.getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, row.findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.run).getVisibility());

		// With the blocker gone the same update succeeds. Afterwards the version reads 1002 and
		// row 0 hides its update button.
		blocker.delete();
		row.findViewById(R.id.update).performClick();
		assertTrue(TestApp.WaitFor(() -> DummyTalk.LuaGetPackageInfo("auto_clicker.dsb", "version").equals("1002")));
		assertEquals(View.GONE, Row(list, 0).findViewById(R.id.update).getVisibility());
	}

	@Test
	public void aLateChangeOfAnAppLeavesItsFormerRowThatNowShowsAnother() throws Exception
	{
		ListView list = Open(TestApp.Launch(), 1);
		DummyAppListOnlineSource.App first = (DummyAppListOnlineSource.App)list.getAdapter().getItem(0);
		// Scrolling through rows 1 to 7 makes the list reuse the view that first was bound to, and
		// a run tag that is not first proves it.
		for (int i = 1; i < 8; i++)
			Row(list, i);
		View row = (View)first.GetTag();
		assertNotSame(first, row.findViewById(R.id.run).getTag());
		TextView version = (TextView)row.findViewById(R.id.version);
		version.setText("shown");
		first.OnChange();
		assertEquals("shown", version.getText().toString());
	}

	/**
	 * Clicks tab number tab in the strip's first child. It then finds the page by the pager's
	 * fragment tag "android:switcher:<pager id>:<position>" and waits until the list has rows.
	 */
	static ListView Open(DummyActivity activity, int tab) throws Exception
	{
		((ViewGroup)((DummyPagerSliding)activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(tab).performClick();
		Frame();
		ListView list = (ListView)activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView().findViewById(R.id.applist);
		assertTrue(TestApp.WaitFor(() -> Rows(list) > 0));
		return list;
	}

	static int Rows(ListView list)
	{
		// The adapter count includes footers such as the load more row, so they are subtracted.
		// For example, 17 items with 1 footer gives 16 rows.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/**
	 * Scrolls the row into sight and returns its view.
	 */
	static View Row(ListView list, int position) throws Exception
	{
		list.setSelection(position);
		Frame();
		// The child index is the adapter position minus the first visible position. For example,
		// position 15 with position 10 first in sight is child 5.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String Name(View row)
	{
		return ((TextView)row.findViewById(R.id.name)).getText().toString();
	}

	/**
	 * Lets a frame pass, so that the views lay out.
	 */
	static void Frame() throws Exception
	{
		// Moves the main looper 20 ms ahead so that posted and delayed work runs, then idles the
		// app.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		TestApp.Idle();
	}

	static void Tap(ListView list, View row) throws Exception
	{
		// Sends a down and then an up 50 ms later. Both land a few pixels below the row's top, so
		// the list maps the touch to that row.
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 12, row.getTop() + 6, 0));
	}

	/**
	 * A package file as the runtime reads it: a zip holding its info.
	 */
	static File Dsb(File folder, String name, String version) throws Exception
	{
		File file = new File(folder, name + ".dsb");
		// Writes a single "info" entry of semicolon-separated key=value pairs. For example, name
		// "alpha" with version "1000" gives alpha.dsb holding "name=alpha;desc=alpha
		// desc;version=1000;".
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("info"));
		zip.write(("name=" + name + ";desc=" + name + " desc;version=" + version + ";").getBytes("UTF-8"));
		// Closing the stream finishes the entry and the archive. Until then the file is not a
		// complete zip.
		zip.close();
		return file;
	}
}
