/*
 * Activity that applies a screen brightness, passed in its starting intent, to its own window and
 * then closes itself after one second.
 */
package com.calvanor.sprite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

public class DummyBrightness extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DELAYED_MESSAGE) {
					finish();
				}
				super.handleMessage(msg);
			}
		};

		Intent intent = getIntent();
		// If the extra is missing, the value is 0.0f, and that value is still written to the
		// window.
		float brightness = intent.getFloatExtra("brightness value", 0.0f);

		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.screenBrightness = brightness;
		getWindow().setAttributes(attributes);

		// The handler has to exist before this point; once 1000 ms pass, its DELAYED_MESSAGE case
		// calls finish.
		Message msg = handler.obtainMessage(DELAYED_MESSAGE);
		handler.sendMessageDelayed(msg, 1000);
	}

	private Handler handler;
	private static final int DELAYED_MESSAGE = 1;
}
