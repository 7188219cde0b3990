/*
 * Lays out every item of a ListAdapter side by side in one horizontal LinearLayout inside a
 * sideways scroll view. setAdapter moves the observer to the new adapter and fills at once. Every
 * later change or invalidation fills again, offering each position's current child to getView for
 * reuse.
 */
package com.calvanor.sprite.control;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of an adapter's views, side by side, scrolling sideways. The views are built again, each
 * reusing the one in its place, whenever the adapter's data changes.
 */
public class DummyTwoWayView extends HorizontalScrollView
{
	private LinearLayout m_row = null;
	private ListAdapter m_adapter = null;

	private DataSetObserver m_observer = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			fill();
		}

		@Override
		public void onInvalidated()
		{
			fill();
		}
	};

	public DummyTwoWayView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		m_row = new LinearLayout(context);
		m_row.setOrientation(LinearLayout.HORIZONTAL);
		addView(m_row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter)
	{
		if (m_adapter != null)
			m_adapter.unregisterDataSetObserver(m_observer);
		m_adapter = adapter;
		if (m_adapter != null)
			m_adapter.registerDataSetObserver(m_observer);
		fill();
	}

	private void fill()
	{
		// A null adapter counts as empty, so the trim below removes every child.
		int count = m_adapter == null ? 0 : m_adapter.getCount();
		for (int i = 0; i < count; i++)
		{
			View old = m_row.getChildAt(i);
			View view = m_adapter.getView(i, old, m_row);
			if (view != old)
			{
				if (old != null)
					m_row.removeViewAt(i);
				m_row.addView(view, i);
			}
		}
		// Drops children past the new count: five children and a count of three remove positions 3
		// and 4.
		if (m_row.getChildCount() > count)
			m_row.removeViews(count, m_row.getChildCount() - count);
	}
}
