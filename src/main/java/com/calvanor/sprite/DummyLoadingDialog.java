/*
 * Full-screen loading dialog that shows a logo chosen by language and a loading message with
 * animated trailing dots. onCreateView starts a chain of DummyLoadingTicker runs on m_handler, and
 * each run advances m_handlerTick. onDestroyView removes the handler's pending callbacks, so the
 * chain stops when the view goes away.
 */
package com.calvanor.sprite;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import gardatec.util.jniutil;

public class DummyLoadingDialog extends DummyDialog {
	
	public static DummyLoadingDialog getInstance() {
		DummyLoadingDialog dialog = new DummyLoadingDialog();
		return dialog;
	}

	View m_view;
	Handler m_handler = new Handler();
	/**
	 * Dot counter shared with DummyLoadingTicker; its value cycles through 1, 2 and then back to
	 * 0.
	 */
	int m_handlerTick = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The window setup below only runs when a dialog is attached.
		if (getDialog() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}

		View view = inflater.inflate(R.layout.loading_dialog, container, false);
		m_view = view;
		
		ImageView image = (ImageView) view.findViewById(R.id.image);
		image.setTag(this);
		
		if(DummyAppUtil.IsChinese() == false) {
			image.setImageResource(R.drawable.applogo_en);
		}
		else {
			image.setImageResource(R.drawable.applogo_zh);
		}
		
		TextView tview = (TextView) view.findViewById(R.id.message);
	
		DummyLoadingTicker tick = new DummyLoadingTicker(this,tview);
		// The first text update comes 1.5 s after creation, and until then the message shows
		// whatever the layout holds.
		m_handler.postDelayed(tick, 1500);

		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Passing null removes every pending ticker. Without this, each ticker would keep
		// re-posting itself and writing into the TextView of a destroyed view.
		m_handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}
	
	@Override
	public WindowManager.LayoutParams onLayout() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		
		params.x = 0;
		params.y = 0;
		params.width = jniutil.GetDisplayWidth();
		// The dialog covers the full display width and all of the display height except the status
		// bar.
		params.height = jniutil.GetDisplayHeight() - jniutil.getStatusBarHeight();
		return params;
	}
	
}
