package com.calvanor.sprite.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanor.sprite.R;

/**
 * A list that asks its listener for more rows when the user reaches its last row. Its footer is
 * added once, before any adapter, and stays, so the list always wraps its adapter in a
 * HeaderViewListAdapter; only the footer's label shows and hides.
 */
public class DummyLoadMoreListView extends ListView
{
	public interface LoadMoreListener
	{
		void onLoadMoreStart();
		void onLoadMoreEnd();
	}

	private LoadMoreListener m_listener = null;
	private TextView m_label = null;
	private boolean m_loading = false;
	/**
	 * The row count when the last load started; the list asks again by itself only when it has
	 * grown since, or when the user scrolls.
	 */
	private int m_loadCount = -1;
	private int m_scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	public DummyLoadMoreListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		View footer = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
		m_label = (TextView) footer.findViewById(R.id.load_more_label);
		m_label.setVisibility(View.GONE);
		addFooterView(footer, null, false);

		setOnScrollListener(new ScrollListener());
	}

	public void setLoadMoreListener(LoadMoreListener listener)
	{
		m_listener = listener;
	}

	/**
	 * Starts a load: shows the loading label and calls onLoadMoreStart. Ignored while a load is
	 * running or when no listener is set. The listener may complete the load before this returns.
	 */
	public void LoadMore()
	{
		if (m_loading || m_listener == null)
			return;

		m_loading = true;
		m_loadCount = getCount();
		m_label.setText(R.string.loading);
		m_label.setVisibility(View.VISIBLE);
		m_listener.onLoadMoreStart();
	}

	/**
	 * Ends the running load: true when a page loaded or there is nothing more, false when the
	 * request failed, which the label then tells.
	 */
	public void LoadMoreComplete(boolean result)
	{
		m_loading = false;
		if (result)
		{
			m_label.setVisibility(View.GONE);
		}
		else
		{
			m_label.setText(R.string.load_more_failed);
			m_label.setVisibility(View.VISIBLE);
		}
		if (m_listener != null)
			m_listener.onLoadMoreEnd();
	}

	/**
	 * Scrolls come also from layout passes; the check runs after the pass, once.
	 */
	private class ScrollListener implements AbsListView.OnScrollListener
	{
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			m_scrollState = scrollState;
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			removeCallbacks(m_checkEnd);
			post(m_checkEnd);
		}
	}

	private Runnable m_checkEnd = new Runnable()
	{
		public void run()
		{
			// The last row (the footer) is in sight.
			int count = getCount();
			if (count > 0 && getLastVisiblePosition() >= count - 1)
			{
				if (m_scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || count != m_loadCount)
					LoadMore();
			}
		}
	};
}
