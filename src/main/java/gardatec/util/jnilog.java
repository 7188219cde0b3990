/*
 * Logging helpers that prefix each line with the caller's file, class, method and line number,
 * taken from the current stack, and pass it with a level name to the native Log method. D alone
 * skips native code and writes to Android's log under the "gardatec" tag.
 */
package gardatec.util;

import android.util.Log;

public class jnilog {
	
	// stack depth of the caller as seen from TraceCaller
	public static int m_traceCallerLevel = 5;
	
	/**
	 * Returns "" when the stack has no frame at index deepin.
	 */
	public static String Trace(int deepin) {
		StackTraceElement[] traces = Thread.currentThread().getStackTrace();
		int level = 0;
		String line = "";
		for (StackTraceElement trace : traces) {
			if (level == deepin) {
				line = "[" + trace.getFileName()+ "] [" + trace.getClassName() + " " + trace.getMethodName() + ":" + trace.getLineNumber() + "] ";
				break;			
			}
			++level;
		}	
		
		return line;
	}
	
	public static String TraceCaller() {
		return Trace(m_traceCallerLevel);
	}
	
	public static void SetTraceCallerLevel(int level) {
		jnilog.m_traceCallerLevel = level;
	}
	
	public static int GetTraceCallerLevel() {
		return jnilog.m_traceCallerLevel;
	}
	
	/**
	 * Each public helper reaches Trace through TraceCaller, so the frame count is the same for all
	 * of them and one level names the right caller for each.
	 */
	public static void Current() {
		Log(TraceCaller() + " >> ", "debug");
	}
	
	public static void From() {
		// Trace(5) is called here without TraceCaller in between, so with the default level it
		// lands one frame further out, on the caller's caller.
		Log(TraceCaller() + " TRACEBACK FROM >> " + Trace(5), "debug");
	}
	
	public static void Debug(String line) {
		Log(TraceCaller() + line, "debug");
	}
	
	public static void Message(String line) {
		Log(TraceCaller() + line, "message");
	}
	
	public static void Warning(String line) {
		Log(TraceCaller() + line, "warning");
	}
	
	public static void Error(String line) {
		Log(TraceCaller() + line, "error");
	}
	
	public static void D(String line) {
		Log.i(jnibugreport.TAG, line);
	}
	
	public static native void Log(String line, String title);
}
