/*
 * Drives the alert windows under Robolectric: the input, message, image and file chooser kinds,
 * and closing from the title bar. Each test creates a window by id, attaches a recording listener,
 * shows it through Show and clicks its controls. A close is detected by waiting for the window to
 * leave its parent. The listener logs each call into m_calls, so the expected call order is
 * asserted as one string.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanor.sprite.window.DummyMultiWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wei.mark.standout.ui.Window;

@RunWith(RobolectricTestRunner.class)
public class DummyAlertWindowTest
{
	/**
	 * Listener calls in the order they came, as "cancel", "confirm", or "input " plus the text.
	 */
	final List<String> m_calls = new ArrayList<String>();
	/**
	 * What OnCancel answers; the title-bar test sets it false to show that a refusal keeps the
	 * window open.
	 */
	boolean m_cancel = true;

	DummyAlertWindow.Listener m_listener = new DummyAlertWindow.Listener()
	{
		public boolean OnCancel() { m_calls.add("cancel"); return m_cancel; }
		public boolean OnConfirm() { m_calls.add("confirm"); return true; }
		public boolean OnConfirmInput(String input) { m_calls.add("input " + input); return true; }
	};

	/**
	 * Clears the stored alert window data and the shared windows so no id or instance carries over
	 * from an earlier test.
	 */
	@Before
	public void Reset() throws Exception
	{
		DummyMultiWindow.ClearData(DummyAlertWindow.class);
		DummySpriteWindowTest.ResetWindows();
	}

	@Test
	public void inputRefusesAnEmptyEntryAndConfirmsAFilledOne() throws Exception
	{
		TestApp.Launch();
		int id = DummyAlertWindow.CreateInputWindow("Record name");
		DummyAlertWindow.SetListener(id, m_listener);
		Window wnd = Show(id);
		assertEquals("Record name", ((TextView)wnd.findViewById(android.R.id.title)).getText().toString());

		// With the field still empty, confirm reaches no listener method and the window stays
		// attached.
		wnd.findViewById(R.id.confirm).performClick();
		TestApp.Idle();
		assertTrue(m_calls.isEmpty());
		assertNotNull(wnd.getParent());

		((EditText)wnd.findViewById(R.id.input)).setText("walk");
		wnd.findViewById(R.id.confirm).performClick();
		assertTrue(TestApp.WaitFor(() -> wnd.getParent() == null));
		assertEquals("[input walk]", m_calls.toString());
	}

	@Test
	public void messageConfirmsAndCancels() throws Exception
	{
		TestApp.Launch();
		int first = DummyAlertWindow.CreateMessageWindow("Note", "Saved.");
		DummyAlertWindow.SetListener(first, m_listener);
		Window wnd = Show(first);
		assertEquals("Saved.", ((TextView)wnd.findViewById(R.id.desc)).getText().toString());
		wnd.findViewById(R.id.confirm).performClick();
		assertTrue(TestApp.WaitFor(() -> wnd.getParent() == null));

		int second = DummyAlertWindow.CreateMessageWindow("Note", "Delete?");
		DummyAlertWindow.SetListener(second, m_listener);
		Window other = Show(second);
		other.findViewById(R.id.cancel).performClick();
		assertTrue(TestApp.WaitFor(() -> other.getParent() == null));
		assertEquals("[confirm, cancel]", m_calls.toString());
	}

	@Test
	public void imageShowsTheBitmapAndClosesOnTap() throws Exception
	{
		TestApp.Launch();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		Window wnd = Show(DummyAlertWindow.CreateImageWindow("", bitmap));
		ImageView image = (ImageView)wnd.findViewById(R.id.image);
		// assertSame: the image view shows the very bitmap object that was passed in.
		assertSame(bitmap, ((BitmapDrawable)image.getDrawable()).getBitmap());
		image.performClick();
		assertTrue(TestApp.WaitFor(() -> wnd.getParent() == null));
	}

	@Test
	public void fileChooserWalksIntoAFolderAndBackAndConfirmsAFile() throws Exception
	{
		TestApp.Launch();
		File folder = new File(Environment.getExternalStorageDirectory(), "scripts");
		// The sub-folder bears the storage root's name: it still has its ".." row.
		File sub = new File(folder, Environment.getExternalStorageDirectory().getName());
		File chosen = new File(folder, "a.dsb");
		assertTrue(sub.mkdirs() && chosen.createNewFile() && new File(folder, "notes.txt").createNewFile() && new File(sub, "b.dsb").createNewFile());

		int id = DummyAlertWindow.CreateFileChooserWindow("Select", folder.getPath());
		DummyAlertWindow.ShowWindow(id);
		// With the ".dsb;" filter the chooser lists the ".." row, the sub-folder and a.dsb,
		// leaving out notes.txt.
		DummyAlertWindow.SetListener(id, ".dsb;", m_listener);
		Window wnd = Show(id);
		ListView list = (ListView)wnd.findViewById(R.id.filelist);
		assertEquals("[.., " + sub.getName() + ", a.dsb]", Names(list));
		// Tapping position 1, the sub-folder, opens it; position 0, "..", then goes back up to the
		// first folder.
		list.performItemClick(null, 1, 1);
		assertEquals("[.., b.dsb]", Names(list));
		list.performItemClick(null, 0, 0);
		assertEquals("[.., " + sub.getName() + ", a.dsb]", Names(list));

		// Position 2 selects a.dsb, and confirm hands its absolute path to OnConfirmInput.
		list.performItemClick(null, 2, 2);
		wnd.findViewById(R.id.confirm).performClick();
		assertTrue(TestApp.WaitFor(() -> wnd.getParent() == null));
		assertEquals("[input " + chosen.getAbsolutePath() + "]", m_calls.toString());

		// An empty filter, however it was built, lists every entry.
		int all = DummyAlertWindow.CreateFileChooserWindow("Select", folder.getPath());
		DummyAlertWindow.SetListener(all, new String(), m_listener);
		assertEquals("[.., " + sub.getName() + ", a.dsb, notes.txt]", Names((ListView)Show(all).findViewById(R.id.filelist)));
	}

	@Test
	public void titleBarCloseAsksTheListenerAndARefusalKeepsTheWindow() throws Exception
	{
		TestApp.Launch();
		int id = DummyAlertWindow.CreateInputWindow("");
		DummyAlertWindow.SetListener(id, m_listener);
		Window wnd = Show(id);
		// A false answer from OnCancel leaves the window attached; the second tap, answered true,
		// closes it, so the listener sees two cancels.
		m_cancel = false;
		wnd.findViewById(android.R.id.closeButton).performClick();
		TestApp.Idle();
		assertNotNull(wnd.getParent());
		m_cancel = true;
		wnd.findViewById(android.R.id.closeButton).performClick();
		assertTrue(TestApp.WaitFor(() -> wnd.getParent() == null));
		assertEquals("[cancel, cancel]", m_calls.toString());
		// Closing also removes the window's stored data for its id.
		assertNull(DummyMultiWindow.GetData(id, DummyAlertWindow.class));
	}

	/**
	 * Asks for the window to be shown, then waits until its instance exists and the window for
	 * this id is attached, and returns that window.
	 */
	static Window Show(int id) throws Exception
	{
		DummyAlertWindow.ShowWindow(id);
		DummyMultiWindow.Data data = DummyMultiWindow.GetData(id, DummyAlertWindow.class);
		assertTrue(TestApp.WaitFor(() -> data.instance != null && data.instance.getWindow(id).getParent() != null));
		return data.instance.getWindow(id);
	}

	/**
	 * Each adapter item is a FileInfo; its name is read in list order so the result compares as
	 * one string.
	 */
	static String Names(ListView list)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((DummyAlertWindow.FileInfo)list.getAdapter().getItem(i)).getName());
		return names.toString();
	}
}
