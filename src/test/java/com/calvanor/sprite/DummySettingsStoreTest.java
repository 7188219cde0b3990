/*
 * A Robolectric test flips every settings toggle and radio choice, closes the dialog, checks the
 * values stored through DummyTalk, then opens a new dialog and checks that it shows the same
 * state. A second test checks that calling stop and the volume shortcut are checked before
 * anything is saved. Open, Page and Click act on m_activity and idle after each click, so each
 * step's UI work finishes before the next one.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DummySettingsStoreTest
{
	/**
	 * Six toggles. Index 2 is calling stop and index 3 is the volume shortcut; the stored-value
	 * asserts read was[2] and was[3].
	 */
	static final int[] TOGGLES = { R.id.enable_adb_tcpip_persist, R.id.guardian_toggle, R.id.calling_stop_toggle,
			R.id.volume_shortcut_toggle, R.id.replay_record_toggle, R.id.low_memory_cleaner_toggle };

	/**
	 * Set by each test before Open is called.
	 */
	DummyActivity m_activity;

	@Test
	public void eachSettingIsStoredAndShownAgainByANewSettingsDialog() throws Exception
	{
		m_activity = TestApp.Launch();
		View dialog = Open();
		boolean[] was = new boolean[TOGGLES.length];
		// Each toggle's state is recorded before it is clicked, so the new dialog must show the
		// opposite of was[i].
		for (int i = 0; i < TOGGLES.length; i++)
		{
			was[i] = Checked(dialog, TOGGLES[i]);
			Click(dialog.findViewById(TOGGLES[i]));
		}
		Click(dialog.findViewById(R.id.root_mode_su));
		Click(dialog.findViewById(R.id.mode_highspeed));
		Page(dialog, 2);
		// Five clicks on the hidden view reveal the language group, which is asserted visible
		// before EN is chosen.
		for (int i = 0; i < 5; i++)
		{
			Click(dialog.findViewById(R.id.hidden));
		}
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.select_language_group).getVisibility());
		Click(dialog.findViewById(R.id.EN));
		Click(dialog.findViewById(R.id.FILE));
		Click(dialog.findViewById(R.id.close));

		// A toggle that was checked is unchecked after its click, so it stores "disable"; e.g.
		// was[2] true gives "disable".
		assertEquals(was[2] ? "disable" : "enable", DummyTalk.GetSpriteAppConfigValue("setting:calling_stop", "", 0));
		assertEquals(was[3] ? "disable" : "enable", DummyTalk.GetServiceAppConfigValue("setting:volume_shortcut", "", 0));
		assertEquals("su", DummyTalk.GetSpriteAppConfigValue("setting:root_mode", "", 0));
		assertEquals("highspeed", DummyTalk.GetServiceAppConfigValue("setting:display_mode", "", 0));
		assertEquals("EN", DummyTalk.GetSpriteAppConfigValue("setting:language", "", 0));
		// The FILE choice is stored as logging mode 4 in the service config.
		assertEquals(4, DummyTalk.GetServiceAppConfigValue("setting:logging_mode", 0, 0));

		// A second Open builds a new dialog, so its state can only come from the stored values.
		dialog = Open();
		for (int i = 0; i < TOGGLES.length; i++)
		{
			assertEquals(!was[i], Checked(dialog, TOGGLES[i]));
		}
		assertTrue(Checked(dialog, R.id.root_mode_su) && !Checked(dialog, R.id.root_mode_auto));
		assertTrue(Checked(dialog, R.id.mode_highspeed) && !Checked(dialog, R.id.mode_auto));
		Page(dialog, 2);
		assertTrue(Checked(dialog, R.id.EN) && !Checked(dialog, R.id.LOCAL));
		assertTrue(Checked(dialog, R.id.FILE));
	}

	@Test
	public void callingStopAndVolumeShortcutShowCheckedBeforeTheyAreSaved() throws Exception
	{
		m_activity = TestApp.Launch();
		View dialog = Open();
		assertTrue(Checked(dialog, R.id.calling_stop_toggle) && Checked(dialog, R.id.volume_shortcut_toggle));
	}

	View Open() throws Exception
	{
		Click(m_activity.findViewById(R.id.actionbar_setting));
		return ((DialogFragment)m_activity.getSupportFragmentManager().findFragmentByTag("setting_dialog")).getView();
	}

	static void Page(View dialog, int page) throws Exception
	{
		// The tabs view's first child holds one view per tab; clicking the child at the page index
		// switches pages.
		Click(((ViewGroup)((ViewGroup)dialog.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(page));
	}

	static boolean Checked(View dialog, int id)
	{
		return ((CompoundButton)dialog.findViewById(id)).isChecked();
	}

	static void Click(View view) throws Exception
	{
		view.performClick();
		// Idle after each click lets the dialog's posted work finish.
		TestApp.Idle();
	}
}
