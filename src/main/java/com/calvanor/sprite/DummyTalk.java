package com.calvanor.sprite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calvanor.sprite.window.DummyMultiWindow;
import com.calvanor.sprite.window.DummySimpleWindow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import device.Device;
import gardatec.util.jniapp;
import gardatec.util.jnilistener;
import gardatec.util.jnilog;
import gardatec.util.jniportabledoc;
import gardatec.util.jniutil;

/**
 * The app's bridge to its talk server, its three settings stores, the installed script packages
 * and the device's privileged script runtime. Every member is static; replies and events reach
 * their listeners on the main thread.
 */
public class DummyTalk
{
	// ---------------------------------------------------------------------------------------
	// Nested types
	// ---------------------------------------------------------------------------------------

	/**
	 * Obtains root and starts the runtime. Each Start ends in exactly one OnRoot on the main
	 * thread, after IsRootObtained and IsRuntimeStarted were updated, whatever the outcome.
	 */
	public static class RootTask
	{
		private String m_mode = null;

		public RootTask()
		{
		}

		/**
		 * "auto", "su" or "adbd"; without it the stored setting:root_mode is used.
		 */
		public void SetMode(String mode)
		{
			m_mode = mode;
		}

		public void Start()
		{
			final RootTask task = this;
			final String mode = m_mode != null ? m_mode : GetSpriteAppConfigValue("setting:root_mode", "auto", 0);
			Execute(new Runnable()
			{
				public void run()
				{
					final boolean root = Device.ObtainRoot(mode);
					final boolean runtime = root && Device.StartRuntime();
					RunOnUI(new Runnable()
					{
						public void run()
						{
							g_root = root;
							g_runtime = runtime;
							jnilog.Debug("Root(" + mode + ") : root " + root + ", runtime " + runtime);
							try
							{
								task.OnRoot();
							}
							catch (Exception e)
							{
								jnilog.Error("OnRoot failed: " + e);
							}
							if (!root || !runtime)
							{
								ShowRootAlert();
							}
						}
					});
				}
			});
		}

		public void OnRoot()
		{
		}
	}

	/**
	 * OnCall runs on the worker thread, then OnReturn on the main thread, whatever OnCall
	 * returned.
	 */
	public static class CallTask
	{
		public CallTask()
		{
		}

		public void Start()
		{
			final CallTask task = this;
			Execute(new Runnable()
			{
				public void run()
				{
					try
					{
						task.OnCall();
					}
					catch (Exception e)
					{
						jnilog.Error("OnCall failed: " + e);
					}
					RunOnUI(new Runnable()
					{
						public void run()
						{
							task.OnReturn();
						}
					});
				}
			});
		}

		public boolean OnCall()
		{
			return true;
		}

		public void OnReturn()
		{
		}
	}

	/**
	 * Gets the bare status of UserMethod5Delegate: "success", "lack of time" or the server's.
	 */
	public static class UserMethod5DelegateListener
	{
		public UserMethod5DelegateListener()
		{
		}

		public void OnStatus(String status)
		{
		}
	}

	public interface UserListener
	{
		void OnUserLogin();
		void OnUserLogout();
		void OnUserRefresh();
	}

	public interface LuaListener
	{
		void OnLuaRefresh();
	}

	public interface AppStoreListener
	{
		void OnAppStoreRefresh();
	}

	public interface PostCommandListener
	{
		boolean OnPostCommand(String value);
	}

	public interface VolumnListener
	{
		void OnVolumnEvent(String key);
	}

	public interface LuaActionListener
	{
		void OnLuaExpired();
		void OnLuaRun();
		void OnLuaQuit();
	}

	public interface PhoneListener
	{
		void OnPhoneIdle();
		void OnPhoneRinging(String incomingNumber);
		void OnPhoneOffhook();
	}

	// ---------------------------------------------------------------------------------------
	// State
	// ---------------------------------------------------------------------------------------

	private static final int SDK_VERSION = 1;
	private static final String PACKAGE_FOLDER = "packages";

	private static Context g_context = null;
	private static String g_url = "";

	private static volatile boolean g_root = false;
	private static volatile boolean g_runtime = false;

	private static volatile String g_session = null;
	private static String g_user = "";

	/**
	 * A licence kept from the server's answer: the user it belongs to and its expiry in ms.
	 */
	private static class Licence
	{
		String m_key;
		long m_expire;
	}

	/**
	 * A package's info, read again when the file's stamp changes.
	 */
	private static class Info
	{
		long m_stamp;
		jniportabledoc m_doc;
	}

	/**
	 * Licences by plain package name.
	 */
	private static Map<String, Licence> g_licences = new HashMap<String, Licence>();

	private static Map<String, Info> g_infos = new HashMap<String, Info>();
	private static Map<String, Bitmap> g_images = new HashMap<String, Bitmap>();

