/*
 * Base listener whose callbacks only log; the static helpers cast a plain Object to it and
 * forward, throwing ClassCastException for anything else.
 */
package gardatec.util;

public class jnilistener {
	public void OnMessage(String message) {
		jnilog.Current();
	}
	
	public void OnObject(Object o) {
		jnilog.Current();
	}
	
	public static void OnMessage(Object listener, String message) {
		((jnilistener)listener).OnMessage(message);
	}
	
	public static void OnObject(Object listener, Object o) {
		((jnilistener)listener).OnObject(o);
	}
}
