/*
 * Forwards every message this Handler receives to the DummyAutoImageIndicator given at
 * construction, and drops the message when that reference is null.
 */
package com.calvanor.sprite.control;

import android.os.Handler;
import android.os.Message;

// 自动回播处理
class BroadcastHandler extends Handler {

	private DummyAutoImageIndicator autoImageIndicatorView   = null;
	
	public BroadcastHandler(DummyAutoImageIndicator view){
		
		autoImageIndicatorView = view;
	}

	// 自动回播处理 (safe thread)
	@Override
	public void handleMessage(Message msg) {
		
		super.handleMessage(msg);
		
		if (autoImageIndicatorView != null) {
			
			autoImageIndicatorView.handleMessage(msg);
		}
	}
};
