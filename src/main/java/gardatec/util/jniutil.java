package gardatec.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import com.calvanor.sprite.DummyTalk;

/**
 * Static helpers over the application context that jniapp.Open sets. None of them throws on bad
 * input: a failure gives an empty or default result.
 */
public class jniutil {
	// the class handed to jniapp.Open (the brightness activity)
	private static Class<?> g_main = null;
	private static boolean g_toastEnabled = true;
	
	public static boolean Open(Class<?> main) {
		g_main = main;
		return true;
	}
	
	public static void Close() {
		g_main = null;
	}
	
	/**
	 * Ends the process.
	 */
	public static void Exit() {
		Process.killProcess(Process.myPid());
	}
	
	/**
	 * The resource text unchanged, or "" for an unknown id.
	 */
	public static String GetString(int id) {
		try {
			return jniapp.GetContext().getResources().getString(id);
		} catch (Exception e) {
			jnilog.D("GetString failed: " + e);
			return "";
		}
	}
	
	public static int GetColor(int id) {
		try {
			return jniapp.GetContext().getResources().getColor(id);
		} catch (Exception e) {
			jnilog.D("GetColor failed: " + e);
			return 0;
		}
	}
	
	private static DisplayMetrics GetDisplayMetrics() {
		return jniapp.GetContext().getResources().getDisplayMetrics();
	}
	
	/**
	 * The size the app can use, status bar included.
	 */
	public static int GetDisplayWidth() {
		return GetDisplayMetrics().widthPixels;
	}
	
	public static int GetDisplayHeight() {
		return GetDisplayMetrics().heightPixels;
	}
	
	public static int GetDisplayDensityDpi() {
		return GetDisplayMetrics().densityDpi;
	}
	
	/**
	 * The physical size of the display, or null where the platform (before API 17) cannot tell.
	 */
	private static Point GetDisplayRealSize() {
		if (Build.VERSION.SDK_INT < 17)
			return null;
		try {
			WindowManager wm = (WindowManager)jniapp.GetContext().getSystemService(Context.WINDOW_SERVICE);
			Point size = new Point();
			wm.getDefaultDisplay().getRealSize(size);
			return size;
		} catch (Exception e) {
			jnilog.D("GetDisplayRealSize failed: " + e);
			return null;
		}
	}
	
	/**
	 * The physical width, -1 when unknown.
	 */
	public static int GetDisplayWidthEx() {
		Point size = GetDisplayRealSize();
		return (size == null) ? -1 : size.x;
	}
	
	public static int GetDisplayHeightEx() {
		Point size = GetDisplayRealSize();
		return (size == null) ? -1 : size.y;
	}
	
	/**
	 * The system status bar's height in pixels, 0 when the platform names none.
	 */
	public static int getStatusBarHeight() {
		try {
			int id = jniapp.GetContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
			return (id > 0) ? jniapp.GetContext().getResources().getDimensionPixelSize(id) : 0;
		} catch (Exception e) {
			jnilog.D("getStatusBarHeight failed: " + e);
			return 0;
		}
	}
	
