/*
 * Calls refreshIndicateView on the given DummyImageIndicator for each message, ignoring its
 * contents; the refresh runs on the looper thread this handler was created on.
 */
package com.calvanor.sprite.control;

import android.os.Handler;
import android.os.Message;

// 左右切换リフレッシュ
class ScrollIndicateHandler extends Handler {

	private DummyImageIndicator scrollIndicateView = null;

	public ScrollIndicateHandler(DummyImageIndicator view){

		scrollIndicateView = view;
	}

	// 左右切换リフレッシュ (safe thread)
	@Override
	public void handleMessage(Message msg) {

		super.handleMessage(msg);

		if (scrollIndicateView != null) {

			scrollIndicateView.refreshIndicateView();
		}
	}
};
