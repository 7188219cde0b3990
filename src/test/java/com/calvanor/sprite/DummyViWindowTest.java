/*
 * Robolectric tests build script windows from markup through the shared viwindowmanager. They
 * check each control's initial state, the event strings recorded by Device when controls are used,
 * and how posted events change text, colours, sizes, lists, children and background images. Other
 * tests cover moving and closing a window and refusing bad markup. Open launches the app, shows
 * the markup and returns the Window from DummyViWindow's data for the window id. Find walks the
 * named window's items by id, and Post sends name and value pairs in order.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import gardatec.util.jnivinativecontrol;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wei.mark.standout.ui.Window;

@RunWith(RobolectricTestRunner.class)
public class DummyViWindowTest
{
	/**
	 * %s is the window name. The root linearlayout has nine direct children, from label to scroll,
	 * and pos sits inside absolutelayout with explicit coordinates.
	 */
	static final String MARKUP =
		"<window name='%s' title='Script' x='10' y='20' width='300' height='400'>"
		+ "<linearlayout id='root'>"
		+ "<textview id='label' label='Hello' text_size='18' foreground_colour='ff0000'/>"
		+ "<textctrl id='edit' hint='name' onchange='on'/>"
		+ "<button id='ok' label='OK' onclick='on'/>"
		+ "<imageview id='pic' ontouch='on' width='40' height='40'/>"
		+ "<checkbutton id='agree' label='Agree' oncheck='on'/>"
		+ "<radiogroup id='group'><radiobutton id='r1' label='One'/><radiobutton id='r2' label='Two' checked='true'/></radiogroup>"
		+ "<combobox id='list' onselect='on'><item label='a'/><item label='b'/><item label='c'/></combobox>"
		+ "<divider id='line' height='2'/>"
		+ "<scrollview id='scroll'><absolutelayout id='abs'>"
		+ "<textview id='pos' label='P' layout_x='20' layout_y='40' width='50' height='30'/></absolutelayout></scrollview>"
		+ "</linearlayout></window>";

	static jnivinativecontrol.viwindowmanager Manager()
	{
		return jnivinativecontrol.viwindowmanager.SharedInstance();
	}

	static View Find(String name, String id)
	{
		View[] found = new View[1];
		// The visitor returns false once the id is found, which stops the walk; the result is null
		// if no item matches.
		Manager().Find(name).Visit(item ->
		{
			if (id.equals(item.GetId()))
				found[0] = item.GetView();
			return found[0] == null;
		});
		return found[0];
	}

	static Window Open(String name, String markup) throws Exception
	{
		TestApp.Launch();
		Manager().Show(name, markup);
		TestApp.Idle();
		int id = Manager().Find(name).GetWindowId();
		// The window id keys DummyViWindow's data, whose instance holds the Window.
		return ((DummyViWindow.Data)DummyViWindow.GetData(id, DummyViWindow.class)).instance.getWindow(id);
	}

	static void Post(String name, String id, String... events)
	{
		// Arguments come as event and value pairs, so an odd count makes events[i + 1] go out of
		// bounds.
		for (int i = 0; i < events.length; i += 2)
			Manager().PostEvent(name, id, events[i], events[i + 1]);
	}

	@Test
	public void scriptWindowShowsEachControlAndDispatchesItsEvents() throws Exception
	{
		Window window = Open("w", String.format(MARKUP, "w"));
		assertNotNull(window.getParent());
		assertEquals("Script", ((TextView)window.findViewById(android.R.id.title)).getText().toString());
		assertEquals(Color.RED, ((TextView)Find("w", "label")).getCurrentTextColor());
		assertEquals("name", ((EditText)Find("w", "edit")).getHint().toString());
		assertTrue(((RadioButton)Find("w", "r2")).isChecked());
		assertEquals(3, ((Spinner)Find("w", "list")).getCount());
		// Nine children match the nine controls written under root.
		assertEquals(9, ((ViewGroup)Find("w", "root")).getChildCount());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)Find("w", "pos").getLayoutParams();
		// layout_x and layout_y become the left and top margins of FrameLayout params.
		assertEquals(20, params.leftMargin);
		assertEquals(40, params.topMargin);

		Find("w", "ok").performClick();
		Find("w", "pic").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
		((EditText)Find("w", "edit")).setText("hi");
		Find("w", "agree").performClick();
		((Spinner)Find("w", "list")).setSelection(2);
		TestApp.Idle();
		// Each event is recorded as "window id event value"; onclick has an empty value, so its
		// string ends in a space.
		List<String> events = device.Device.Events();
		assertTrue(events.toString(), events.contains("w ok onclick "));
		// A touch down becomes a name and coordinate document, with raw coordinates equal to x and
		// y here.
		assertTrue(events.contains("w pic ontouch name=TOUCH_DOWN;x=5.0;y=6.0;;raw_x=5.0;raw_y=6.0;"));
		assertTrue(events.contains("w edit onchange hi"));
		assertTrue(events.contains("w agree oncheck true"));
		assertTrue(events.contains("w list onselect 2"));
	}

	@Test
	public void postedEventsChangeTheControls() throws Exception
	{
		Open("p", String.format(MARKUP, "p"));
		TextView label = (TextView)Find("p", "label");
		// Posts apply in order, so append after set_label gives "Bye!"; set_visibility false hides
		// the label as GONE.
		Post("p", "label", "set_label", "Bye", "append", "!", "set_foreground_colour", "0000ff", "set_width", "WRAP_CONTENT",
			"set_height", "120", "set_text_size", "20", "set_single_line", "true", "set_background_colour", "80ff8800",
			"set_visibility", "false");
		assertEquals("Bye!", label.getText().toString());
		assertEquals(Color.BLUE, label.getCurrentTextColor());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, label.getLayoutParams().width);
		assertEquals(120, label.getLayoutParams().height);
		// text_size is scaled by display density, e.g. 20 at density 2 gives 40 pixels.
		assertEquals(20 * label.getResources().getDisplayMetrics().density, label.getTextSize(), 0.01);
		assertEquals(1, label.getMaxLines());
		// An eight-digit colour carries alpha first, so the background keeps 0x80 alpha.
		assertEquals(0x80ff8800, ((ColorDrawable)label.getBackground()).getColor());
		assertEquals(View.GONE, label.getVisibility());
		Post("p", "label", "clear", "", "set_visibility", "true");
		assertEquals("", label.getText().toString());
		assertEquals(View.VISIBLE, label.getVisibility());

		// set_label on a text control also fires its onchange event.
		Post("p", "edit", "set_input_type", "password", "set_label", "secret");
		EditText edit = (EditText)Find("p", "edit");
		assertTrue((edit.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		assertTrue(device.Device.Events().contains("p edit onchange secret"));

		Post("p", "ok", "set_background_colour", "00ff00");
		Button ok = (Button)Find("p", "ok");
		// The posted button background stays green through a press and release.
		ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(Color.GREEN, ((ColorDrawable)ok.getBackground()).getColor());

		CheckBox agree = (CheckBox)Find("p", "agree");
		Post("p", "agree", "set_check", "true");
		assertTrue(agree.isChecked());
		// Any value other than "true", such as "no", unchecks, and the change fires oncheck false.
		Post("p", "agree", "set_check", "no");
		assertFalse(agree.isChecked());
		assertTrue(device.Device.Events().contains("p agree oncheck false"));

		Spinner list = (Spinner)Find("p", "list");
		// Trace: add d gives a,b,c,d; delete 0 leaves b,c,d; delete 9 is out of range;
		// set_selection 2 picks d; set_selection 7 is ignored, leaving 3 items and selection 2.
		Post("p", "list", "add", "d", "delete", "0", "delete", "9", "set_selection", "2", "set_selection", "7");
		assertEquals(3, list.getCount());
		assertEquals("b", list.getItemAtPosition(0));
		assertEquals(2, list.getSelectedItemPosition());
		Post("p", "list", "clear", "");
		assertEquals(0, list.getCount());

		ViewGroup root = (ViewGroup)Find("p", "root");
		// add_control parses the markup into a new child with working events; remove_control by id
		// takes it out again.
		Post("p", "root", "add_control", "<button id='more' label='More' onclick='on'/>");
		assertEquals(10, root.getChildCount());
		Find("p", "more").performClick();
		assertTrue(device.Device.Events().contains("p more onclick "));
		Post("p", "root", "remove_control", "more");
		assertEquals(9, root.getChildCount());
		assertNull(Find("p", "more"));

		// Controls added to an absolutelayout also get their coordinates as margins and their
		// width in the params.
		Post("p", "abs", "add_control", "<textview id='abs2' layout_x='7' layout_y='9' width='30' height='10'/>");
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)Find("p", "abs2").getLayoutParams();
		assertEquals(7, params.leftMargin);
		assertEquals(9, params.topMargin);
		assertEquals(30, params.width);
	}

	@Test
	public void backgroundImageTakesHexPathOfPngFile() throws Exception
	{
		Open("i", String.format(MARKUP, "i"));
		// The non-ASCII name makes the UTF-8 byte encoding of the path matter.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bild-ä.png");
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", file);
		StringBuilder hex = new StringBuilder();
		// Each byte becomes two lowercase hex digits, which is the form set_background_image
		// takes.
		for (byte b : file.getAbsolutePath().getBytes(StandardCharsets.UTF_8))
			hex.append(String.format("%02x", b));

		View pic = Find("i", "pic");
		Post("i", "pic", "set_background_image", hex.toString());
		Drawable image = pic.getBackground();
		assertEquals(3, ((BitmapDrawable)image).getBitmap().getWidth());
		assertEquals(2, ((BitmapDrawable)image).getBitmap().getHeight());

		// The first value has an odd number of digits and the second names a different file;
		// neither replaces the current background.
		Post("i", "pic", "set_background_image", hex.substring(1), "set_background_image", hex.toString().replace("706e67", "6a7067"));
		assertEquals(image, pic.getBackground());
	}

	@Test
	public void windowMovesBySetPositionAndCloses() throws Exception
	{
		Window window = Open("m", String.format(MARKUP, "m"));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams)window.getLayoutParams();
		assertEquals(10, params.x);
		assertEquals(20, params.y);
		// x=right puts the window's right edge at the screen's edge: screen width minus the
		// window's width of 300.
		Post("m", "", "set_position", "x=right;y=30;");
		TestApp.Idle();
		params = (WindowManager.LayoutParams)window.getLayoutParams();
		assertEquals(window.getResources().getDisplayMetrics().widthPixels - 300, params.x);
		assertEquals(30, params.y);

		// Closing detaches the window and removes it from the manager.
		Manager().Close("m");
		TestApp.Idle();
		assertNull(window.getParent());
		assertNull(Manager().Find("m"));
	}

	@Test
	public void badMarkupIsRefusedAndUnknownTagsSkipped() throws Exception
	{
		// An unknown tag inside a layout is skipped, and its siblings still load.
		Open("u", "<window name='u'><linearlayout id='root'><blink id='x'/><textview id='t' label='T'/></linearlayout></window>");
		assertEquals(1, ((ViewGroup)Find("u", "root")).getChildCount());
		assertNotNull(Find("u", "t"));

		// A window holding only an unknown tag, or an unclosed window, is not registered.
		Manager().Show("e", "<window name='e'><blink id='x'/></window>");
		Manager().Show("f", "<window name='f'>");
		assertNull(Manager().Find("e"));
		assertNull(Manager().Find("f"));
		try
		{
			// A bad colour in markup throws IllegalArgumentException and leaves no window
			// registered.
			Manager().Show("c", "<window name='c'><textview id='t' background_colour='zz'/></window>");
			throw new AssertionError("a bad colour was taken");
		}
		catch (IllegalArgumentException e)
		{
			assertNull(Manager().Find("c"));
		}
		try
		{
			// Posting a bad colour throws too, and the control's background stays unset.
			Post("u", "t", "set_background_colour", "nothex");
			throw new AssertionError("a bad colour was taken");
		}
		catch (IllegalArgumentException e)
		{
			assertNull(Find("u", "t").getBackground());
		}
	}
}
