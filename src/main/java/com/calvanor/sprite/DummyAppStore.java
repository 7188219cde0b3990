/*
 * Builds a pager page that shows the all-apps list from an online source through a
 * DummyAppListMenu. newInstance stores the page position in the fragment arguments, and onCreate
 * reads it back. onCreateView then inflates the store layout, registers the shared source as the
 * menu's single item and selects it.
 */
package com.calvanor.sprite;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calvanor.sprite.control.DummyPager;
import com.calvanor.sprite.source.DummyAppListOnlineSource;

import gardatec.util.jniutil;

public class DummyAppStore extends DummyPager {

	private int m_position;
	private static final String ARG_POSITION = "position";
	/**
	 * The source is static, so every DummyAppStore page shares one instance.
	 */
	private static DummyAppListOnlineSource m_appSource = new DummyAppListOnlineSource("all");
	
	public static DummyAppStore newInstance(int position) {
		DummyAppStore store = new DummyAppStore();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		store.setArguments(args);
		return store;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This depends on the arguments that newInstance sets, so a page built any other way has
		// no position to read here.
		m_position = getArguments().getInt(ARG_POSITION);
	}
	
	DummyAppListMenu m_appListMenu ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		FrameLayout rootLayout = new FrameLayout(getActivity());
		rootLayout.setLayoutParams(layoutParams);
		
		LinearLayout reticle = new LinearLayout(DummyAppContext.GetActivity());
		
		LayoutInflater inflat = (LayoutInflater)DummyAppContext.GetActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated into the LinearLayout, which is then placed inside the
		// FrameLayout that this method returns.
		View rootView = inflat.inflate(R.layout.activity_window_appstore, reticle);
		
		m_appListMenu = new DummyAppListMenu();
		m_appListMenu.CreateMenu(rootView, null, true);
		m_appListMenu.AddMenuItem(m_appSource, jniutil.GetString(R.string.app_all));
		// Index 0 is the one item added above, so the menu opens already showing it.
		m_appListMenu.SelectMenuItem(0);
		
		rootLayout.addView(reticle);
		return rootLayout;
	}
	
}
