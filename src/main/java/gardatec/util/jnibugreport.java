/*
 * Builds a plain-text report of key=value lines from a caller's message and device details, and
 * sends it from a worker thread. Post stores the message in the shared instance, then the thread
 * shows a success toast and hands Collect's text to jniutil.Report under the name "report".
 * Collect reads the context through jniapp, so jniapp.Open must have run.
 */
package gardatec.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.calvanor.sprite.R;

public class jnibugreport {
	public static final String TAG = "gardatec";
	
	private static jnibugreport g_inst = null;	
	
	/**
	 * Empty by default, so Collect leaves out the report line until SetReport gives text; a null
	 * here makes Collect throw NullPointerException.
	 */
	private String m_report = "";

	public static jnibugreport SharedInstance() {
		if (g_inst == null) {
			g_inst = new jnibugreport();
		}
		return g_inst;
	}
	
	/**
	 * Uses g_inst directly, so SharedInstance must have been called first, as jniapp.Open does.
	 * When wait is true, the caller blocks until the thread has ended.
	 */
	public static void Post(String report, boolean wait) {
		g_inst.SetReport(report);
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Gives the worker thread a message queue, which toast code needs on the thread
				// that creates the toast.
				Looper.prepare();
				
				jniutil.Toast(jniutil.GetString(R.string.submit_succeeded));
				
				jniutil.Report("report", g_inst.Collect());
				
				// The report is sent, so the loop ends at once: the thread ends and a waiting caller
				// wakes.
				Looper.myLooper().quit();
				Looper.loop();
				interrupt();
			}
		};
		
		thread.start();
		if (wait) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void Open() {
		
	}
	
	public void Close() {
		
	}
	
	public void SetReport(String s) {
		m_report = s;
	}
	
	/**
	 * Lines come in a fixed order: report, versionName, versionCode, android, modelName,
	 * displayWidth, displayHeight, dpi; a missing versionName is written as null.
	 */
	public String Collect() {
		final StringBuffer beans = new StringBuffer();
		
		if (!m_report.equals("")) {
			beans.append("report=" + m_report + "\n");
		}
		
		try {
			PackageInfo pi = jniapp.GetContext().getPackageManager().getPackageInfo(jniapp.GetContext().getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null" : pi.versionName;
				String versionCode = pi.versionCode + "";
				beans.append("versionName=" + versionName + "\n");
				beans.append("versionCode=" + versionCode + "\n");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "an error occured when collect package info", e);
		}

		beans.append("android=" + jniutil.GetAndroidVersion() + "\n");
		beans.append("modelName=" + jniutil.GetModelName() + "\n");
		beans.append("displayWidth=" + jniutil.GetDisplayWidth() + "\n");
		beans.append("displayHeight=" + jniutil.GetDisplayHeight() + "\n");
		beans.append("dpi=" + jniutil.GetDisplayDensityDpi() + "\n");
		
		return beans.toString();
	}	
}
