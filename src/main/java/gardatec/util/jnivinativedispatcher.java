package gardatec.util;

/**
 * Hands the events of a script-defined window's controls to the script runtime, which lives in
 * the native library: the window's name, the control's id, the event type and its value.
 */
public class jnivinativedispatcher {
	public static native void DispatchEvent(String name, String id, String type, String value);
}
