/*
 * Launches the main activity under Robolectric and checks its three action bar buttons and its
 * three tab titles in order. It then checks that the loading dialog fragment is gone once the talk
 * layer reports root obtained and the runtime started.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.calvanor.sprite.control.DummyPagerSliding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DummyActivityTest
{
	@Test
	public void startsWithActionBarAndTabsAndClosesTheLoadingDialogOnceRootIsObtained() throws Exception
	{
		DummyActivity activity = TestApp.Launch();

		assertNotNull(activity.findViewById(R.id.actionbar_user));
		assertNotNull(activity.findViewById(R.id.actionbar_floating_window));
		assertNotNull(activity.findViewById(R.id.actionbar_setting));
		// The tab views sit in the pager strip's first child, one per tab.
		ViewGroup strip = (ViewGroup)((DummyPagerSliding)activity.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals(3, strip.getChildCount());
		assertEquals("Home", ((TextView)strip.getChildAt(0)).getText().toString());
		assertEquals("App store", ((TextView)strip.getChildAt(1)).getText().toString());
		assertEquals("My apps", ((TextView)strip.getChildAt(2)).getText().toString());

		// Both flags must be true before the dialog is looked up; the assert fails the test if the
		// wait never sees them.
		assertTrue(TestApp.WaitFor(() -> DummyTalk.IsRootObtained() && DummyTalk.IsRuntimeStarted()));
		TestApp.Idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("loading_dialog"));
	}
}
