package com.calvanor.sprite;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvanor.sprite.control.DummyAutoImageIndicator;
import com.calvanor.sprite.control.DummyPager;
import com.calvanor.sprite.source.DummyAdSource;

import java.util.ArrayList;

import gardatec.util.jnilog;

/**
 * The home page: the server's ads as pictures that advance by themselves.
 */
public class DummyHome extends DummyPager
{
	private static final String ARG_POSITION = "position";

	DummyAdSource m_adSource = null;
	DummyAutoImageIndicator m_indicator = null;
	boolean m_shown = false;

	public static DummyHome newInstance(int position)
	{
		DummyHome home = new DummyHome();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		home.setArguments(args);
		return home;
	}

	/**
	 * The ads are asked for once per page; a view built again shows the same ones.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_adSource = new DummyAdSource();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.image_gallery, container, false);
		m_indicator = (DummyAutoImageIndicator) view.findViewById(R.id.indicator);
		m_shown = false;

		m_adSource.SetStateListener(new DummyAdSource.StateListener()
		{
			public void OnChange(DummyAdSource.Ad ad)
			{
				if (ad == null)
				{
					// Sent after each ad of a reply is added; the pages are built once the
					// whole reply is in.
					m_indicator.post(new Runnable()
					{
						public void run()
						{
							ShowAds();
						}
					});
				}
				else if (m_shown && ad.GetPreview() != null)
				{
					m_indicator.setCurrentImage(ad.GetIndex(), ad.GetPreview());
				}
			}
		});

		ShowAds();
		return view;
	}

	/**
	 * Builds one page per ad, a placeholder until its picture has loaded, and starts the
	 * indicator. Without ads nothing is built; the pages are built once per view.
	 */
	void ShowAds()
	{
		if (m_shown || m_adSource.Get(0) == null)
			return;

		ArrayList<Integer> pages = new ArrayList<Integer>();
		while (m_adSource.Get(pages.size()) != null)
			pages.add(R.drawable.demo_preview_01);
		m_indicator.setupLayoutByDrawable(pages);

		// GetPreview starts the download of a picture that is not cached yet.
		for (int i = 0; i < pages.size(); i++)
		{
			Bitmap preview = m_adSource.Get(i).GetPreview();
			if (preview != null)
				m_indicator.setCurrentImage(i, preview);
		}

		jnilog.Debug("Show " + pages.size() + " ads");
		m_indicator.show();
		m_shown = true;
	}
}
