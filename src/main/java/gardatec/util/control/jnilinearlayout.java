package gardatec.util.control;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

/**
 * A LinearLayout, for script windows.
 */
public class jnilinearlayout extends LinearLayout {
	public jnilinearlayout(Context context) {
		super(context);
	}
	
	/**
	 * A touch that reaches the layout hides the soft keyboard. The touch is not consumed.
	 */
	public void EnableDismissKeypad() {
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						imm.hideSoftInputFromWindow(getWindowToken(), 0);
				}
				return false;
			}
		});
	}
}