	public static int Dp2Pixel(int dp) {
		return (int)(dp * GetDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * The switch is read when Toast is called, so a toast asked for while it is off never shows.
	 */
	public static void EnableToast(boolean enable) {
		g_toastEnabled = enable;
	}
	
	/**
	 * Shows a short toast. From any other thread it is posted to the main looper.
	 */
	public static void Toast(final String text) {
		final Context context = jniapp.GetContext();
		if (!g_toastEnabled || context == null || text == null)
			return;
		
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			show.run();
		else
			new Handler(Looper.getMainLooper()).post(show);
	}
	
	public static void ShowKeypad(EditText edit) {
		try {
			InputMethodManager imm = (InputMethodManager)jniapp.GetContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
			jnilog.D("ShowKeypad failed: " + e);
		}
	}
	
	/**
	 * A width of 0 (not known yet) shows the view at once.
	 */
	public static void ExpandWidth(View view, int width) {
		Resize(view, true, 0, width, View.VISIBLE);
	}
	
	public static void CollapseWidth(View view) {
		Resize(view, true, view.getWidth(), 0, View.GONE);
	}
	
	public static void ExpandHeight(View view, int height) {
		Resize(view, false, 0, height, View.VISIBLE);
	}
	
	public static void CollapseHeight(View view) {
		Resize(view, false, view.getHeight(), 0, View.GONE);
	}
	
	/**
	 * Animates the view's width or height from one size to the other, then gives it back its own
	 * layout size and leaves it in the given visibility. With nothing to animate, or before
	 * API 11, only the visibility is set.
	 */
	private static void Resize(final View view, final boolean width, int from, int to, final int visibility) {
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null || from == to || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			view.setVisibility(visibility);
			return;
		}
		
		final int size = width ? params.width : params.height;
		if (width)
			params.width = from;
		else
			params.height = from;
		view.setVisibility(View.VISIBLE);
		
		ValueAnimator animator = ValueAnimator.ofInt(from, to);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer)animation.getAnimatedValue();
				if (width)
					params.width = value;
				else
					params.height = value;
				view.requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (width)
					params.width = size;
				else
					params.height = size;
				view.setVisibility(visibility);
				view.requestLayout();
			}
		});
		animator.start();
	}
	
	/**
	 * A decimal int, or the fallback for anything else ("0.5", "", null).
	 */
	public static int ValueOf(String text, int fallback) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
	
	/**
	 * Two hex digits a byte, the bytes read as UTF-8. Odd length or a non-hex digit gives "".
	 */
	public static String FromHexString(String hex) {
		if (hex == null || hex.length() % 2 != 0)
			return "";
		byte[] bytes = new byte[hex.length() / 2];
		for (int ii = 0; ii < bytes.length; ++ii) {
			int high = Character.digit(hex.charAt(ii * 2), 16);
			int low = Character.digit(hex.charAt(ii * 2 + 1), 16);
			if (high < 0 || low < 0)
				return "";
			bytes[ii] = (byte)(high * 16 + low);
		}
		try {
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
	
	private static PackageInfo GetPackageInfo() throws Exception {
		Context context = jniapp.GetContext();
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}
	
	/**
	 * The manifest's versionName, "" when it has none.
	 */
	public static String GetVersionName() {
		try {
			String name = GetPackageInfo().versionName;
			return (name == null) ? "" : name;
		} catch (Exception e) {
			jnilog.D("GetVersionName failed: " + e);
			return "";
		}
	}
	
	public static int GetVersionCode() {
		try {
			return GetPackageInfo().versionCode;
		} catch (Exception e) {
			jnilog.D("GetVersionCode failed: " + e);
			return 0;
		}
	}
	
	/**
	 * Compares dot-separated versions part by part as numbers, a missing or non-numeric part
	 * counting as 0: negative when a is older than b, 0 when equal, positive when newer. "" (or
	 * null) is the lowest version.
	 */
	public static int EqualsVersion(String a, String b) {
		String[] partsA = (a == null) ? new String[0] : a.split("\\.");
		String[] partsB = (b == null) ? new String[0] : b.split("\\.");
		for (int ii = 0; ii < partsA.length || ii < partsB.length; ++ii) {
			int valueA = (ii < partsA.length) ? VersionPart(partsA[ii]) : 0;
			int valueB = (ii < partsB.length) ? VersionPart(partsB[ii]) : 0;
			if (valueA != valueB)
				return (valueA < valueB) ? -1 : 1;
		}
		return 0;
	}
	
	// the leading digits of a version part ("2-beta" gives 2)
	private static int VersionPart(String part) {
		int end = 0;
		while (end < part.length() && part.charAt(end) >= '0' && part.charAt(end) <= '9')
			++end;
		return ValueOf(part.substring(0, end), 0);
	}
	
	/**
	 * Today's local date as yyyyMMdd, so the value changes every day and never comes back.
	 */
	public static int GetDay() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
	}
	
	public static String GetAndroidVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String GetModelName() {
		return Build.MODEL;
	}
	
	/**
	 * Brings the package's task to the front, as the launcher does.
	 */
	public static void ResumeApp(String packageName) {
		try {
			Context context = jniapp.GetContext();
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent == null) {
				jnilog.D("ResumeApp: no launch intent for " + packageName);
				return;
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			context.startActivity(intent);
		} catch (Exception e) {
			jnilog.D("ResumeApp failed: " + e);
		}
	}
	
	public static void OpenUrl(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			jniapp.GetContext().startActivity(intent);
		} catch (Exception e) {
			jnilog.D("OpenUrl failed: " + e);
		}
	}
	
	/**
	 * Free memory in bytes, 0 when unknown.
	 */
	public static long GetAvailableMemory() {
		try {
			ActivityManager am = (ActivityManager)jniapp.GetContext().getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(info);
			return info.availMem;
		} catch (Exception e) {
			jnilog.D("GetAvailableMemory failed: " + e);
			return 0;
		}
	}
	
	/**
	 * The SELinux mode as a line of text, "unknown" when it cannot be read.
	 */
	public static String GetEnforce() {
		String mode = "unknown";
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/sys/fs/selinux/enforce"));
			String line = reader.readLine();
			reader.close();
			if (line != null && line.trim().equals("1"))
				mode = "Enforcing";
			else if (line != null && line.trim().equals("0"))
				mode = "Permissive";
		} catch (Exception e) {
			jnilog.D("GetEnforce: " + e);
		}
		return "SELinux: " + mode;
	}
	
	/**
	 * The last component of a path, extension kept.
	 */
	public static String GetFileName(String path) {
		if (path == null)
			return "";
		return path.substring(path.lastIndexOf('/') + 1);
	}
	
	/**
	 * The extension with its dot ("x.dsb" gives ".dsb"), "" when there is none.
	 */
	public static String GetFileNameExt(String name) {
		String file = GetFileName(name);
		int dot = file.lastIndexOf('.');
		return (dot < 0) ? "" : file.substring(dot);
	}
	
	public static String GetFileNameWithoutExt(String name) {
		if (name == null)
			return "";
		return name.substring(0, name.length() - GetFileNameExt(name).length());
	}
	
	/**
	 * The external storage folder when it is mounted and writable, else the app's own files folder.
	 */
	public static String GetExternalWritablePath() {
		File external = Environment.getExternalStorageDirectory();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && external != null && external.canWrite())
			return external.getAbsolutePath();
		return jniapp.GetContext().getFilesDir().getAbsolutePath();
	}
	
	public static boolean IsNetworkConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager)jniapp.GetContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			jnilog.D("IsNetworkConnected failed: " + e);
			return false;
		}
	}
	
	/**
	 * Sends a report of the given kind to the talk server and waits for its answer. Blocks, so it
	 * must not run on the UI thread; every failure is only logged.
	 */
	public static void Report(String kind, String text) {
		HttpURLConnection connection = null;
		try {
			String url = DummyTalk.GetUrl() + "Report?kind=" + URLEncoder.encode(kind, "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8");
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			jnilog.D("Report " + kind + ": " + connection.getResponseCode());
		} catch (Throwable e) {
			jnilog.D("Report failed: " + e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
	
	/**
	 * Reads an image file and decodes it into a jniimage. Returns null when the file is missing
	 * or does not decode.
	 */
	public static Object FindImage(String path) {
		try {
			File file = new File(path);
			if (!file.isFile())
				return null;
			byte[] bytes = new byte[(int)file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(bytes);
			} finally {
				in.close();
			}
			jniimage image = (jniimage)jniimage.DecodeByteArray(bytes);
			return (image.GetBitmap() == null) ? null : image;
		} catch (Throwable e) {
			jnilog.D("FindImage failed: " + e);
			return null;
		}
	}
	
	/**
	 * The current screen from the device, or null when there is none.
	 */
	public static Bitmap GetDisplayBitmap() {
		return device.Device.Screen();
	}
	
	public static String GetDisplayDesc() {
		return device.Device.ScreenDesc();
	}
}
