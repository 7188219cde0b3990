package gardatec.util.control;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A FrameLayout that places children at fixed offsets, for script windows.
 */
public class jniabsolutelayout extends FrameLayout {
	public jniabsolutelayout(Context context) {
		super(context);
	}
	
	/**
	 * A touch that reaches the layout hides the soft keyboard. The touch is not consumed.
	 */
	public void EnableDismissKeypad() {
		setOnTouchListener(new jnidismisskeypad());
	}
}
