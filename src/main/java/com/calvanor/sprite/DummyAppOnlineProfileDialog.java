package com.calvanor.sprite;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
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

/**
 * Shows an App's profile from the store: what the offline profile shows, with its size, price,
 * trial and download count. The App is passed through getInstance as a field, not through
 * arguments.
 */
public class DummyAppOnlineProfileDialog extends DummyDialog
{
	private App m_app = null;
	View m_view = null;
	Handler m_handler = new Handler();
	int m_sizeChecks = 0;

	public static DummyAppOnlineProfileDialog getInstance(final App app)
	{
		DummyAppOnlineProfileDialog f = new DummyAppOnlineProfileDialog();
		f.m_app = app;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Recreated by the system (rotation, restored process), the dialog has no App to show.
		if (m_app == null)
		{
			dismissAllowingStateLoss();
			return null;
		}

		// requestFeature must happen before the dialog's content is set.
		if (getDialog() != null)
		{
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}

		m_view = inflater.inflate(R.layout.app_online_profile_dialog, container, false);

		TextView titleText = (TextView) m_view.findViewById(R.id.title);
		String ext = jniutil.GetFileNameExt(m_app.GetName());
		if (ext.equals(""))
			titleText.setText(m_app.GetName());
		else
			titleText.setText(m_app.GetName().replace(ext, ""));
		titleText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				DummyAppOnlineProfileDialog.this.dismiss();
			}
		});

		ImageButton closeButton = (ImageButton) m_view.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DummyAppOnlineProfileDialog.this.dismiss();
			}
		});

		ImageView imageView = (ImageView) m_view.findViewById(R.id.image);
		Bitmap bitmap = m_app.GetIco();
		if (bitmap == null)
		{
			String icoex = jniutil.GetFileNameExt(m_app.GetName());
			if (icoex.equals(".dsr"))
				imageView.setImageResource(R.drawable.lua_record);
			else
				imageView.setImageResource(R.drawable.lua_bundle);
		}
		else
		{
			imageView.setImageBitmap(bitmap);
		}

		updateView();

		return m_view;
	}

	/**
	 * The size arrives with the app's detail, which the first GetSize requests; until then it is
	 * -1. The App tells only its list of the change, so the size is looked at again every half
	 * second, 20 times at most.
	 */
	class SizeCheck implements Runnable
	{
		public void run()
		{
			if (m_view != null)
				updateSize();
		}
	}

	void updateSize()
	{
		TextView sizeText = (TextView) m_view.findViewById(R.id.size);
		int size = m_app.GetSize();
		if (size >= 0)
		{
			sizeText.setText(Formatter.formatFileSize(m_view.getContext(), size));
		}
		else
		{
			sizeText.setText(jniutil.GetString(R.string.loading));
			if (m_sizeChecks < 20)
			{
				m_sizeChecks++;
				m_handler.postDelayed(new SizeCheck(), 500);
			}
		}
	}

	void updateView()
	{
		String space = DummyAppUtil.GetWordSpace();

		TextView versionText = (TextView) m_view.findViewById(R.id.version);
		versionText.setText(m_app.GetVersion());

		TextView authorText = (TextView) m_view.findViewById(R.id.author);
		authorText.setText(m_app.GetAuthor());

		TextView descText = (TextView) m_view.findViewById(R.id.app_desc);
		descText.setText(m_app.GetDesc());

		updateSize();

		// Price, trial and download count show as in the store's list, each only when the App
		// has it.
		TextView priceText = (TextView) m_view.findViewById(R.id.price);
		if (m_app.IsPriceEnabled())
		{
			priceText.setText(m_app.GetPrice() + space + jniutil.GetString(R.string.beans) + "/" + jniutil.GetString(R.string.day));
		}
		else
		{
			m_view.findViewById(R.id.price_title).setVisibility(View.GONE);
			priceText.setVisibility(View.GONE);
		}

		TextView trialText = (TextView) m_view.findViewById(R.id.trial);
		if (m_app.IsTrialEnabled())
		{
			trialText.setText(m_app.GetTrialMinutes() + space + jniutil.GetString(R.string.minutes));
		}
		else
		{
			m_view.findViewById(R.id.trial_title).setVisibility(View.GONE);
			trialText.setVisibility(View.GONE);
		}

		TextView downloadCounterText = (TextView) m_view.findViewById(R.id.download_counter);
		if (m_app.IsDownloadCounterEnabled())
		{
			downloadCounterText.setText(m_app.GetDownloadCounter() + space + jniutil.GetString(R.string.persons_installed));
		}
		else
		{
			m_view.findViewById(R.id.download_counter_title).setVisibility(View.GONE);
			downloadCounterText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView()
	{
		// Drops a pending size check, which would otherwise read a view that is gone.
		m_handler.removeCallbacksAndMessages(null);
		m_view = null;
		super.onDestroyView();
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
