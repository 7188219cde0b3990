package com.calvanor.sprite.control;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A page of the main screen's pager. The app's pages extend it; on its own it is a blank page, the
 * fallback for a tab title that names no page.
 */
public class DummyPager extends Fragment
{
	private static final String ARG_POSITION = "position";

	public static DummyPager newInstance(int position)
	{
		DummyPager pager = new DummyPager();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		pager.setArguments(args);
		return pager;
	}
}
