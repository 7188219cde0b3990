/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout), which no registry serves.
 * Written from this project's callers: only the members they use.
 */
package wei.mark.standout.ui;

import android.content.Context;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;

/**
 * One floating window: the root view that StandOutWindow adds to the WindowManager. Its layout
 * params are the StandOutLayoutParams from getParams, kept while the window is hidden.
 */
public class Window extends FrameLayout
{
	/**
	 * The last raw touch position seen by StandOutWindow.onTouchHandleMove.
	 */
	public static class TouchInfo
	{
		public int lastX, lastY;
	}

	public final TouchInfo touchInfo = new TouchInfo();

	private final StandOutWindow m_service;
	private final int m_id;

	public Window(StandOutWindow service, int id)
	{
		super(service);
		m_service = service;
		m_id = id;
	}

	public Editor edit()
	{
		return new Editor();
	}

	/**
	 * Changes the window's position. commit asks onUpdate first (true cancels), then moves the
	 * window; a hidden window takes the new position when it is shown again.
	 */
	public class Editor
	{
		private final StandOutWindow.StandOutLayoutParams m_params = (StandOutWindow.StandOutLayoutParams) getLayoutParams();
		private int m_x = m_params.x, m_y = m_params.y;

		public int getX()
		{
			return m_x;
		}

		public int getY()
		{
			return m_y;
		}

		public Editor setPosition(int x, int y)
		{
			m_x = x;
			m_y = y;
			return this;
		}

		public void commit()
		{
			int x = m_params.x, y = m_params.y;
			m_params.x = m_x;
			m_params.y = m_y;
			if (m_service.onUpdate(m_id, Window.this, m_params))
			{
				m_params.x = x;
				m_params.y = y;
				return;
			}
			if (getParent() != null)
				((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(Window.this, m_params);
		}
	}
}
