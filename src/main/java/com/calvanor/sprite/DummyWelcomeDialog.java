package com.calvanor.sprite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import gardatec.util.jniutil;

/**
 * The guide shown on the first start of each version code. Its start button closes it.
 */
public class DummyWelcomeDialog extends DummyDialog
{
	public static DummyWelcomeDialog getInstance()
	{
		DummyWelcomeDialog dialog = new DummyWelcomeDialog();
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// requestFeature must come before the dialog's content is set.
		if (getDialog() != null)
		{
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}

		View view = inflater.inflate(R.layout.welcome_dialog, container, false);

		// The guide picture is drawn in the app's language, as the loading dialog's logo is.
		ImageView image = (ImageView) view.findViewById(R.id.image);
		if (DummyAppUtil.IsChinese())
			image.setImageResource(R.drawable.guide_zh);
		else
			image.setImageResource(R.drawable.guide_en);

		Button start = (Button) view.findViewById(R.id.start);
		start.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DummyWelcomeDialog.this.dismiss();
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
		params.height = jniutil.GetDisplayHeight() - jniutil.getStatusBarHeight();
		return params;
	}
}
