package com.calvanor.sprite.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.sprite.R;

import java.util.Locale;

/**
 * The tab strip of a ViewPager: one tab per page, titled by the adapter's getPageTitle. A tap on a
 * tab selects its page; a bar under the tabs follows the pager as it moves, and the strip scrolls
 * to keep the current tab in sight. Lines are drawn between the tabs and under the whole strip.
 */
public class DummyPagerSliding extends HorizontalScrollView
{
	private LinearLayout m_tabs = null;
	private ViewPager m_pager = null;
	private Paint m_paint = new Paint();

	/**
	 * The page the bar starts from, and how far (0 to 1) it has moved toward the next one.
	 */
	private int m_position = 0;
	private float m_offset = 0f;
	private int m_scrollState = ViewPager.SCROLL_STATE_IDLE;

	private int m_indicatorColor;
	private int m_underlineColor;
	private int m_dividerColor;
	private int m_textColor = 0xFF666666;
	private int m_indicatorHeight;
	private int m_underlineHeight;
	private int m_dividerPadding;
	private int m_tabPadding;
	private int m_scrollOffset;
	private int m_tabBackground;
	private boolean m_shouldExpand;
	private boolean m_textAllCaps;

	public DummyPagerSliding(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		m_tabs = new LinearLayout(context);
		m_tabs.setOrientation(LinearLayout.HORIZONTAL);
		addView(m_tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSliding);
		m_indicatorColor  = a.getColor(R.styleable.PagerSliding_pstsIndicatorColor, 0xFF666666);
		m_underlineColor  = a.getColor(R.styleable.PagerSliding_pstsUnderlineColor, 0x1A000000);
		m_dividerColor    = a.getColor(R.styleable.PagerSliding_pstsDividerColor, 0x1A000000);
		m_indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSliding_pstsIndicatorHeight, (int) (4 * density));
		m_underlineHeight = a.getDimensionPixelSize(R.styleable.PagerSliding_pstsUnderlineHeight, (int) (1 * density));
		m_dividerPadding  = a.getDimensionPixelSize(R.styleable.PagerSliding_pstsDividerPadding, (int) (12 * density));
		m_tabPadding      = a.getDimensionPixelSize(R.styleable.PagerSliding_pstsTabPaddingLeftRight, (int) (20 * density));
		m_scrollOffset    = a.getDimensionPixelSize(R.styleable.PagerSliding_pstsScrollOffset, (int) (50 * density));
		m_tabBackground   = a.getResourceId(R.styleable.PagerSliding_pstsTabBackground, R.drawable.tab_background);
		m_shouldExpand    = a.getBoolean(R.styleable.PagerSliding_pstsShouldExpand, false);
		m_textAllCaps     = a.getBoolean(R.styleable.PagerSliding_pstsTextAllCaps, false);
		a.recycle();
	}

	/**
	 * Builds the tabs from the pager's adapter, which must be set first, and follows the pager
	 * from now on.
	 */
	public void setViewPager(ViewPager pager)
	{
		m_pager = pager;
		m_pager.setOnPageChangeListener(new PageListener());

		m_tabs.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			String title = String.valueOf(adapter.getPageTitle(i));
			if (m_textAllCaps)
				title = title.toUpperCase(Locale.getDefault());

			TextView tab = new TextView(getContext());
			tab.setText(title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			final int position = i;
			tab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					m_pager.setCurrentItem(position);
				}
			});
			m_tabs.addView(tab);
		}

		m_position = pager.getCurrentItem();
		m_offset = 0f;
		updateTabs();
	}

	/**
	 * True spreads the tabs over the strip's width; false gives each tab its text's width.
	 */
	public void setShouldExpand(boolean shouldExpand)
	{
		m_shouldExpand = shouldExpand;
		updateTabs();
	}

	public void setTextColor(int color)
	{
		m_textColor = color;
		updateTabs();
	}

	public void setDividerColor(int color)
	{
		m_dividerColor = color;
		invalidate();
	}

	public void setIndicatorColor(int color)
	{
		m_indicatorColor = color;
		invalidate();
	}

	public void setUnderlineColor(int color)
	{
		m_underlineColor = color;
		invalidate();
	}

	private void updateTabs()
	{
		for (int i = 0; i < m_tabs.getChildCount(); i++)
		{
			TextView tab = (TextView) m_tabs.getChildAt(i);
			if (m_shouldExpand)
				tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			else
				tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			tab.setBackgroundResource(m_tabBackground);
			tab.setPadding(m_tabPadding, 0, m_tabPadding, 0);
			tab.setTextColor(m_textColor);
		}
		invalidate();
	}

	/**
	 * Scrolls the strip so the bar sits m_scrollOffset from its left edge (the first tab stays at
	 * the edge).
	 */
	private void scrollToTab()
	{
		View tab = m_tabs.getChildAt(m_position);
		if (tab == null)
			return;
		int x = tab.getLeft() + (int) (m_offset * tab.getWidth());
		if (m_position > 0 || m_offset > 0)
			x -= m_scrollOffset;
		scrollTo(x, 0);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int count = m_tabs.getChildCount();
		if (count == 0 || m_position >= count)
			return;

		int height = getHeight();

		m_paint.setColor(m_underlineColor);
		canvas.drawRect(0, height - m_underlineHeight, m_tabs.getWidth(), height, m_paint);

		// The bar lies under the current tab, moved toward the next tab by the page offset.
		View tab = m_tabs.getChildAt(m_position);
		float left = tab.getLeft();
		float right = tab.getRight();
		if (m_offset > 0f && m_position + 1 < count)
		{
			View next = m_tabs.getChildAt(m_position + 1);
			left += (next.getLeft() - left) * m_offset;
			right += (next.getRight() - right) * m_offset;
		}
		m_paint.setColor(m_indicatorColor);
		canvas.drawRect(left, height - m_indicatorHeight, right, height, m_paint);

		m_paint.setColor(m_dividerColor);
		for (int i = 0; i < count - 1; i++)
		{
			int x = m_tabs.getChildAt(i).getRight();
			canvas.drawRect(x, m_dividerPadding, x + 1, height - m_dividerPadding, m_paint);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener
	{
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			m_position = position;
			m_offset = positionOffset;
			scrollToTab();
			invalidate();
		}

		/**
		 * A page set without a scroll (the pager idle) moves the bar at once; during a scroll
		 * onPageScrolled moves it.
		 */
		public void onPageSelected(int position)
		{
			if (m_scrollState == ViewPager.SCROLL_STATE_IDLE)
			{
				m_position = position;
				m_offset = 0f;
				scrollToTab();
				invalidate();
			}
		}

		public void onPageScrollStateChanged(int state)
		{
			m_scrollState = state;
		}
	}
}
