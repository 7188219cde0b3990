package gardatec.util.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of script windows and of the dialog layouts.
 */
public class jniedittext extends EditText {
	public jniedittext(Context context) {
		super(context);
	}
	
	public jniedittext(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
