/*
 * Shows a full-screen dialog with an App's name, icon, version, author, description and an info
 * block. getInstance stores the App only in a field, so onCreateView dismisses the dialog when
 * that field is empty. onCreateView inflates the view, which updateView then fills. Tapping the
 * title or the close button dismisses the dialog.
 */
package com.calvanor.sprite;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvanor.sprite.source.DummyAppListSource.App;

import gardatec.util.jniutil;

public class DummyAppOfflineProfileDialog extends DummyDialog {

	private App m_app = null;
	View m_view = null;

	/**
	 * Creates the dialog with its App set directly on the field; nothing goes into the fragment
	 * arguments.
	 */
	public static DummyAppOfflineProfileDialog getInstance(final App app) {
        DummyAppOfflineProfileDialog f = new DummyAppOfflineProfileDialog();
        f.m_app = app;
        return f;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Recreated by the system (rotation, restored process), the dialog has no App to show.
		if (m_app == null) {
			dismissAllowingStateLoss();
			return null;
		}

		// getDialog() is null when the fragment is not shown as a dialog; the no-title feature
		// must be requested before the window's content is set.
		if (getDialog() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}

		// no state instance and use the member to restore the application
		m_view = inflater.inflate(R.layout.app_offline_profile_dialog, container, false);

		TextView titleText = (TextView) m_view.findViewById(R.id.title);
		// The title shows the name without its extension text.
		String ext = jniutil.GetFileNameExt(m_app.GetName());
        if (ext.equals(""))
        	titleText.setText(m_app.GetName());
		else
	     	titleText.setText(m_app.GetName().replace(ext, ""));
		titleText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DummyAppOfflineProfileDialog.this.dismiss();
			}
		});
		
		ImageButton closeButton = (ImageButton) m_view.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DummyAppOfflineProfileDialog.this.dismiss();
			}
		});

		ImageView imageView = (ImageView) m_view.findViewById(R.id.image);
		Bitmap bitmap = m_app.GetIco();
		// Same icon fallback as the list rows: names ending in .dsr get the record drawable, all
		// others the bundle drawable.
		if (bitmap == null) {
			String icoex = jniutil.GetFileNameExt(m_app.GetName());
			if (icoex.equals(".dsr")) {
				imageView.setImageResource(R.drawable.lua_record);
			} else {
				imageView.setImageResource(R.drawable.lua_bundle);
			}
		} else {
			imageView.setImageBitmap(bitmap);
		}

		updateView();

		return m_view;
	}

	/**
	 * Needs m_view to be inflated first, so it works only after onCreateView.
	 */
	void updateView() {
		TextView versionText = (TextView) m_view.findViewById(R.id.version);
		versionText.setText(m_app.GetVersion());

		TextView authorText = (TextView) m_view.findViewById(R.id.author);
		authorText.setText(m_app.GetAuthor());

		TextView descText = (TextView) m_view.findViewById(R.id.app_desc);
		descText.setText(m_app.GetDesc());

		// Three lines: SDK version, author and date. The leading spaces on the second and third
		// lines align their labels under the first.
		String info = "";
		info += "SDK版本    " + m_app.GetSDKVersion() + "\n";
		info += "         作者    " + m_app.GetAuthor() + "\n";
		info += "         日期    " + m_app.GetDate() + "\n";

		TextView infoText = (TextView) m_view.findViewById(R.id.app_info);
		infoText.setText(info);
	}

    @Override
    public WindowManager.LayoutParams onLayout() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.x = 0;
        params.y = 0;

        params.width = jniutil.GetDisplayWidth();
        params.height = jniutil.GetDisplayHeight() - jniutil.getStatusBarHeight();

        return params;
    }
}
