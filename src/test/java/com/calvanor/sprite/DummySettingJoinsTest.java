/*
 * Robolectric tests cover settings whose effect reaches beyond the dialog: sending a bug report to
 * the test server, switching root mode, and recording a frequent-registration reply. They reuse
 * DummyServiceTest's static helpers for launching, installing, opening the sprite and opening the
 * settings dialog on a page, and share its teardown of leftover window services and Device state.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import device.Device;
import gardatec.util.jniutil;
import talk.TalkServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import wei.mark.standout.ui.Window;

@RunWith(RobolectricTestRunner.class)
public class DummySettingJoinsTest
{
	@After
	public void TearDown() throws Exception
	{
		// TearDown is an instance method, so a throwaway DummyServiceTest is created just to run
		// the same cleanup.
		new DummyServiceTest().TearDown();
	}

	static String Text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void bugReportWithDescriptionIsSentAndAnEmptyOneIsRefused() throws Exception
	{
		DummyActivity activity = TestApp.Launch();
		View page = DummyServiceTest.Settings(activity, 2);
		// Reports are compared with this baseline, so reports received earlier in the process
		// don't matter.
		int reports = TalkServer.Reports().size();

		// With an empty description, clicking submit must toast the empty-description message and
		// send nothing.
		page.findViewById(R.id.submit_bug_report_toggle).performClick();
		TestApp.Idle();
		assertEquals(jniutil.GetString(R.string.report_desc_is_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(reports, TalkServer.Reports().size());

		((EditText) page.findViewById(R.id.report_desc)).setText("The sprite does not dock");
		page.findViewById(R.id.submit_bug_report_toggle).performClick();
		assertTrue(TestApp.WaitFor(() -> TalkServer.Reports().size() > reports));
		// The new report sits at index reports, the first one after the baseline. Its text starts
		// with "report: report=", then the description and a newline.
		assertTrue(TalkServer.Reports().get(reports).startsWith("report: report=The sprite does not dock\n"));
		assertEquals(jniutil.GetString(R.string.submit_succeeded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void choosingAnotherRootModeQuitsThePackageHidesTheSpriteAndAsksForRootAgain() throws Exception
	{
		DummyActivity activity = TestApp.Launch();
		String name = DummyServiceTest.Install();
		Window sprite = DummyServiceTest.OpenSprite(activity, name);
		sprite.findViewById(R.id.toolbar_start).performClick();
		assertTrue(TestApp.WaitFor(() -> DummyServiceTest.Running(name)));
		View page = DummyServiceTest.Settings(activity, 0);
		// Root shows as already open because OpenSprite waited for CheckRuntime.
		assertEquals(jniutil.GetString(R.string.already_open), Text(page, R.id.root_permission));

		// Choosing su must store "su", stop the package, hide the sprite, and drop both root and
		// the runtime, all within one idle.
		page.findViewById(R.id.root_mode_su).performClick();
		TestApp.Idle();
		assertEquals("su", DummyTalk.GetSpriteAppConfigValue("setting:root_mode", "", 0));
		assertFalse(DummyServiceTest.Running(name));
		assertNull(sprite.getParent());
		assertFalse(DummyTalk.IsRootObtained() || Device.IsRuntimeStarted());
		assertEquals(jniutil.GetString(R.string.not_open), Text(page, R.id.root_permission));
		// After root is lost, the open button is shown again, and clicking it must bring the
		// runtime back.
		View open = page.findViewById(R.id.root_permission_toggle);
		assertEquals(View.VISIBLE, open.getVisibility());
		assertEquals(jniutil.GetString(R.string.open), Text(page, R.id.root_permission_toggle));

		open.performClick();
		assertTrue(TestApp.WaitFor(() -> DummyTalk.CheckRuntime()));
		assertEquals(jniutil.GetString(R.string.already_open), Text(page, R.id.root_permission));
	}

	@Test
	public void aFrequentRegistrationReplyIsRecorded() throws Exception
	{
		DummyActivity activity = TestApp.Launch();
		// Three registrations go through DummyTalk first, with null listeners since their replies
		// are not read; the fourth, made through the dialog, then gets the frequent-registration
		// reply.
		for (int i = 0; i < 3; ++i)
		{
			DummyTalk.Register("early" + i, "pass", "early" + i + "@example.org", "", "", null);
		}
		activity.findViewById(R.id.actionbar_user).performClick();
		TestApp.Idle();
		activity.getSupportFragmentManager().findFragmentByTag("user_login_dialog").getView().findViewById(R.id.register).performClick();
		TestApp.Idle();
		// The login dialog opens the register dialog under its own tag.
		View register = activity.getSupportFragmentManager().findFragmentByTag("user_login_dialog").getView();
		((EditText) register.findViewById(R.id.name)).setText("fourth");
		((EditText) register.findViewById(R.id.password)).setText("pass");
		((EditText) register.findViewById(R.id.confirm_password)).setText("pass");
		((EditText) register.findViewById(R.id.email)).setText("fourth@example.org");
		register.findViewById(R.id.register).performClick();

		// The reply is recorded by setting the stat value "tip:get_flag01" to jniutil.GetDay() and
		// showing the frequent-registration toast.
		assertTrue(TestApp.WaitFor(() -> DummyTalk.GetSpriteStatConfigValue("tip:get_flag01", 0, 0) == jniutil.GetDay()));
		assertEquals(jniutil.GetString(R.string.frequent_registation), ShadowToast.getTextOfLatestToast());
	}
}
