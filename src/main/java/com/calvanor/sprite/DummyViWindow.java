/*
 * Connects the native window manager in jnivinativecontrol to StandOut floating windows. Open
 * binds a WindowHandler. The handler's Create copies the native window's name, title, position,
 * size, view and flags into a Data and creates a DummyViWindow window, storing the returned id on
 * the native handle. Show, Hide, Close, messages and touch moves then reach that window through
 * the id. The StandOut callbacks createAndAttachView, getFlags, getParams and getTitle read the
 * same Data back by window id. onReceiveMessage handles the "set_position" request.
 */
package com.calvanor.sprite;

import android.app.Service;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calvanor.sprite.window.DummyMultiWindow;

import gardatec.util.jnilog;
import gardatec.util.jniportabledoc;
import gardatec.util.jnivinativecontrol;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class DummyViWindow extends DummyMultiWindow
{
	/**
	 * Binds a new handler instance on each call; Close unbinds it.
	 */
	public static void Open()
	{
		jnivinativecontrol.viwindowmanager.SharedInstance().BindHandler( new WindowHandler() );
	}

	public static void Close()
	{
		jnivinativecontrol.viwindowmanager.SharedInstance().UnbindHandler();
	}
	
	public static class WindowHandler implements jnivinativecontrol.viwindowmanager.handler
	{
		@Override
		public boolean Create(jnivinativecontrol.viwindow win)
		{
			// The Data carries the native properties that the StandOut callbacks later look up by
			// window id.
			Data data = new Data(win.GetName(), win.GetTitle(), win.GetX(), win.GetY(), win.GetWidth(), win.GetHeight(), win.GetView(), win.GetFlag());
			int windowId = CreateWindow(DummyViWindow.class, data);
			// Saving the id on the native handle lets every later handler call address the same
			// StandOut window.
			win.SetWindowId(windowId);
			// Returns true whatever id CreateWindow produced.
			return(true);
		}

		@Override
		public void Show(jnivinativecontrol.viwindow handle)
		{			
			ShowWindow(handle.GetWindowId(), DummyViWindow.class);
		}

		@Override
		public void Hide(jnivinativecontrol.viwindow handle)
		{			
			HideWindow(handle.GetWindowId(), DummyViWindow.class);
		}

		@Override
		public void Close(jnivinativecontrol.viwindow handle)
		{			
			CloseWindow(handle.GetWindowId(), DummyViWindow.class);
		}

		@Override
		public void CloseAll()
		{
			CloseAllWindow(DummyViWindow.class);
		}
		

		@Override
		public void OnSendMessage(jnivinativecontrol.viwindow win, String msg)
		{
			SendMessage(win.GetWindowId(), DummyViWindow.class, msg);
		}

		@Override
		public void OnTouchesMoved(jnivinativecontrol.viwindow handle, View view, MotionEvent event)
		{
			// The native view's touch moves are forwarded to StandOut's handle-move logic, and
			// only when the Data has an instance set; otherwise the event is dropped.
			Data data = (Data)DummyMultiWindow.GetData(handle.GetWindowId(), DummyViWindow.class);
			assert( data != null );
			if(data.instance != null)
			{
				data.instance.onTouchHandleMove(handle.GetWindowId(), data.instance.getWindow(handle.GetWindowId()), view, event);
			}
		}

	}
	
	@Override
	public void onReceiveMessage(int windowId, String msg)
	{
		jniportabledoc doc = new jniportabledoc(msg);
		String request = doc.GetValue("request", "");
		// Only "set_position" is acted on; other requests are ignored. A missing "x" or "y"
		// defaults to -1.
		if(request.equals("set_position"))
		{
			int x = doc.GetValue("x", -1);
			int y = doc.GetValue("y", -1);

			Window window = getWindow(windowId);
			assert(window != null);

			// The coordinates go through StandOutLayoutParams the same way getParams builds them,
			// with the current width and height kept. Only the resulting x and y are committed.
			StandOutLayoutParams param = new StandOutLayoutParams(windowId, window.getWidth(), window.getHeight(), x, y, 0, 0);			
			window.edit().setPosition(param.x, param.y).commit();
		}
	}

	@Override
	public void createAndAttachView(int windowId, FrameLayout frame)
	{
		jnilog.Current();

		Data data = (Data)GetData(windowId);
		assert(data != null);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated into the StandOut frame. The native view is then placed in its
		// R.id.frame container, and addView throws if that view already has a parent.
		View view = inflater.inflate(R.layout.sprite_vi_window, frame, true);
		LinearLayout reserved = (LinearLayout)view.findViewById(R.id.frame);
		reserved.addView(data.m_view);
	}

	@Override
	public int getFlags(int windowId)
	{
		jnilog.Current();

		Data data = (Data)GetData(windowId);
		assert(data != null);

		// Edge limits on and focus indicator off for every window. Example: ACTIONBAR_ENABLE alone
		// adds system decoration with bring-to-front on tap and with maximize, resize, logo and
		// close disabled. MOVABLE_ENABLE adds body dragging.
		int flags = StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
				| StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;

		if((data.m_flag&jnivinativecontrol.ACTIONBAR_ENABLE) != 0)
		{
			flags |= StandOutFlags.FLAG_DECORATION_SYSTEM
					  | StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP
					  | StandOutFlags.FLAG_DECORATION_MAXIMIZE_DISABLE
					  | StandOutFlags.FLAG_DECORATION_RESIZE_DISABLE
					  | StandOutFlags.FLAG_DECORATION_LOGO_DISABLE
					  | StandOutFlags.FLAG_DECORATION_CLOSE_DISABLE;
		}

		if((data.m_flag&jnivinativecontrol.MOVABLE_ENABLE) != 0)
			flags |= StandOutFlags.FLAG_BODY_MOVE_ENABLE;

		return(flags);
	}

	@Override
	public StandOutLayoutParams getParams(int windowId, Window window)
	{
		jnilog.Current();

		Data data = (Data)GetData(windowId);
		assert(data != null);

		// Position and size come from the native window as captured in Data, with 0 as both
		// minimum sizes.
		StandOutLayoutParams params = new StandOutLayoutParams(windowId, data.m_width, data.m_height, data.m_x, data.m_y, 0, 0);
		
		return(params);
	}

	@Override
	public String getTitle(int windowId)
	{
		jnilog.Current();

		Data data = (Data)GetData(windowId);

		assert(data != null);

		return(data.m_title);
	}

	/**
	 * Returning null for show, hide and close means the window appears and disappears without
	 * animation.
	 */
	@Override
	public Animation getShowAnimation(int windowId) {
		return(null);
	}
	
	@Override
	public Animation getHideAnimation(int windowId) {
		return(null);
	}
	
	@Override
	public Animation getCloseAnimation(int windowId) {
		return(null);
	}

	public static class Data extends DummyMultiWindow.Data
	{
		public String m_name = "";				//< 窗口名字
		public String m_type = "";				//< 窗口类型
		public int    m_width = -1;				//< 窗口宽度
		public int    m_height = -1;				//< 窗口高度
		public String m_title = "Hello world";	//< 标题
		public int    m_x = Integer.MIN_VALUE;	//< 窗口左边X坐标
		public int    m_y = -Integer.MAX_VALUE;	//< 窗口左边Y坐标
		public int    m_flag = 0;				//< 窗口标志
		/**
		 * Native-supplied content view, added to the window in createAndAttachView.
		 */
		public View   m_view;

		/**
		 * Overwrites every default except m_type, which stays "".
		 */
		public Data(String name, String title, int x, int y, int width, int height, View view, int flag)
		{
			m_name = name;
			m_title = title;			
			m_width = width;
			m_height = height;
			m_view = view;
			m_x = x;
			m_y = y;
			m_flag = flag;
		}
	};

	
}
