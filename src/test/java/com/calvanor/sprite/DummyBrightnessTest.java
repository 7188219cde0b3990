/*
 * Starts the brightness activity with a brightness extra of 0.3 and checks that the window takes
 * that value. It also checks that the activity finishes roughly one second later.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DummyBrightnessTest
{
	@Test
	public void setsTheWindowBrightnessFromItsExtraAndFinishesASecondLater()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DummyBrightness.class).putExtra("brightness value", 0.3f);
		DummyBrightness activity = Robolectric.buildActivity(DummyBrightness.class, intent).setup().get();
		// The delta is 0, so the window's brightness must be exactly the float that was passed in.
		assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0);

		// After 900 ms the activity is not yet finishing. After 200 ms more, 1100 ms in total, it
		// is, so the delay lies between the two.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertTrue(activity.isFinishing());
	}
}
