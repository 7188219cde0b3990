package com.calvanor.sprite.control;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;

/**
 * An image indicator that moves to the next page by itself every few seconds, from the last page
 * back to the first. A page the user has turned to stays for one more interval at least.
 */
public class DummyAutoImageIndicator extends DummyImageIndicator
{
	private static final int  MESSAGE_NEXT = 0;
	private static final long INTERVAL     = 5000;

	private BroadcastHandler broadcastHandler = new BroadcastHandler(this);
	/**
	 * The page seen at the last turn; another page now means the user has turned it since.
	 */
	private int lastIndex = 0;

	public DummyAutoImageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Shows the pages and starts advancing them.
	 */
	@Override
	public void show()
	{
		super.show();
		start();
	}

	private void start()
	{
		broadcastHandler.removeMessages(MESSAGE_NEXT);
		lastIndex = getCurrentIndex();
		if (getTotalCount() > 1)
			broadcastHandler.sendEmptyMessageDelayed(MESSAGE_NEXT, INTERVAL);
	}

	/**
	 * Each message moves one page on, unless the user has turned the page since the last one.
	 */
	void handleMessage(Message msg)
	{
		if (getCurrentIndex() == lastIndex)
		{
			lastIndex = (getCurrentIndex() + 1) % getTotalCount();
			getViewPager().setCurrentItem(lastIndex, true);
		}
		else
		{
			lastIndex = getCurrentIndex();
		}
		broadcastHandler.sendEmptyMessageDelayed(MESSAGE_NEXT, INTERVAL);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		start();
	}

	/**
	 * A page out of sight stops advancing until it is attached again.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		broadcastHandler.removeMessages(MESSAGE_NEXT);
		super.onDetachedFromWindow();
	}
}
