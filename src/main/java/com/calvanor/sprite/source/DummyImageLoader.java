/*
 * Loads an icon identified by md5 on demand. GetImage first checks DummyTalk's local image store
 * and starts a DummyTalk download when nothing is stored there. The download listener then stores
 * the bitmap and calls the Listener's OnImage so the owner can redraw.
 */
package com.calvanor.sprite.source;

import android.graphics.Bitmap;

import com.calvanor.sprite.DummyTalk;

import gardatec.util.jnilistener;
import gardatec.util.jnilog;
import gardatec.util.jniportabledoc;

public class DummyImageLoader
{
	public static final int STATUS_DEFAULT = 0x0;
	public static final int STATUS_DOWNLOADING = 0x1;
	public static final int STATUS_DOWNLOADED = 0x2;
	
	public interface Listener
	{
		public void OnImage();
	}
	
	Listener m_image_listener;
	
	String m_image_file_md5 = "";
	Bitmap m_image_file = null;
	int m_image_file_status = STATUS_DEFAULT;
	
	DummyImageLoader(Listener image_listener, String image_file_md5)
	{
		m_image_listener = image_listener;
		
		m_image_file_md5 = image_file_md5;
		m_image_file_status = STATUS_DEFAULT;
	}
	
	/**
	 * On success the bitmap is read from the local store again by its md5.
	 */
	private class DownloadListener extends jnilistener
	{
		public void OnMessage(String str)
		{
			jniportabledoc jdoc = new jniportabledoc(str);
			if(jdoc.GetValue("status", "").equals("success"))
			{
				jnilog.Debug("ico has been downloaded");
				
				m_image_file = DummyTalk.QueryImage(m_image_file_md5);
				m_image_file_status = STATUS_DOWNLOADED;
				m_image_listener.OnImage();
			}
			else
			{
				// A failed download is tried again at the next GetImage.
				m_image_file_status = STATUS_DEFAULT;
			}
		}
	}
	
	/**
	 * Returns null while a download runs or right after one starts. A bitmap found in the local
	 * store marks the loader DOWNLOADED, so later calls return it directly.
	 */
	public Bitmap GetImage()
	{
		if(m_image_file_status == STATUS_DOWNLOADING)
		{
			return null;
		}
		else
		{
			if(m_image_file_status == STATUS_DOWNLOADED)
			{
				return m_image_file;
			}
			else
			{
				if(m_image_file == null)
				{
					m_image_file = DummyTalk.QueryImage(m_image_file_md5);

					if(m_image_file == null)
					{
						jnilog.Debug("Start to download the ico ...");
						
						m_image_file_status = STATUS_DOWNLOADING;
						
				    	DummyTalk.DownloadImage(m_image_file_md5, new DownloadListener());
					}
				}
				else
				{
					m_image_file_status = STATUS_DOWNLOADED;
				}
				
				return m_image_file;
			}
		}
	}
}
