package com.calvanor.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): runs the talk-server stand-in on 127.0.0.1, then opens DummyActivity as
 * Android's launcher would, prints the texts on screen and saves target/screen.png. It asserts
 * nothing, and the test command does not run it (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		System.out.println("talk server: " + talk.TalkServer.Start());
		DummyActivity activity = Robolectric.buildActivity(DummyActivity.class).setup().get();
		// Twenty rounds of a 100 ms sleep followed by draining the main looper give worker threads
		// time to post results, and then run what they posted.
		for (int i = 0; i < 20; ++i)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("screen:");
		Print(root);
		// A tag with no fragment, or a fragment without a view, is skipped. A dialog missing from
		// the output does not stop the run.
		for (String tag : new String[] { "loading_dialog", "root_alert_dialog", "welcome_dialog", "update_dialog" })
		{
			Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null && f.getView() != null)
			{
				System.out.println("dialog " + tag + ":");
				Print(f.getView());
			}
		}

		// The bitmap takes the decor view's laid-out size. createBitmap refuses a width or height
		// of zero, so this needs the layout that setup and idling produce.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream does not create folders, so the target directory must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screen.png");
		talk.TalkServer.Stop();
	}

	/**
	 * An invisible view ends the walk for its whole subtree. A TextView with non-empty text prints
	 * that text; any other view prints its content description in brackets, if it has one; then
	 * each child is visited in order.
	 */
	static void Print(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("  " + ((TextView)view).getText());
		else if (view.getContentDescription() != null)
			System.out.println("  [" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i)
				Print(((ViewGroup)view).getChildAt(i));
	}
}