	private static Map<String, UserListener> g_userListeners = new LinkedHashMap<String, UserListener>();
	private static Map<String, LuaListener> g_luaListeners = new LinkedHashMap<String, LuaListener>();
	private static Map<String, AppStoreListener> g_appStoreListeners = new LinkedHashMap<String, AppStoreListener>();
	private static volatile PostCommandListener g_postCommandListener = null;
	private static volatile VolumnListener g_volumeListener = null;
	private static volatile LuaActionListener g_luaActionListener = null;
	private static volatile PhoneListener g_phoneListener = null;
	private static PhoneStateListener g_phoneStateListener = null;

	private static ExecutorService g_worker = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r, "DummyTalk");
			thread.setDaemon(true);
			return thread;
		}
	});

	// ---------------------------------------------------------------------------------------
	// Lifecycle
	// ---------------------------------------------------------------------------------------

	/**
	 * Runs once, on the main thread, after jniapp.Open. The task gets its OnRoot after this
	 * returns.
	 */
	public static void Create(Context context, RootTask task, String url)
	{
		jnilog.Current();
		g_context = context;
		g_url = url;

		Device.SetListener(new DeviceListener());

		try
		{
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			g_phoneStateListener = new CallStateListener();
			telephony.listen(g_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		catch (Exception e)
		{
			jnilog.Error("Phone state unavailable: " + e);
		}

		if (task != null)
		{
			task.Start();
		}
	}

	/**
	 * Re-reads the runtime's state and drops the cached package infos.
	 */
	public static void Refresh()
	{
		g_root = Device.IsRootObtained();
		g_runtime = Device.IsRuntimeStarted();
		synchronized (g_infos)
		{
			g_infos.clear();
		}
	}

	public static void Exit()
	{
		jnilog.Current();
		DummySimpleWindow.CloseAllWindow(DummySpriteWindow.class);
		DummyMultiWindow.CloseAllWindow(DummyAlertWindow.class);
		DummyMultiWindow.CloseAllWindow(DummyViWindow.class);
		DummyAppContext.FinishActivity();
		jniutil.Exit();
	}

	/**
	 * Wipes the three settings stores and the downloads; installed packages stay.
	 */
	public static void ClearData()
	{
		jnilog.Current();
		if (g_context == null)
		{
			return;
		}
		Prefs("sprite_app").edit().clear().commit();
		Prefs("service_app").edit().clear().commit();
		Prefs("sprite_stat").edit().clear().commit();
		DeleteFiles(new File(g_context.getCacheDir(), "apps"));
		DeleteFiles(new File(g_context.getCacheDir(), "images"));
		synchronized (g_images)
		{
			g_images.clear();
		}
		synchronized (g_infos)
		{
			g_infos.clear();
		}
		UserMethod6();
	}

	public static int GetSdkVersion()
	{
		return SDK_VERSION;
	}

	// ---------------------------------------------------------------------------------------
	// Settings: ints are kept as decimal text; the last argument is unused
	// ---------------------------------------------------------------------------------------

	public static String GetSpriteAppConfigValue(String key, String value, int flags)
	{
		return GetConfig("sprite_app", key, value);
	}

	public static int GetSpriteAppConfigValue(String key, int value, int flags)
	{
		return GetConfig("sprite_app", key, value);
	}

	public static void SetSpriteAppConfigValue(String key, String value, int flags)
	{
		SetConfig("sprite_app", key, value);
	}

	public static void SetSpriteAppConfigValue(String key, int value, int flags)
	{
		SetConfig("sprite_app", key, String.valueOf(value));
	}

	public static String GetServiceAppConfigValue(String key, String value, int flags)
	{
		return GetConfig("service_app", key, value);
	}

	public static int GetServiceAppConfigValue(String key, int value, int flags)
	{
		return GetConfig("service_app", key, value);
	}

	public static void SetServiceAppConfigValue(String key, String value, int flags)
	{
		SetConfig("service_app", key, value);
	}

	public static void SetServiceAppConfigValue(String key, int value, int flags)
	{
		SetConfig("service_app", key, String.valueOf(value));
	}

	public static String GetSpriteStatConfigValue(String key, String value, int flags)
	{
		return GetConfig("sprite_stat", key, value);
	}

	public static int GetSpriteStatConfigValue(String key, int value, int flags)
	{
		return GetConfig("sprite_stat", key, value);
	}

	public static void SetSpriteStatConfigValue(String key, String value, int flags)
	{
		SetConfig("sprite_stat", key, value);
	}

	public static void SetSpriteStatConfigValue(String key, int value, int flags)
	{
		SetConfig("sprite_stat", key, String.valueOf(value));
	}

	private static SharedPreferences Prefs(String name)
	{
		return g_context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static String GetConfig(String store, String key, String value)
	{
		String result = value;
		if (g_context != null)
		{
			result = Prefs(store).getString(key, value);
		}
		return result == null ? "" : result;
	}

	private static int GetConfig(String store, String key, int value)
	{
		try
		{
			return Integer.parseInt(GetConfig(store, key, String.valueOf(value)));
		}
		catch (NumberFormatException e)
		{
			return value;
		}
	}

	private static void SetConfig(String store, String key, String value)
	{
		if (g_context == null)
		{
			jnilog.Error("Not created, " + key + " not stored");
			return;
		}
		Prefs(store).edit().putString(key, value).commit();
	}

	// ---------------------------------------------------------------------------------------
	// Root, runtime and sprite
	// ---------------------------------------------------------------------------------------

	public static boolean IsRootObtained()
	{
		return g_root;
	}

	public static boolean IsRuntimeStarted()
	{
		return g_runtime;
	}

	public static boolean CheckRuntime()
	{
		return g_root && g_runtime;
	}

	public static void ResetRoot()
	{
		jnilog.Current();
		Device.Reset();
		g_root = false;
		g_runtime = false;
	}

	/**
	 * Shown for the stored root mode when a root attempt failed, unless it is already up (one
	 * being dismissed, whose removal may still be pending, no longer counts).
	 */
	private static void ShowRootAlert()
	{
		Activity activity = DummyAppContext.GetActivity();
		if (!(activity instanceof FragmentActivity))
		{
			return;
		}
		FragmentActivity fragmentActivity = (FragmentActivity) activity;
		DummyDialog shown = (DummyDialog) fragmentActivity.getSupportFragmentManager().findFragmentByTag("root_alert_dialog");
		if (shown != null && shown.getDialog() != null)
		{
			return;
		}
		String mode = GetSpriteAppConfigValue("setting:root_mode", "auto", 0);
		DummyRootAlertDialog dialog = DummyRootAlertDialog.getInstance(mode);
		DummyDialog.Show(fragmentActivity, dialog, "root_alert_dialog");
	}

	public static void ShowAndHideSprite()
	{
		DummySpriteWindow.ShowAndHideWindow();
	}

	public static void HideSprite()
	{
		DummySpriteWindow.HideWindow();
	}

	/**
	 * Shows the sprite, then asks it to run the package once the show has had its turn.
	 */
	public static void RunApp(String nameExt)
	{
		jnilog.Debug("RunApp " + nameExt);
		DummySpriteWindow.ShowWindow();
		jniportabledoc doc = new jniportabledoc();
		doc.SetValue("request", "do_run");
		doc.SetValue("name", nameExt);
		final String command = doc.GetValue();
		Post(new Runnable()
		{
			public void run()
			{
				PostCommand(command);
			}
		});
	}

	/**
	 * Stops the running package, and tells the sprite so that it undocks.
	 */
	public static void QuitApp()
	{
		String name = Device.GetRunning();
		if (name == null)
		{
			return;
		}
		jnilog.Debug("QuitApp " + name);
		Device.Quit(name);
		jniportabledoc doc = new jniportabledoc();
		doc.SetValue("request", "do_quit");
		PostCommand(doc.GetValue());
	}

	private static void PostCommand(String command)
	{
		PostCommandListener listener = g_postCommandListener;
		if (listener != null)
		{
			listener.OnPostCommand(command);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Script packages and the runtime
	// ---------------------------------------------------------------------------------------

	/**
	 * Refused without the runtime, for a package that is not installed, and for a paid package
	 * without a valid licence.
	 */
	public static boolean LuaRun(String nameExt)
	{
		if (!CheckRuntime() || !IsValidName(nameExt) || !PackageFile(nameExt).isFile())
		{
			jnilog.Error("Cannot run " + nameExt);
			return false;
		}
		if (UserMethod3(nameExt) && !UserMethod4(nameExt))
		{
			jnilog.Error("No valid licence for " + nameExt);
			return false;
		}
		return Device.Run(nameExt);
	}

	public static void LuaQuit(String nameExt)
	{
		Device.Quit(nameExt);
	}

	public static boolean LuaStartRecord()
	{
		return CheckRuntime() && Device.StartRecord();
	}

	public static void LuaStopRecord()
	{
		Device.StopRecord();
	}

	/**
	 * Saves the recording as name.dsr in the package folder.
	 */
	public static void LuaSaveRecord(String name)
	{
		if (g_context == null || !IsValidName(name))
		{
			jnilog.Error("Cannot save record " + name);
			return;
		}
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String info = "name=" + name + ";desc=recorded " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())
				+ ";version=1000;sdkversion=" + SDK_VERSION + ";author=" + (IsLogin() ? g_user : "local") + ";date=" + date + ";";

		Bitmap screen = Device.Screen();
		Bitmap icon;
		if (screen != null)
		{
			icon = Bitmap.createScaledBitmap(screen, 64, 64, true);
		}
		else
		{
			icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
			icon.eraseColor(Color.GRAY);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, png);

		File file = PackageFile(name + ".dsr");
		File part = new File(file.getPath() + ".part");
		try
		{
			file.getParentFile().mkdirs();
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(part));
			try
			{
				zip.putNextEntry(new ZipEntry("info"));
				zip.write(info.getBytes("UTF-8"));
				zip.closeEntry();
				zip.putNextEntry(new ZipEntry("icon.png"));
				zip.write(png.toByteArray());
				zip.closeEntry();
			}
			finally
			{
				zip.close();
			}
			Replace(part, file);
		}
		catch (IOException e)
		{
			jnilog.Error("Cannot save record: " + e);
			part.delete();
			return;
		}
		PostLuaRefresh();
	}

	/**
	 * Copies a package (a zip holding "info") into the package folder under nameExt, replacing
	 * any package of that name.
	 */
	public static boolean LuaInstall(String path, String nameExt)
	{
		jnilog.Debug("LuaInstall " + path + " as " + nameExt);
		if (g_context == null || path == null || !IsValidName(nameExt) || !ReadEntry(new File(path), "info").m_found)
		{
			jnilog.Error("Cannot install " + path);
			return false;
		}
		File file = PackageFile(nameExt);
		File part = new File(file.getPath() + ".part");
		try
		{
			file.getParentFile().mkdirs();
			Copy(new File(path), part);
			Replace(part, file);
		}
		catch (IOException e)
		{
			jnilog.Error("Cannot install: " + e);
			part.delete();
			return false;
		}
		PostLuaRefresh();
		return true;
	}

	public static boolean LuaDelete(String nameExt)
	{
		if (g_context == null || !IsValidName(nameExt) || !PackageFile(nameExt).delete())
		{
			jnilog.Error("Cannot delete " + nameExt);
			return false;
		}
		PostLuaRefresh();
		return true;
	}

	/**
	 * The installed packages, sorted and ':'-separated, e.g. "a.dsb:b.dsr".
	 */
	public static String LuaGetPackageList()
	{
		if (g_context == null)
		{
			return "";
		}
		String[] names = new File(g_context.getFilesDir(), PACKAGE_FOLDER).list();
		if (names == null)
		{
			return "";
		}
		Arrays.sort(names);
		StringBuilder list = new StringBuilder();
		for (String name : names)
		{
			if (name.endsWith(".dsb") || name.endsWith(".dsr"))
			{
				if (list.length() > 0)
				{
					list.append(':');
				}
				list.append(name);
			}
		}
		return list.toString();
	}

	/**
	 * A value of the package's info, or "" for a missing package or key.
	 */
	public static String LuaGetPackageInfo(String nameExt, String key)
	{
		if (g_context == null || !IsValidName(nameExt))
		{
			return "";
		}
		File file = PackageFile(nameExt);
		long stamp = file.lastModified() ^ file.length();
		synchronized (g_infos)
		{
			Info info = g_infos.get(nameExt);
			if (info == null || info.m_stamp != stamp)
			{
				Entry entry = ReadEntry(file, "info");
				info = new Info();
				info.m_stamp = stamp;
				info.m_doc = new jniportabledoc(entry.m_found ? entry.Text() : "");
				g_infos.put(nameExt, info);
			}
			return info.m_doc.GetValue(key, "");
		}
	}

	/**
	 * A new bitmap of the package's icon.png on each call, or null.
	 */
	public static Bitmap LuaGetIco(String nameExt)
	{
		if (g_context == null || !IsValidName(nameExt))
		{
			return null;
		}
		Entry entry = ReadEntry(PackageFile(nameExt), "icon.png");
		if (!entry.m_found)
		{
			return null;
		}
		return BitmapFactory.decodeByteArray(entry.m_data, 0, entry.m_data.length);
	}

	private static File PackageFile(String nameExt)
	{
		if (g_context == null)
		{
			return new File("");
		}
		return new File(new File(g_context.getFilesDir(), PACKAGE_FOLDER), nameExt);
	}

	private static boolean IsValidName(String name)
	{
		return name != null && !name.equals("") && !name.startsWith(".")
				&& name.indexOf('/') < 0 && name.indexOf(':') < 0 && name.indexOf(';') < 0 && name.indexOf('=') < 0;
	}

	private static void PostLuaRefresh()
	{
		Post(new Runnable()
		{
			public void run()
			{
				for (LuaListener listener : Copy(g_luaListeners))
				{
					try
					{
						listener.OnLuaRefresh();
					}
					catch (Exception e)
					{
						jnilog.Error("OnLuaRefresh failed: " + e);
					}
				}
			}
		});
	}

	/**
	 * The reports of the device's runtime, passed to the LuaActionListener and the
	 * VolumnListener on the main thread.
	 */
	private static class DeviceListener implements Device.Listener
	{
		public void OnRun(String name)
		{
			RunOnUI(new Runnable()
			{
				public void run()
				{
					LuaActionListener listener = g_luaActionListener;
					if (listener != null)
					{
						listener.OnLuaRun();
					}
				}
			});
		}

		public void OnQuit(String name)
		{
			RunOnUI(new Runnable()
			{
				public void run()
				{
					LuaActionListener listener = g_luaActionListener;
					if (listener != null)
					{
						listener.OnLuaQuit();
					}
				}
			});
		}

		/**
		 * The licence of the package is dropped, so it does not run again without asking the
		 * server.
		 */
		public void OnExpired(final String name)
		{
			RunOnUI(new Runnable()
			{
				public void run()
				{
					UserMethod5(name, "", "0");
					LuaActionListener listener = g_luaActionListener;
					if (listener != null)
					{
						listener.OnLuaExpired();
					}
					OnUserRefreshEvent();
				}
			});
		}

		public void OnVolume(final String key)
		{
			RunOnUI(new Runnable()
			{
				public void run()
				{
					VolumnListener listener = g_volumeListener;
					if (listener != null)
					{
						listener.OnVolumnEvent(key);
					}
				}
			});
		}
	}

	/**
	 * Call states of the phone, passed to the PhoneListener.
	 */
	private static class CallStateListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			PhoneListener listener = g_phoneListener;
			if (listener == null)
			{
				return;
			}
			if (state == TelephonyManager.CALL_STATE_RINGING)
			{
				listener.OnPhoneRinging(incomingNumber == null ? "" : incomingNumber);
			}
			else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
			{
				listener.OnPhoneOffhook();
			}
			else
			{
				listener.OnPhoneIdle();
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// User and licences
	// ---------------------------------------------------------------------------------------

	public static boolean IsLogin()
	{
		return g_session != null;
	}

	/**
	 * The session is kept before the reply reaches the listener.
	 */
	public static void Login(final String name, String password, final jnilistener listener)
	{
		Request("Login", Query("name", name, "password", password), false, new jnilistener()
		{
			public void OnMessage(String message)
			{
				jniportabledoc doc = new jniportabledoc(message);
				String session = doc.GetValue("session", "");
				if (doc.GetValue("status", "").equals("success") && !session.equals(""))
				{
					g_session = session;
					g_user = name;
				}
				Deliver(listener, message);
			}
		});
	}

	/**
	 * Logged out at once; the server is told on the worker thread.
	 */
	public static void Logout(jnilistener listener)
	{
		String session = g_session;
		g_session = null;
		g_user = "";
		UserMethod6();
		if (session == null)
		{
			Deliver(listener, "status=user not login;");
			return;
		}
		Request("Logout", Query("session", session), false, listener);
	}

	public static void Register(String name, String password, String email, String captcha, String referral, jnilistener listener)
	{
		Request("Register", Query("name", name, "password", password, "email", email, "captcha", captcha, "referral", referral), false, listener);
	}

	public static void ChangePassword(String oldPassword, String newPassword, jnilistener listener)
	{
		Request("ChangePassword", Query("old_password", oldPassword, "new_password", newPassword), true, listener);
	}

	public static void GetUserProfile(jnilistener listener)
	{
		Request("GetUserProfile", "", true, listener);
	}

	public static void Recharge(String code, jnilistener listener)
	{
		Request("Recharge", Query("code", code), true, listener);
	}

	/**
	 * Asks the server again for each cached licence and keeps what it answers.
	 */
	public static void UpdateUser()
	{
		ArrayList<String> names;
		synchronized (g_licences)
		{
			names = new ArrayList<String>(g_licences.keySet());
		}
		for (String name : names)
		{
			UserMethod5Delegate(name + ".dsb", null);
		}
	}

	public static void GetUserPaidApp(String name, jnilistener listener)
	{
		Request("GetUserPaidApp", Query("name", name), true, listener);
	}

	/**
	 * Buys days of a paid package.
	 */
	public static void UserMethod2(String name, int days, jnilistener listener)
	{
		Request("Buy", Query("name", name, "days", String.valueOf(days)), true, listener);
	}

	/**
	 * Whether the package is paid: its price per day as last seen in the store, or in its info.
	 */
	public static boolean UserMethod3(String nameExt)
	{
		if (g_context == null || nameExt == null)
		{
			return false;
		}
		if (Prefs("talk_paid").getInt(PlainName(nameExt), 0) > 0)
		{
			return true;
		}
		try
		{
			return Integer.parseInt(LuaGetPackageInfo(nameExt, "price_per_day")) > 0;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Whether the logged-in user holds a licence of the package that has not expired.
	 */
	public static boolean UserMethod4(String nameExt)
	{
		if (nameExt == null || !IsLogin())
		{
			return false;
		}
		Licence licence;
		synchronized (g_licences)
		{
			licence = g_licences.get(PlainName(nameExt));
		}
		return licence != null && licence.m_key.equals(g_user) && licence.m_expire > System.currentTimeMillis();
	}

	/**
	 * Keeps the licence of a package: its holder and its expiry in ms; an empty holder or a past
	 * expiry drops it.
	 */
	public static void UserMethod5(String nameExt, String key, String expire)
	{
		if (nameExt == null)
		{
			return;
		}
		Licence licence = new Licence();
		licence.m_key = key == null ? "" : key;
		try
		{
			licence.m_expire = Long.parseLong(expire);
		}
		catch (NumberFormatException e)
		{
			licence.m_expire = 0;
		}
		synchronized (g_licences)
		{
			if (licence.m_key.equals("") || licence.m_expire <= System.currentTimeMillis())
				g_licences.remove(PlainName(nameExt));
			else
				g_licences.put(PlainName(nameExt), licence);
		}
	}

	/**
	 * Asks the server for the user's paid time of the package: "success" with the licence kept
	 * when time remains, "lack of time" when none does, else the server's status.
	 */
	public static void UserMethod5Delegate(final String nameExt, final UserMethod5DelegateListener listener)
	{
		Request("GetUserPaidApp", Query("name", PlainName(nameExt)), true, new jnilistener()
		{
			public void OnMessage(String message)
			{
				jniportabledoc doc = new jniportabledoc(message);
				String status = doc.GetValue("status", "");
				int minutes = doc.GetValue("expire_minutes", 0);
				if (status.equals("success") && minutes > 0 && IsLogin())
				{
					UserMethod5(nameExt, g_user, String.valueOf(System.currentTimeMillis() + minutes * 60000L));
				}
				else
				{
					UserMethod5(nameExt, "", "0");
					if (status.equals("success"))
					{
						status = "lack of time";
					}
					else if (status.equals(""))
					{
						status = "unknown error";
					}
				}
				if (listener != null)
				{
					listener.OnStatus(status);
				}
			}
		});
	}

	public static void UserMethod6()
	{
		synchronized (g_licences)
		{
			g_licences.clear();
		}
	}

	/**
	 * The text of the string resource named after the status (spaces as '_'), else of
	 * unknown_error.
	 */
	public static String ToMessage(String status)
	{
		if (status == null)
		{
			status = "";
		}
		if (g_context == null)
		{
			return status;
		}
		try
		{
			int id = g_context.getResources().getIdentifier(status.replace(' ', '_'), "string", g_context.getPackageName());
			if (status.equals("") || id == 0)
			{
				id = R.string.unknown_error;
			}
			return g_context.getString(id);
		}
		catch (Exception e)
		{
			return status;
		}
	}

	private static String PlainName(String nameExt)
	{
		int dot = nameExt.lastIndexOf('.');
		return dot > 0 ? nameExt.substring(0, dot) : nameExt;
	}

	// ---------------------------------------------------------------------------------------
	// Store and server
	// ---------------------------------------------------------------------------------------

	/**
	 * The prices of the listed packages are kept, by plain name, before the reply is delivered.
	 */
	public static void GetAppList(String list, int page, int pageSize, final jnilistener listener)
	{
		Request("GetAppList", Query("list", list, "page", String.valueOf(page), "page_size", String.valueOf(pageSize)), false, new jnilistener()
		{
			public void OnMessage(String message)
			{
				jniportabledoc doc = new jniportabledoc(message);
				if (doc.GetValue("status", "").equals("success") && g_context != null)
				{
					SharedPreferences.Editor editor = Prefs("talk_paid").edit();
					int count = doc.GetValue("count", 0);
					for (int i = 0; i < count; i++)
					{
						String name = doc.GetValue("name_" + i, "");
						int price = doc.GetValue("price_per_day_" + i, 0);
						if (!name.equals(""))
						{
							if (price > 0)
								editor.putInt(name, price);
							else
								editor.remove(name);
						}
					}
					editor.commit();
				}
				Deliver(listener, message);
			}
		});
	}

	public static void GetAppDetail(String name, jnilistener listener)
	{
		Request("GetAppDetail", Query("name", name), false, listener);
	}

	public static void GetAdList(jnilistener listener)
	{
		Request("GetAdList", "", false, listener);
	}

	public static void GetVersion(String product, jnilistener listener)
	{
		Request("GetVersion", Query("product", product), false, listener);
	}

	/**
	 * Sends status=progress;progress=n; as the bytes arrive, keeps the file by its md5 for
	 * QueryApp, then sends status=success;.
	 */
	public static void DownloadApp(String md5, jnilistener listener)
	{
		Download("DownloadApp", md5, CacheFile("apps", md5, ".dsb"), true, listener);
	}

	/**
	 * The downloaded package's path, or "".
	 */
	public static String QueryApp(String md5)
	{
		File file = CacheFile("apps", md5, ".dsb");
		return file != null && file.isFile() ? file.getPath() : "";
	}

	public static void DownloadImage(String md5, jnilistener listener)
	{
		Download("DownloadImage", md5, CacheFile("images", md5, ".png"), false, listener);
	}

	/**
	 * The downloaded image, or null.
	 */
	public static Bitmap QueryImage(String md5)
	{
		File file = CacheFile("images", md5, ".png");
		if (file == null)
		{
			return null;
		}
		synchronized (g_images)
		{
			Bitmap bitmap = g_images.get(md5);
			if (bitmap == null && file.isFile())
			{
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null)
				{
					g_images.put(md5, bitmap);
				}
			}
			return bitmap;
		}
	}

	/**
	 * The server's base url: the system property talk.url when set, else the url given to
	 * Create.
	 */
	public static String GetUrl()
	{
		String url = System.getProperty("talk.url");
		return url != null && !url.equals("") ? url : g_url;
	}

	public static String GetFaqUrl()
	{
		return GetUrl() + "faq";
	}

	public static String GetRootUrl()
	{
		return GetUrl() + "root";
	}

	public static String GetPaypalUrl()
	{
		return GetUrl() + "paypal";
	}

	private static File CacheFile(String folder, String md5, String ext)
	{
		if (g_context == null || md5 == null || !md5.matches("[0-9a-fA-F]+"))
		{
			return null;
		}
		return new File(new File(g_context.getCacheDir(), folder), md5.toLowerCase() + ext);
	}

	private static String Query(String... pairs)
	{
		StringBuilder query = new StringBuilder();
		try
		{
			for (int i = 0; i + 1 < pairs.length; i += 2)
			{
				if (query.length() > 0)
				{
					query.append('&');
				}
				query.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
			}
		}
		catch (IOException e)
		{
			jnilog.Error(e.toString());
		}
		return query.toString();
	}

	/**
	 * GETs base + name + "?" + query on the worker thread and hands the reply text to the
	 * listener on the main thread; the session goes along when asked.
	 */
	private static void Request(String name, String query, boolean session, final jnilistener listener)
	{
		if (session && g_session != null)
		{
			query = query + (query.equals("") ? "" : "&") + Query("session", g_session);
		}
		final String url = GetUrl() + name + "?" + query;
		Execute(new Runnable()
		{
			public void run()
			{
				String reply;
				try
				{
					HttpURLConnection connection = Open(url);
					try
					{
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
						{
							reply = "status=failure;";
						}
						else
						{
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							Copy(connection.getInputStream(), bytes, null, 0, null);
							reply = bytes.toString("UTF-8");
						}
					}
					finally
					{
						connection.disconnect();
					}
				}
				catch (IOException e)
				{
					jnilog.Error("Request failed: " + e);
					reply = "status=connection error;";
				}
				Deliver(listener, reply);
			}
		});
	}

	private static void Download(String name, final String md5, final File file, final boolean progress, final jnilistener listener)
	{
		if (file == null)
		{
			Deliver(listener, "status=failure;");
			return;
		}
		final String url = GetUrl() + name + "?" + Query("md5", md5);
		Execute(new Runnable()
		{
			public void run()
			{
				File part = new File(file.getPath() + ".part");
				String reply;
				try
				{
					HttpURLConnection connection = Open(url);
					try
					{
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
						{
							reply = "status=failure;";
						}
						else
						{
							file.getParentFile().mkdirs();
							MessageDigest digest = MessageDigest.getInstance("MD5");
							OutputStream out = new FileOutputStream(part);
							try
							{
								Copy(connection.getInputStream(), out, digest, connection.getContentLength(), progress ? listener : null);
							}
							finally
							{
								out.close();
							}
							if (Hex(digest.digest()).equalsIgnoreCase(md5))
							{
								Replace(part, file);
								reply = "status=success;";
							}
							else
							{
								reply = "status=failure;";
							}
						}
					}
					finally
					{
						connection.disconnect();
					}
				}
				catch (Exception e)
				{
					jnilog.Error("Download failed: " + e);
					reply = "status=connection error;";
				}
				part.delete();
				Deliver(listener, reply);
			}
		});
	}

	private static HttpURLConnection Open(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		return connection;
	}

	/**
	 * Copies in to out; with a listener, sends the percentage of total each time it grows.
	 */
	private static void Copy(InputStream in, OutputStream out, MessageDigest digest, int total, jnilistener listener) throws IOException
	{
		byte[] buffer = new byte[8192];
		long done = 0;
		int percent = -1;
		try
		{
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
				if (digest != null)
				{
					digest.update(buffer, 0, n);
				}
				done += n;
				if (listener != null && total > 0 && done * 100 / total != percent)
				{
					percent = (int) (done * 100 / total);
					Deliver(listener, "status=progress;progress=" + percent + ";");
				}
			}
		}
		finally
		{
			in.close();
		}
	}

	private static void Copy(File from, File to) throws IOException
	{
		OutputStream out = new FileOutputStream(to);
		try
		{
			Copy(new FileInputStream(from), out, null, 0, null);
		}
		finally
		{
			out.close();
		}
	}

	private static void Replace(File part, File file) throws IOException
	{
		file.delete();
		if (!part.renameTo(file))
		{
			throw new IOException("cannot rename " + part);
		}
	}

	private static void DeleteFiles(File folder)
	{
		File[] files = folder.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				file.delete();
			}
		}
	}

	private static String Hex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
		{
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * One entry of a package zip; m_found is false when the file or the entry is missing.
	 */
	private static class Entry
	{
		boolean m_found = false;
		byte[] m_data = null;

		String Text()
		{
			try
			{
				return new String(m_data, "UTF-8");
			}
			catch (IOException e)
			{
				return "";
			}
		}
	}

	private static Entry ReadEntry(File file, String name)
	{
		Entry entry = new Entry();
		if (!file.isFile())
		{
			return entry;
		}
		try
		{
			ZipFile zip = new ZipFile(file);
			try
			{
				ZipEntry zipEntry = zip.getEntry(name);
				if (zipEntry != null)
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					Copy(zip.getInputStream(zipEntry), bytes, null, 0, null);
					entry.m_data = bytes.toByteArray();
					entry.m_found = true;
				}
			}
			finally
			{
				zip.close();
			}
		}
		catch (IOException e)
		{
			jnilog.Error("Cannot read " + file + ": " + e);
		}
		return entry;
	}

	// ---------------------------------------------------------------------------------------
	// Listeners and events
	// ---------------------------------------------------------------------------------------

	public static void AddUserListener(String name, UserListener listener)
	{
		Put(g_userListeners, name, listener);
	}

	public static void AddLuaListener(String name, LuaListener listener)
	{
		Put(g_luaListeners, name, listener);
	}

	public static void AddAppStoreListener(String name, AppStoreListener listener)
	{
		Put(g_appStoreListeners, name, listener);
	}

	public static void SetPostCommandListener(PostCommandListener listener)
	{
		g_postCommandListener = listener;
	}

	public static void SetVolumeListener(VolumnListener listener)
	{
		g_volumeListener = listener;
	}

	public static void SetLuaActionListener(LuaActionListener listener)
	{
		g_luaActionListener = listener;
	}

	public static void SetPhoneListener(PhoneListener listener)
	{
		g_phoneListener = listener;
	}

	public static void OnUserLoginEvent()
	{
		OnUserEvent(0);
	}

	public static void OnUserLogoutEvent()
	{
		OnUserEvent(1);
	}

	public static void OnUserRefreshEvent()
	{
		OnUserEvent(2);
	}

	public static void OnAppStoreRefreshEvent()
	{
		RunOnUI(new Runnable()
		{
			public void run()
			{
				for (AppStoreListener listener : Copy(g_appStoreListeners))
				{
					try
					{
						listener.OnAppStoreRefresh();
					}
					catch (Exception e)
					{
						jnilog.Error("OnAppStoreRefresh failed: " + e);
					}
				}
			}
		});
	}

	private static void OnUserEvent(final int event)
	{
		RunOnUI(new Runnable()
		{
			public void run()
			{
				for (UserListener listener : Copy(g_userListeners))
				{
					try
					{
						if (event == 0)
							listener.OnUserLogin();
						else if (event == 1)
							listener.OnUserLogout();
						else
							listener.OnUserRefresh();
					}
					catch (Exception e)
					{
						jnilog.Error("User event failed: " + e);
					}
				}
			}
		});
	}

	/**
	 * A listener replaces the one of the same name; null removes it.
	 */
	private static <T> void Put(Map<String, T> map, String name, T listener)
	{
		synchronized (map)
		{
			if (listener == null)
				map.remove(name);
			else
				map.put(name, listener);
		}
	}

	private static <T> ArrayList<T> Copy(Map<String, T> map)
	{
		synchronized (map)
		{
			return new ArrayList<T>(map.values());
		}
	}

	// ---------------------------------------------------------------------------------------
	// Threads
	// ---------------------------------------------------------------------------------------

	private static void Execute(Runnable r)
	{
		g_worker.execute(r);
	}

	private static void Deliver(final jnilistener listener, final String message)
	{
		if (listener == null)
		{
			return;
		}
		RunOnUI(new Runnable()
		{
			public void run()
			{
				listener.OnMessage(message);
			}
		});
	}

	/**
	 * Inline on the main thread, posted from any other.
	 */
	private static void RunOnUI(Runnable r)
	{
		if (jniapp.GetContext() != null)
		{
			jniapp.RunOnUIThread(r);
		}
		else if (Looper.myLooper() == Looper.getMainLooper())
		{
			r.run();
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	/**
	 * Always posted, even from the main thread.
	 */
	private static void Post(Runnable r)
	{
		if (jniapp.GetContext() != null)
		{
			jniapp.RunOnUIThread(r, 0);
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
