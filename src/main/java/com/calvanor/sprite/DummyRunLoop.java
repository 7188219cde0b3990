/*
 * Holds two lazily created jnirunloop instances, named "ui" and "default". Each is started with
 * Run on the first SharedInstance call and returned as-is on every later call.
 */
package com.calvanor.sprite;

import gardatec.util.jnirunloop;

public class DummyRunLoop {

	public static class UIRunLoop {
		public static jnirunloop g_inst = null ;
		public static jnirunloop SharedInstance()
		{
			if(g_inst==null) {
				g_inst = new jnirunloop("ui");
				g_inst.Run();
			}

			return g_inst ;
		}
	}

	public static class AppWorkerRunLoop {
		public static jnirunloop g_inst = null ;
		public static jnirunloop SharedInstance()
		{
			if(g_inst==null) {
				g_inst = new jnirunloop("default");
				g_inst.Run();
			}
			
			return g_inst ;
		}
	}
}
