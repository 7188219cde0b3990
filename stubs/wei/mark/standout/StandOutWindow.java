/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout), which no registry serves.
 * Written from this project's callers: only the members they call or override.
 */
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * A service that keeps floating windows, one per id, as overlays in the WindowManager. The static
 * calls may come from any thread: each becomes an intent (action, id, data) handled on the main
 * thread by the running service of that class, or, when none runs yet, by the service that
 * startService creates. The windows of a class are kept (shown or hidden) until they are closed.
 */
public abstract class StandOutWindow extends Service
{
	private static final String TAG = "StandOutWindow";
	private static final String ACTION_SHOW = "wei.mark.standout.SHOW";
	private static final String ACTION_HIDE = "wei.mark.standout.HIDE";
	private static final String ACTION_CLOSE = "wei.mark.standout.CLOSE";
	private static final String ACTION_CLOSE_ALL = "wei.mark.standout.CLOSE_ALL";
	private static final String ACTION_SEND_MESSAGE = "wei.mark.standout.SEND_MESSAGE";
	private static final String ACTION_START_ACTIVITY = "wei.mark.standout.START_ACTIVITY";
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_DATA = "data";
	private static final String CHANNEL = "standout";

	private static final Map<Class<?>, StandOutWindow> g_services = new HashMap<Class<?>, StandOutWindow>();
	private static final Map<Class<?>, SparseArray<Window>> g_windows = new HashMap<Class<?>, SparseArray<Window>>();

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id)
	{
		Send(context, cls, ACTION_SHOW, id, null);
	}

	public static void hide(Context context, Class<? extends StandOutWindow> cls, int id)
	{
		Send(context, cls, ACTION_HIDE, id, null);
	}

	public static void close(Context context, Class<? extends StandOutWindow> cls, int id)
	{
		Send(context, cls, ACTION_CLOSE, id, null);
	}

	public static void closeAll(Context context, Class<? extends StandOutWindow> cls)
	{
		Send(context, cls, ACTION_CLOSE_ALL, 0, null);
	}

	public static void sendMessage(Context context, Class<? extends StandOutWindow> cls, String message, int id)
	{
		Send(context, cls, ACTION_SEND_MESSAGE, id, message);
	}

	/**
	 * The intent that makes the service of cls call onStartActivity (for PendingIntent.getService).
	 */
	public static Intent getStartActivityIntent(Context context, Class<? extends StandOutWindow> cls)
	{
		return new Intent(context, cls).setAction(ACTION_START_ACTIVITY);
	}

	private static void Send(final Context context, final Class<? extends StandOutWindow> cls, String action, int id, String data)
	{
		final Intent intent = new Intent(action).putExtra(EXTRA_ID, id).putExtra(EXTRA_DATA, data);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				StandOutWindow service = g_services.get(cls);
				if (service != null)
					service.Dispatch(intent);
				else
					context.startService(intent.setClass(context, cls));
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		g_services.put(getClass(), this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Dispatch(intent);
		// The windows are not rebuilt after the system kills the service.
		return START_NOT_STICKY;
	}

	/**
	 * Windows do not outlive their service: each one goes through onClose and is removed.
	 */
	@Override
	public void onDestroy()
	{
		SparseArray<Window> windows = Windows();
		for (int i = 0; i < windows.size(); i++)
		{
			onClose(windows.keyAt(i), windows.valueAt(i));
			if (windows.valueAt(i).getParent() != null)
				WindowManager().removeViewImmediate(windows.valueAt(i));
		}
		g_windows.remove(getClass());
		Notifications().cancel(getClass().getName(), 0);
		if (g_services.get(getClass()) == this)
			g_services.remove(getClass());
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void Dispatch(Intent intent)
	{
		String action = intent.getAction();
		int id = intent.getIntExtra(EXTRA_ID, 0);
		if (ACTION_SHOW.equals(action))
			ShowWindow(id);
		else if (ACTION_HIDE.equals(action))
			HideWindow(id);
		else if (ACTION_CLOSE.equals(action))
			CloseWindow(id);
		else if (ACTION_CLOSE_ALL.equals(action))
		{
			SparseArray<Window> windows = Windows().clone();
			for (int i = 0; i < windows.size(); i++)
				CloseWindow(windows.keyAt(i));
		}
		else if (ACTION_SEND_MESSAGE.equals(action))
		{
			if (getWindow(id) != null)
				onReceiveMessage(id, intent.getStringExtra(EXTRA_DATA));
			else
				Log.w(TAG, getClass().getName() + " has no window " + id + ", message dropped");
		}
		else if (ACTION_START_ACTIVITY.equals(action))
			onStartActivity();
	}

	/**
	 * Builds the window on its first show; showing a shown window does nothing.
	 */
	private void ShowWindow(int id)
	{
		SparseArray<Window> windows = Windows();
		Window window = windows.get(id);
		if (window == null)
		{
			window = BuildWindow(id);
			windows.put(id, window);
			if (windows.size() == 1)
				Notify(id);
		}
		else if (window.getParent() != null)
			return;
		if (onShow(id, window))
			return;
		WindowManager().addView(window, window.getLayoutParams());
		Animation animation = getShowAnimation(id);
		if (animation != null)
			window.getChildAt(0).startAnimation(animation);
	}

	/**
	 * Takes the window off the screen and keeps it, views and position, for the next show.
	 */
	private void HideWindow(int id)
	{
		Window window = getWindow(id);
		if (window == null || window.getParent() == null || onHide(id, window))
			return;
		WindowManager().removeViewImmediate(window);
	}

	private void CloseWindow(int id)
	{
		Window window = getWindow(id);
		if (window == null || onClose(id, window))
			return;
		if (window.getParent() != null)
			WindowManager().removeViewImmediate(window);
		Windows().remove(id);
		if (Windows().size() == 0)
			Notifications().cancel(getClass().getName(), 0);
	}

	/**
	 * The window: a title bar when FLAG_DECORATION_SYSTEM is set, above the frame that
	 * createAndAttachView fills. Its flags are read once, here.
	 */
	private Window BuildWindow(final int id)
	{
		final Window window = new Window(this, id);
		int flags = getFlags(id);
		Context context = (getThemeStyle() != 0) ? new ContextThemeWrapper(this, getThemeStyle()) : this;
		View.OnTouchListener move = new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return onTouchHandleMove(id, window, v, event);
			}
		};

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		if ((flags & StandOutFlags.FLAG_DECORATION_SYSTEM) != 0)
		{
			LinearLayout bar = new LinearLayout(context);
			bar.setGravity(Gravity.CENTER_VERTICAL);
			bar.setBackgroundColor(Color.LTGRAY);
			bar.setOnTouchListener(move);
			if ((flags & StandOutFlags.FLAG_DECORATION_LOGO_DISABLE) == 0)
			{
				ImageView logo = new ImageView(context);
				logo.setId(android.R.id.icon);
				logo.setImageResource(getAppIcon());
				bar.addView(logo, Dp(32), Dp(32));
			}
			TextView title = new TextView(context);
			title.setId(android.R.id.title);
			title.setSingleLine();
			title.setPadding(Dp(8), 0, Dp(8), 0);
			title.setText(getTitle(id));
			bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			if ((flags & StandOutFlags.FLAG_DECORATION_CLOSE_DISABLE) == 0)
			{
				ImageView button = new ImageView(context);
				button.setId(android.R.id.closeButton);
				button.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
				button.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						close(StandOutWindow.this, StandOutWindow.this.getClass(), id);
					}
				});
				bar.addView(button, Dp(32), Dp(32));
			}
			content.addView(bar, ViewGroup.LayoutParams.MATCH_PARENT, Dp(42));
		}
		FrameLayout body = new FrameLayout(context);
		content.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		window.addView(content);
		window.setOnTouchListener(move);
		createAndAttachView(id, body);

		StandOutLayoutParams params = getParams(id, window);
		params.m_flags = flags;
		window.setLayoutParams(params);
		return window;
	}

	/**
	 * The persistent notification, posted while the class has windows; a tap on it reaches the
	 * service as getPersistentNotificationIntent.
	 */
	private void Notify(int id)
	{
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26)
		{
			Notifications().createNotificationChannel(new NotificationChannel(CHANNEL, getAppName(), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL);
		}
		else
			builder = new Notification.Builder(this);
		builder.setSmallIcon(getAppIcon())
				.setContentTitle(getPersistentNotificationTitle(id))
				.setContentText(getPersistentNotificationMessage(id))
				.setOngoing(true);
		Intent intent = getPersistentNotificationIntent(id);
		if (intent != null)
			builder.setContentIntent(PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		Notifications().notify(getClass().getName(), 0, builder.build());
	}

	private SparseArray<Window> Windows()
	{
		SparseArray<Window> windows = g_windows.get(getClass());
		if (windows == null)
		{
			windows = new SparseArray<Window>();
			g_windows.put(getClass(), windows);
		}
		return windows;
	}

	private WindowManager WindowManager()
	{
		return (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	private NotificationManager Notifications()
	{
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	private int Dp(int dp)
	{
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The window of this id, shown or hidden, or null when it was never shown or is closed.
	 */
	public Window getWindow(int id)
	{
		return Windows().get(id);
	}

	/**
	 * Drags a window whose flags hold FLAG_BODY_MOVE_ENABLE by the raw (screen) touch position:
	 * DOWN takes the start, each MOVE shifts the window by the distance since the last event,
	 * stopping at the display edges with FLAG_WINDOW_EDGE_LIMITS_ENABLE.
	 */
	public boolean onTouchHandleMove(int id, Window window, View view, MotionEvent event)
	{
		StandOutLayoutParams params = (StandOutLayoutParams) window.getLayoutParams();
		if ((params.m_flags & StandOutFlags.FLAG_BODY_MOVE_ENABLE) == 0)
			return false;
		int rawX = (int) event.getRawX(), rawY = (int) event.getRawY();
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			int x = params.x + rawX - window.touchInfo.lastX;
			int y = params.y + rawY - window.touchInfo.lastY;
			if ((params.m_flags & StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) != 0)
			{
				x = Math.max(0, Math.min(x, params.getDisplayWidth() - window.getWidth()));
				y = Math.max(0, Math.min(y, params.getDisplayHeight() - window.getHeight()));
			}
			window.edit().setPosition(x, y).commit();
		}
		window.touchInfo.lastX = rawX;
		window.touchInfo.lastY = rawY;
		return true;
	}

	public abstract String getAppName();

	public abstract String getAppDesc();

	/**
	 * The theme of the title bar's views; 0 for none.
	 */
	public abstract int getThemeStyle();

	public abstract String getTitle(int id);

	public abstract int getAppIcon();

	/**
	 * Fills the window's frame; called once per window, when it is first shown.
	 */
	public abstract void createAndAttachView(int id, FrameLayout frame);

	public abstract StandOutLayoutParams getParams(int id, Window window);

	public abstract int getFlags(int id);

	public abstract String getPersistentNotificationTitle(int id);

	public abstract String getPersistentNotificationMessage(int id);

	public abstract Intent getPersistentNotificationIntent(int id);

	/**
	 * Played on the window's content when it is shown; null for none.
	 */
	public abstract Animation getShowAnimation(int id);

	/**
	 * Declared for the subclasses; the stand-in takes a window off the screen at once, with no
	 * animation, so these two are not played.
	 */
	public abstract Animation getHideAnimation(int id);

	public abstract Animation getCloseAnimation(int id);

	/**
	 * Declared for the subclasses; the stand-in posts no notification for hidden windows.
	 */
	public abstract Notification getHiddenNotification(int id);

	public abstract Intent getHiddenNotificationIntent(int id);

	/**
	 * Called before a window is shown; true cancels the show.
	 */
	public boolean onShow(int id, Window window)
	{
		return false;
	}

	/**
	 * Called before a window is hidden; true keeps it on screen.
	 */
	public boolean onHide(int id, Window window)
	{
		return false;
	}

	/**
	 * Called before a window is closed (close, closeAll, its close button); true keeps it open.
	 */
	public boolean onClose(int id, Window window)
	{
		return false;
	}

	/**
	 * Called with the new params before a window moves; true cancels the move.
	 */
	public boolean onUpdate(int id, Window window, StandOutLayoutParams params)
	{
		return false;
	}

	/**
	 * Receives sendMessage's text on the main thread, for an id that has a window.
	 */
	public void onReceiveMessage(int id, String message)
	{
	}

	/**
	 * Called when getStartActivityIntent's intent reaches the service.
	 */
	public void onStartActivity()
	{
	}

	/**
	 * An overlay window's size and place. x and y may be given as CENTER, AUTO_POSITION (the upper
	 * quarter of the display) or Integer.MAX_VALUE (the right or bottom edge); the constructor turns
	 * them into pixels from the top left, counting a WRAP_CONTENT size as 0 and MATCH_PARENT as the
	 * display.
	 */
	public class StandOutLayoutParams extends WindowManager.LayoutParams
	{
		public static final int CENTER = Integer.MIN_VALUE;
		public static final int AUTO_POSITION = Integer.MIN_VALUE + 1;

		private int m_flags;

		public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos)
		{
			this(id, w, h, xpos, ypos, 0, 0);
		}

		/**
		 * minWidth and minHeight raise a fixed width or height (0 for none).
		 */
		public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos, int minWidth, int minHeight)
		{
			super((w >= 0) ? Math.max(w, minWidth) : w, (h >= 0) ? Math.max(h, minHeight) : h,
					(Build.VERSION.SDK_INT >= 26) ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
					FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
			gravity = Gravity.TOP | Gravity.LEFT;
			x = Place(xpos, width, getDisplayWidth());
			y = Place(ypos, height, getDisplayHeight());
		}

		private int Place(int pos, int size, int display)
		{
			size = (size == MATCH_PARENT) ? display : Math.max(size, 0);
			if (pos == CENTER)
				return (display - size) / 2;
			if (pos == AUTO_POSITION)
				return (display - size) / 4;
			if (pos == Integer.MAX_VALUE)
				return display - size;
			return pos;
		}

		private int getDisplayWidth()
		{
			return getResources().getDisplayMetrics().widthPixels;
		}

		public int getDisplayHeight()
		{
			return getResources().getDisplayMetrics().heightPixels;
		}
	}
}
