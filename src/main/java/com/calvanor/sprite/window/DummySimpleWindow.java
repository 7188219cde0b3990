/*
 * Drives one StandOut window with the fixed id 0 and tracks whether it is closed, shown or hidden.
 * The static calls set the state right after asking the service to act, and the onShow, onHide and
 * onClose callbacks set it again when the service reports the change. STATE is one static field,
 * so every subclass shares a single state value.
 */
package com.calvanor.sprite.window;

import com.calvanor.sprite.DummyAppContext;

import gardatec.util.jnilog;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

public class DummySimpleWindow extends DummyWindow {
	
	public static final int STATE_CLOSED = 0;
	public static final int STATE_SHOW = 1;
	public static final int STATE_HIDDEN = 2;
	public static int STATE = STATE_CLOSED;
	
	public static void SetState(int state) {
		STATE = state;
	}
	
	public static int GetState() {
		return STATE;
	}
	
	public static int GetId() {
		return 0;
	}
	
	/**
	 * Does nothing when the window is already shown, so repeated calls send only one show request.
	 */
	static public void ShowWindow(Class<? extends DummySimpleWindow> clazz) {
		if (GetState() == STATE_HIDDEN || GetState() == STATE_CLOSED) {
			show(DummyAppContext.GetContext(), clazz, GetId());
			SetState(STATE_SHOW);
		}
	}
	
	static public void HideWindow(Class<? extends DummySimpleWindow> clazz) {
		if (GetState() == STATE_SHOW) {
			hide(DummyAppContext.GetContext(), clazz, GetId());
			SetState(STATE_HIDDEN);
		}
	}
	
	/**
	 * Closes and resets the state whatever the current state is.
	 */
	static public void CloseWindow(Class<? extends DummySimpleWindow> clazz) {
		close(DummyAppContext.GetContext(), clazz, GetId());
		SetState(STATE_CLOSED);
	}
	
	static public void CloseAllWindow(Class<? extends DummySimpleWindow> clazz) {
		closeAll(DummyAppContext.GetContext(), clazz);
		SetState(STATE_CLOSED);
	}
	
	static public void SendMessage(Class<? extends DummySimpleWindow> clazz, String message) {
		sendMessage(DummyAppContext.GetContext(), clazz, message, GetId());
	}
	
	/**
	 * Set once, by the first onShow, and kept afterwards.
	 */
	private static DummySimpleWindow m_instance = null;
	
	static public DummySimpleWindow GetInstance() {
		return m_instance;
	}
	
	/**
	 * Id 0 matches GetId, the only id this class uses.
	 */
	public Window GetWindow() {
		return getWindow(0);
	}

	@Override
	public boolean onShow(int id, Window window) {
		jnilog.Current();
		if (m_instance == null) m_instance = this;
		STATE = STATE_SHOW;
		return false;
	}

	@Override
	public boolean onHide(int id, Window window) {
		jnilog.Current();
		STATE = STATE_HIDDEN;
		return false;
	}

	@Override
	public boolean onClose(int id, Window window) {
		jnilog.Current();
		STATE = STATE_CLOSED;
		return false;
	}

	@Override
	public boolean onUpdate(int id, Window window, StandOutWindow.StandOutLayoutParams params) {
		return false;
	}
}
