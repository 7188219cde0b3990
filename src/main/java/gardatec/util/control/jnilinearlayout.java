package gardatec.util.control;

import android.content.Context;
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
		setOnTouchListener(new jnidismisskeypad());
	}
}
