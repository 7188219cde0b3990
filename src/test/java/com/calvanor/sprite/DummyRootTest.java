/*
 * Robolectric tests of the startup checks. An unrooted device gets a root alert whose retry
 * succeeds once the device is rooted. A newer server version shows the update dialog, but not for
 * the same version, and not a second time on the same day. Dialog and Retry both read m_activity,
 * which each test sets by launching.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import device.Device;
import talk.TalkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DummyRootTest
{
	DummyActivity m_activity;

	@Test
	public void withoutRootTheAlertShowsAndItsRetryWorksOnceThePhoneIsRooted() throws Exception
	{
		Device.SetRooted(false);
		m_activity = TestApp.Launch();
		assertTrue(TestApp.WaitFor(() -> Dialog("root_alert_dialog") != null));
		// While the root alert shows, no loading dialog does.
		assertNull(Dialog("loading_dialog"));

		Retry();
		// A retry while still unrooted shows a toast and brings the alert back, and root remains
		// unobtained.
		assertTrue(TestApp.WaitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(TestApp.WaitFor(() -> Dialog("root_alert_dialog") != null));
		assertFalse(DummyTalk.IsRootObtained());

		Device.SetRooted(true);
		Retry();
		// After rooting, the retry obtains root and starts the runtime, and the alert goes away.
		assertTrue(TestApp.WaitFor(() -> DummyTalk.IsRootObtained() && DummyTalk.IsRuntimeStarted()));
		TestApp.Idle();
		assertNull(Dialog("root_alert_dialog"));
	}

	@Test
	public void theUpdateDialogShowsANewerServerVersion() throws Exception
	{
		Device.SetRooted(true);
		TalkServer.Start();
		TalkServer.SetVersion("9.9.9");
		m_activity = TestApp.Launch();
		assertTrue(TestApp.WaitFor(() -> Dialog("update_dialog") != null));
		assertEquals("9.9.9", ((TextView)Dialog("update_dialog").getView().findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void noUpdateDialogForTheSameVersionAndOneCheckADay() throws Exception
	{
		Device.SetRooted(true);
		TalkServer.Start();
		TalkServer.SetVersion("1.0.0");
		m_activity = TestApp.Launch();
		TestApp.Idle();
		assertNull(Dialog("update_dialog"));

		// A newer version on a second launch still shows no dialog, because the update check
		// already ran once that day.
		TalkServer.SetVersion("9.9.9");
		m_activity = TestApp.Launch();
		TestApp.Idle();
		assertNull(Dialog("update_dialog"));
	}

	void Retry() throws Exception
	{
		Dialog("root_alert_dialog").getView().findViewById(R.id.confirm).performClick();
		TestApp.Idle();
	}

	DialogFragment Dialog(String tag)
	{
		return (DialogFragment)m_activity.getSupportFragmentManager().findFragmentByTag(tag);
	}
}
