/*
 * Stand-in for the phone's su and the privileged script runtime, which are not part of the app.
 * The phone is rooted unless SetRooted(false) sets it up without root; the runtime starts once
 * root is granted; it accepts one run at a time and holds it until quit, and records input. It
 * runs no script. Its screen is a plain fill of the display size. The runtime's reports (a
 * volume key, a script that ends by itself, paid time that ran out) go to the Listener. It
 * receives the events of script-defined windows (jnivinativedispatcher.DispatchEvent, through the
 * native library's stand-in) and keeps them as a script would read them.
 */
package device;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class Device
{
	/**
	 * Reports of the runtime. They come on the thread that caused them.
	 */
	public interface Listener
	{
		void OnRun(String name);
		void OnQuit(String name);
		void OnExpired(String name);
		void OnVolume(String key);
	}

	private static boolean g_rooted = true;
	private static boolean g_root = false;
	private static boolean g_runtime = false;
	private static String g_running = null;
	private static boolean g_recording = false;
	private static Listener g_listener = null;
	private static final List<String> g_events = new ArrayList<String>();

	/**
	 * A phone without root refuses every root request and drops the root it had.
	 */
	public static synchronized void SetRooted(boolean rooted)
	{
		g_rooted = rooted;
		if (!rooted)
		{
			Reset();
		}
	}

	public static synchronized void SetListener(Listener listener)
	{
		g_listener = listener;
	}

	/**
	 * Asks su for root in the given mode ("auto", "su" or "adbd"); every mode succeeds on a
	 * rooted phone.
	 */
	public static synchronized boolean ObtainRoot(String mode)
	{
		g_root = g_rooted;
		return g_root;
	}

	/**
	 * The runtime needs root.
	 */
	public static synchronized boolean StartRuntime()
	{
		g_runtime = g_root;
		return g_runtime;
	}

	public static synchronized boolean IsRootObtained()
	{
		return g_root;
	}

	public static synchronized boolean IsRuntimeStarted()
	{
		return g_runtime;
	}

	/**
	 * Stops the runtime, with its run or recording, and gives up root.
	 */
	public static synchronized void Reset()
	{
		g_running = null;
		g_recording = false;
		g_runtime = false;
		g_root = false;
	}

	/**
	 * Accepted only while the runtime is up and idle; the run holds until Quit, Finish or Expire.
	 */
	public static boolean Run(String name)
	{
		Listener listener;
		synchronized (Device.class)
		{
			if (!g_runtime || g_running != null || g_recording)
			{
				return false;
			}
			g_running = name;
			listener = g_listener;
		}
		if (listener != null)
		{
			listener.OnRun(name);
		}
		return true;
	}

	/**
	 * Quit asked by the app: the run ends without a report.
	 */
	public static synchronized void Quit(String name)
	{
		if (g_running != null && g_running.equals(name))
		{
			g_running = null;
		}
	}

	/**
	 * The name of the package that runs, or null.
	 */
	public static synchronized String GetRunning()
	{
		return g_running;
	}

	public static synchronized boolean StartRecord()
	{
		if (!g_runtime || g_running != null || g_recording)
		{
			return false;
		}
		g_recording = true;
		return true;
	}

	public static synchronized boolean StopRecord()
	{
		boolean recording = g_recording;
		g_recording = false;
		return recording;
	}

	public static synchronized boolean IsRecording()
	{
		return g_recording;
	}

	/**
	 * The running script ends by itself.
	 */
	public static void Finish()
	{
		End(false);
	}

	/**
	 * The paid time of the running script ran out: the runtime stops it.
	 */
	public static void Expire()
	{
		End(true);
	}

	private static void End(boolean expired)
	{
		String name;
		Listener listener;
		synchronized (Device.class)
		{
			name = g_running;
			g_running = null;
			listener = g_listener;
		}
		if (name == null || listener == null)
		{
			return;
		}
		if (expired)
		{
			listener.OnExpired(name);
		}
		listener.OnQuit(name);
	}

	/**
	 * A volume key seen by the runtime, e.g. "+_up" or "-_up"; ignored while it is not started.
	 */
	public static void PressVolume(String key)
	{
		Listener listener;
		synchronized (Device.class)
		{
			if (!g_runtime)
			{
				return;
			}
			listener = g_listener;
		}
		if (listener != null)
		{
			listener.OnVolume(key);
		}
	}

	/**
	 * The current screen as a new bitmap, or null while the runtime is not started.
	 */
	public static Bitmap Screen()
	{
		if (!IsRuntimeStarted())
		{
			return null;
		}
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.RGB_565);
		bitmap.eraseColor(Color.DKGRAY);
		return bitmap;
	}

	/**
	 * E.g. "720x1280 RGB_565", or "" when there is no screen.
	 */
	public static String ScreenDesc()
	{
		if (!IsRuntimeStarted())
		{
			return "";
		}
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels + " " + Bitmap.Config.RGB_565.name();
	}

	/**
	 * A control event of a script-defined window, as "name id type value".
	 */
	public static synchronized void OnEvent(String name, String id, String type, String value)
	{
		g_events.add(name + " " + id + " " + type + " " + value);
	}

	public static synchronized List<String> Events()
	{
		return new ArrayList<String>(g_events);
	}
}
