/*
 * Replaces the default handler for uncaught exceptions, so a crash is recorded and sent before the
 * process ends. Open saves the previous handler and installs this one; on a crash, Post builds the
 * text with Collect and starts a thread that shows a toast and passes the text to jniutil.Report
 * under "crash". The handler then waits three seconds and kills the process.
 */
package gardatec.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

public class jnicrashreport implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "gardatec";
	private static jnicrashreport g_inst = null;	
	
	private Thread.UncaughtExceptionHandler m_defaultHandler = null;
	/**
	 * Set by the first crash, so later crashes collect and send nothing more.
	 */
	boolean m_crashStatus = false;
	String m_crashMessage;
	
	public static jnicrashreport SharedInstance() {
		if (g_inst == null) {
			g_inst = new jnicrashreport();
		}
		return g_inst;
	}
	
	public void Open() {
		// Keeps the previous handler, used only when Post declines a null throwable.
		m_defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	public void Close() {
		
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Post returns false only for a null throwable; any real throwable, or a null one with no
		// saved handler, takes the kill path.
		if (!Post(ex) && m_defaultHandler != null) {
			m_defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// The 3000 ms sleep lets the report thread run before the process is killed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e(TAG, "Uncaught Exception:", e);
			}
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}
	
	private boolean Post(final Throwable ex) {		
		if (ex == null) {
			return false;
		}
		
		if (!m_crashStatus) {
			m_crashStatus = true;
			m_crashMessage = Collect(ex);
			Log.d(TAG, "Crash message : " + m_crashMessage);
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();

					Toast.makeText(jniapp.GetContext(), "Sorry,Program quitted unexpected exception.", Toast.LENGTH_LONG).show();
					jniutil.Report("crash", m_crashMessage);
					
					// Looper.loop processes the queue so the toast can be shown; the lines after
					// it run only once the loop returns.
					Looper.loop();
					interrupt();
					
					jniutil.Exit();
				}
			}.start();
			
		}
		return true;
	}
	
	/**
	 * Output is the version lines, then one name=value line per Build field, then the stack
	 * traces.
	 */
	public String Collect(Throwable ex) {
		final StringBuffer beans = new StringBuffer();
		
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

		// device info
        Field[] fields = Build.class.getDeclaredFields();
        // Reads every declared field of Build by reflection; field.get(null) reads static fields,
        // and any field that throws, such as an instance field or one holding null, is logged and
        // skipped.
        for (Field field : fields)
        {
            try
            {
                field.setAccessible(true);
                beans.append(field.getName() + "=" + field.get(null).toString() + "\n");
            }
            catch (Exception e)
            {
                Log.e(TAG, "an error occured when collect crash info", e);
            }
        }

        // crash log
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // back trace, including every cause
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null)
        {
        	cause.printStackTrace(printWriter);
        	cause = cause.getCause();
        }
        printWriter.close();
        beans.append(writer.toString());
        return beans.toString();
	}
}
