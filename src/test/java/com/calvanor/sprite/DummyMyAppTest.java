/*
 * Robolectric tests of the My Apps tab and the sprite window's compact app list. They install
 * packages with DummyAppStoreTest.Dsb, import a package through the file chooser window, and
 * delete a package from the sprite window, then check that both lists follow and that the
 * selection stays on its package. Names reads what the lists show. Chooser finds the open file
 * chooser window.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanor.sprite.window.DummyMultiWindow;
import com.calvanor.sprite.window.DummySimpleWindow;

import device.Device;
import gardatec.util.jniutil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wei.mark.standout.ui.Window;

@RunWith(RobolectricTestRunner.class)
public class DummyMyAppTest
{
	@Test
	public void listsTheInstalledPackagesAndImportsOneThroughTheFileChooser() throws Exception
	{
		DummyActivity activity = TestApp.Launch();
		// beta is installed directly. alpha is only written to the external folder, so it appears
		// in the chooser but not yet in the list.
		DummyTalk.LuaInstall(DummyAppStoreTest.Dsb(activity.getCacheDir(), "beta", "1000").getPath(), "beta.dsb");
		File folder = new File(jniutil.GetExternalWritablePath());
		DummyAppStoreTest.Dsb(folder, "alpha", "1000");
		ListView list = DummyAppStoreTest.Open(activity, 2);
		assertEquals("[beta]", Names(list).toString());

		activity.findViewById(R.id.import_app).performClick();
		assertTrue(TestApp.WaitFor(() -> Chooser() != null));
		Window chooser = Chooser();
		ListView files = (ListView)chooser.findViewById(R.id.filelist);
		int position = 0;
		// Finds alpha.dsb among whatever files the chooser lists.
		while (!((DummyAlertWindow.FileInfo)files.getItemAtPosition(position)).getName().equals("alpha.dsb"))
			position++;
		files.performItemClick(null, position, position);
		chooser.findViewById(R.id.confirm).performClick();
		// The package list is joined with ':', with alpha before beta.
		assertTrue(TestApp.WaitFor(() -> DummyTalk.LuaGetPackageList().equals("alpha.dsb:beta.dsb")));
		DummyAppStoreTest.Frame();
		assertEquals("[alpha, beta]", Names(list).toString());
		// The chooser closes once the import finishes.
		assertTrue(TestApp.WaitFor(() -> Chooser() == null));
	}

	@Test
	public void aPackageDeletedFromTheSpriteListLeavesMyAppsAndTheSelectionFollowsItsPackage() throws Exception
	{
		DummyActivity activity = TestApp.Launch();
		for (String name : new String[] { "alpha", "beta", "gamma" })
			DummyTalk.LuaInstall(DummyAppStoreTest.Dsb(activity.getCacheDir(), name, "1000").getPath(), name + ".dsb");
		ListView myapps = DummyAppStoreTest.Open(activity, 2);
		assertTrue(TestApp.WaitFor(() -> myapps.getAdapter().getCount() == 3));

		activity.findViewById(R.id.actionbar_floating_window).performClick();
		assertTrue(TestApp.WaitFor(() -> DummySimpleWindow.GetInstance() != null && DummySimpleWindow.GetInstance().GetWindow() != null));
		Window sprite = DummySimpleWindow.GetInstance().GetWindow();
		// Folding the window's toolbar shows its compact app list.
		sprite.findViewById(R.id.toolbar_fold).performClick();
		ListView tiny = (ListView)sprite.findViewById(R.id.applist);
		DummyAppStoreTest.Frame();
		assertEquals("[alpha, beta, gamma]", Names(tiny).toString());
		// Selects beta at index 1 and then deletes alpha, the row at child 0, through its
		// drag-down toolbar.
		tiny.performItemClick(null, 1, 1);
		View row = tiny.getChildAt(0);
		row.findViewById(R.id.dragdown).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.toolbar).getVisibility());
		row.findViewById(R.id.dragdown_delete).performClick();
		TestApp.Idle();
		DummyAppStoreTest.Frame();

		// Deleting from the window removes the package from the installed list and from both
		// views.
		assertEquals("beta.dsb:gamma.dsb", DummyTalk.LuaGetPackageList());
		assertEquals("[beta, gamma]", Names(tiny).toString());
		assertEquals("[beta, gamma]", Names(myapps).toString());
		// The selection stays on its package, whose row moved up.
		sprite.findViewById(R.id.toolbar_start).performClick();
		assertTrue(TestApp.WaitFor(() -> Device.GetRunning() != null));
		// Starting from the toolbar runs beta, which shows the selection moved with its package.
		assertEquals("beta.dsb", Device.GetRunning());
	}

	static List<String> Names(ListView list)
	{
		List<String> names = new ArrayList<String>();
		// Reads only the laid-out children, not the adapter, so callers let a frame pass first.
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView)list.getChildAt(i).findViewById(R.id.name)).getText().toString());
		return names;
	}

	static Window Chooser()
	{
		// Checks the ids from 0 to 7 and returns the window of the first file chooser data that
		// has an instance. It returns null when there is none.
		for (int id = 0; id < 8; id++)
		{
			DummyAlertWindow.Data data = (DummyAlertWindow.Data)DummyMultiWindow.GetData(id, DummyAlertWindow.class);
			if (data != null && data.m_type.equals(DummyAlertWindow.TYPE_FILECHOOSER) && data.instance != null)
				return data.instance.getWindow(id);
		}
		return null;
	}
}
