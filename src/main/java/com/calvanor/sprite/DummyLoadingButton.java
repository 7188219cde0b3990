package com.calvanor.sprite;

import android.widget.Button;

/**
 * Switches a button between a waiting state and its normal state around a request. The button
 * keeps its own click listener.
 */
public class DummyLoadingButton
{
	private Button m_button = null;
	private CharSequence m_text = null;

	public DummyLoadingButton(Button button)
	{
		m_button = button;
		m_text = button.getText();
	}

	/**
	 * Shows the text and disables the button, so a second tap sends no second request.
	 */
	public void SetLoading(String text)
	{
		m_button.setText(text);
		m_button.setEnabled(false);
	}

	/**
	 * Restores the label the button had when it was wrapped, and enables it.
	 */
	public void SetDone()
	{
		m_button.setText(m_text);
		m_button.setEnabled(true);
	}
}
