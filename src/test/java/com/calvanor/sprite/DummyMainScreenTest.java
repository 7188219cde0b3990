/*
 * Robolectric tests of the main screen: tabs that switch pages by tap and by swipe, a tab strip
 * whose underline follows the page, a welcome dialog shown once per version code, and home tab ads
 * that load and advance on a timer. Settle advances time and the pager's scroller so that a page
 * change completes. Bar finds where the strip draws its underline by intercepting the drawing
 * calls. DummyDialogsTest uses Settle as well.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import gardatec.util.jniutil;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DummyMainScreenTest
{
	/**
	 * Lets a pager's scroll run its course, as the frames of a drawn screen would.
	 */
	static void Settle(ViewPager pager)
	{
		// One second of looper time passes before the scroller is advanced by computeScroll.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		pager.computeScroll();
		pager.computeScroll();
	}

	/**
	 * The left edge of the bar that the strip draws under its current tab.
	 */
	static float Bar(View strip)
	{
		// Draws the strip into a canvas that records the left edge of each white rectangle, so the
		// last white rectangle drawn wins. If none is drawn, the result stays -1.
		final int white = jniutil.GetColor(R.color.white);
		final float[] left = { -1 };
		strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawRect(float l, float t, float r, float b, Paint paint)
			{
				if (paint.getColor() == white)
					left[0] = l;
			}
		});
		return left[0];
	}

	@Test
	public void tabsSwitchPagesByTapAndBySwipeAndTheStripFollows() throws Exception
	{
		DummyActivity activity = TestApp.Launch();
		View strip = activity.findViewById(R.id.tabs);
		ViewGroup tabs = (ViewGroup)((ViewGroup)strip).getChildAt(0);
		ViewPager pager = (ViewPager)activity.findViewById(R.id.pager);

		tabs.getChildAt(2).performClick();
		Settle(pager);
		assertEquals(2, pager.getCurrentItem());
		// The underline must begin within half a pixel of the current tab's left edge.
		assertEquals(tabs.getChildAt(2).getLeft(), Bar(strip), 0.5f);

		// A drag of most of a page to the right turns back one page.
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2;
		// The drag moves x from 50 to 300 in ten steps of 25 px over about 110 ms. A rightward
		// drag turns the pager from page 2 back to page 1.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50 + i * 25, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 300, y, 0));
		Settle(pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(tabs.getChildAt(1).getLeft(), Bar(strip), 0.5f);
	}

	@Test
	public void theWelcomeDialogShowsOncePerVersionCode() throws Exception
	{
		FragmentManager fragments = TestApp.Launch().getSupportFragmentManager();
		assertTrue(TestApp.WaitFor(() -> fragments.findFragmentByTag("welcome_dialog") != null));
		// Showing the welcome dialog stores "yes" under "tip:guide_" followed by the version code,
		// and that stored value is what prevents a second showing.
		assertEquals("yes", DummyTalk.GetSpriteStatConfigValue("tip:guide_" + jniutil.GetVersionCode(), "no", 0));
		Fragment welcome = fragments.findFragmentByTag("welcome_dialog");
		welcome.getView().findViewById(R.id.start).performClick();
		TestApp.Idle();
		assertFalse(welcome.isAdded());

		FragmentManager again = TestApp.Launch().getSupportFragmentManager();
		// The second launch waits until the loading dialog is gone before checking that no welcome
		// dialog appeared.
		assertTrue(TestApp.WaitFor(() -> again.findFragmentByTag("loading_dialog") == null));
		TestApp.Idle();
		assertNull(again.findFragmentByTag("welcome_dialog"));
	}

	@Test
	public void theHomeTabShowsTheServersAdsAndAdvances() throws Exception
	{
		DummyActivity activity = TestApp.Launch();
		ViewPager ads = (ViewPager)activity.findViewById(R.id.indicator).findViewById(R.id.view_pager);
		assertTrue(TestApp.WaitFor(() -> ads.getAdapter() != null));
		assertEquals(3, ads.getAdapter().getCount());
		DummyHome home = (DummyHome)activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		ImageView first = (ImageView)ads.getChildAt(0);
		// The first ad's image must be the very bitmap of ad 0's preview, not merely an equal one.
		assertTrue(TestApp.WaitFor(() -> home.m_adSource.Get(0).GetPreview() != null
			&& ((BitmapDrawable)first.getDrawable()).getBitmap() == home.m_adSource.Get(0).GetPreview()));

		// Five seconds move the ads to the second page. Ten more seconds bring them back to the
		// first of the three.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(1, ads.getCurrentItem());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(0, ads.getCurrentItem());
	}
}
