/*
 * Shows an update notice whose fields are set by getInstance and read later in onCreateView, so
 * the dialog should be built through getInstance. onCreateView fills the version and description,
 * and makes the title, the close button and the confirm button dismiss the dialog; confirm first
 * logs and opens the url. onLayout sizes the window to the screen below the status bar.
 */
package com.calvanor.sprite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import gardatec.util.jnilog;
import gardatec.util.jniutil;

/**
 * Tells of a newer release: its version and description. The confirm button opens the download
 * url; the title and the close button dismiss the dialog.
 */
public class DummyUpdateDialog extends DummyDialog
{
	/**
	 * These start empty, so a dialog built without getInstance shows blank texts and opens an
	 * empty url.
	 */
	String m_url = "";
	String m_version = "";
	String m_desc = "";

	/**
	 * The url comes decoded, the version and description as the server sent them.
	 */
	public static DummyUpdateDialog getInstance(String url, String version, String desc)
	{
		DummyUpdateDialog dialog = new DummyUpdateDialog();
		dialog.m_url = url;
		dialog.m_version = version;
		dialog.m_desc = desc;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// requestFeature must come before the dialog's content is set.
		if (getDialog() != null)
		{
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			// The transparent window background leaves only the inflated layout's own drawing
			// visible.
			getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}

		// With attachToRoot false, the container only supplies layout parameters; the returned
		// view is attached by the caller.
		View view = inflater.inflate(R.layout.update_dialog, container, false);

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DummyUpdateDialog.this.dismiss();
			}
		});

		ImageButton close = (ImageButton) view.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DummyUpdateDialog.this.dismiss();
			}
		});

		TextView version = (TextView) view.findViewById(R.id.version);
		version.setText(m_version);

		TextView description = (TextView) view.findViewById(R.id.description);
		description.setText(m_desc);

		Button confirm = (Button) view.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// m_url is read when the button is tapped, not when the view is built.
				jnilog.Debug("Open the update url " + m_url);
				jniutil.OpenUrl(m_url);
				DummyUpdateDialog.this.dismiss();
			}
		});

		return view;
	}

	@Override
	public WindowManager.LayoutParams onLayout()
	{
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.x = 0;
		params.y = 0;
		params.width = jniutil.GetDisplayWidth();
		// The height leaves out the status bar; a 1920 pixel display with a 72 pixel bar gives
		// 1848.
		params.height = jniutil.GetDisplayHeight() - jniutil.getStatusBarHeight();
		return params;
	}
}
