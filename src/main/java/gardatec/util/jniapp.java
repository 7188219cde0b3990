/*
 * Sets up process-wide app state: the context, the UI thread and a Handler on it, then the crash
 * and bug reporters and jniutil. Open must run first, on the thread meant to be the UI thread,
 * since the other calls read what it stores.
 */
package gardatec.util;

import android.content.Context;
import android.os.Handler;

public class jniapp {
	private static Context g_context = null;
	private static long g_uiTid = -1;
	private static Handler g_uiHandler = null;
	
	public static void Load() {
		
	}
	
	public static void Unload() {
	
	}
	
	public static boolean Open(Context context, Class<?> main) {
		g_context = context;
		
		// Handler() binds to the current thread's Looper, so Open throws on a thread without one.
		g_uiHandler = new Handler();
		g_uiTid = Thread.currentThread().getId();
		
		jnicrashreport.SharedInstance().Open();
		jnibugreport.SharedInstance().Open();
		return jniutil.Open(main);
	}
	
	public static void Close() {
		jnicrashreport.SharedInstance().Close();
		jnibugreport.SharedInstance().Close();
		jniutil.Close();
		g_context = null;
	}

	public static Context GetContext() {
		return g_context;
	}
	
	/**
	 * On the UI thread the task runs at once, inline; on any other thread it is queued.
	 */
	public static void RunOnUIThread(Runnable r) {
		if (jniapp.IsRunningOnUIThread()) {
			r.run();
		} else {
			synchronized (g_uiHandler) {
				g_uiHandler.post(r);
			}
		}
	}
	
	/**
	 * Always queues, even on the UI thread; delay is in milliseconds.
	 */
	public static void RunOnUIThread(Runnable r, int delay) {
		synchronized (g_uiHandler) {
			g_uiHandler.postDelayed(r, delay);
		}
	}
	
	public static boolean IsRunningOnUIThread() {
		// Before Open the id is -1, so this returns false.
		return Thread.currentThread().getId() == g_uiTid;
	}
}
