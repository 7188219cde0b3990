/*
 * Presents a paged, server-backed app catalogue as a DummyAppListSource. LoadMore requests pages
 * of 16 through DummyTalk, and OnGetAppList parses each reply into App items appended to m_source.
 * A StateListener and a LoadMoreListener are told about changes and paging results. Each App
 * tracks its download, update and install state, drives DummyTalk downloads and Lua installs, and
 * reports progress and changes back through its owning source's OnProgress and OnChange. The
 * constructor registers the source with DummyTalk under its name, so a store refresh resets the
 * list and a user or Lua refresh recomputes each item's installed state.
 */
package com.calvanor.sprite.source;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.calvanor.sprite.DummyAppContext;
import com.calvanor.sprite.DummyTalk;
import com.calvanor.sprite.DummyUserBuyDialog;
import com.calvanor.sprite.DummyUserLoginDialog;
import com.calvanor.sprite.R;

import java.util.ArrayList;

import gardatec.util.jnilistener;
import gardatec.util.jnilog;
import gardatec.util.jniportabledoc;
import gardatec.util.jniutil;

public class DummyAppListOnlineSource implements DummyAppListSource, DummyTalk.AppStoreListener, DummyTalk.UserListener, DummyTalk.LuaListener
{
	/**
	 * Values for m_app_file_status and m_app_file_update_status. A download moves DEFAULT to
	 * DOWNLOADING, then to DOWNLOADED on a successful install or back to DEFAULT on failure.
	 */
	public static final int STATUS_DEFAULT = 0x0;
	public static final int STATUS_DOWNLOADING = 0x1;
	public static final int STATUS_DOWNLOADED = 0x2;
	
	/**
	 * Choose which counter string GetDownloadCounter reads. OnGetAppList picks DC_TOTAL when the
	 * source type is "total" and DC_MONTH for any other type.
	 */
	public static final int DC_MONTH = 0x1;
	public static final int DC_TOTAL = 0x2;
	
	/**
	 * One catalogue entry built by OnGetAppList. m_name is passed to the detail and paid-app
	 * requests, while m_name_ext (the name plus ".dsb") is used for install, run and the
	 * UserMethod checks.
	 */
	public class App implements DummyAppListSource.App, DummyImageLoader.Listener
	{
		String m_name = "";
		String m_name_ext = "";
		String m_author = "";									// author
		String m_class_name = "";								// class name
		String m_desc = "";								    	// description
		String m_version = "";									// version
		String m_date = "";										// date
		String m_trial_minutes = "";							// trial minutes
		String m_price_per_day = "";							// price per day
		
		String m_app_file_md5 = "";								// app file
		int m_app_file_status = STATUS_DEFAULT;
		int m_app_file_update_status = STATUS_DEFAULT;
		
		DummyImageLoader m_image_file = null;					// image
		
		/**
		 * Counters arrive as strings. m_dc_this becomes 1 once this item's download has been
		 * requested, and GetDownloadCounter adds it to the stored count.
		 */
		String m_dc_month = "0";                      	    	// dc month
		String m_dc_total = "0";                      	    	// dc total
		int m_dc_this = 0x0;
		int m_dc_type = DC_TOTAL;
		
		/**
		 * Stays -1 until a detail reply supplies the size; m_detailLoaded makes GetSize send that
		 * request at most once.
		 */
		int m_size = -1;						    			// file size
		boolean m_detailLoaded = false;				    		// detail
		
		Object m_tag = null;
		
		/**
		 * -1 means no known expiry. GetExpireMinutes fills it from the paid-app reply, and Update
		 * clears it.
		 */
		int m_expire_minutes = -1;
		
		/**
		 * Created on the first OnInstall, so it binds to the Looper of the thread that first calls
		 * OnInstall.
		 */
		Handler m_handler = null;
		
		DummyAppListOnlineSource m_source;
		
		App(String name, String name_ext, int dc_type, DummyAppListOnlineSource source)
		{
			m_name = name;
			m_name_ext = name_ext;
			m_dc_type = dc_type;
			m_source = source;
		}
		
		/**
		 * Derives state from the local package store: empty "name" info counts as not installed.
		 * Any update mark is dropped, and the expiry is forgotten so the next
		 * IsExpireMinutesEnabled fetches it again.
		 */
		public void Update()
		{
			jnilog.Current();
			
			if(DummyTalk.LuaGetPackageInfo(m_name_ext, "name").equals(""))
			{
				m_app_file_status = STATUS_DEFAULT;
				m_app_file_update_status = STATUS_DEFAULT;
			}
			else
			{
				m_app_file_status = STATUS_DOWNLOADED;
				m_app_file_update_status = STATUS_DEFAULT;
			}
			
			m_expire_minutes = -1;
		}
		
		// --------------------------------------------------------------
		// Interface
		// --------------------------------------------------------------
		public void SetTag(Object tag)
		{
			m_tag = tag;
		}
		
		public Object GetTag()
		{
			return m_tag;
		}
		
		public String GetName()
		{
			return m_name_ext;
		}
		
		public String GetDesc()
		{
			return m_desc;
		}
		
		public String GetVersion()
		{
			return m_version;
		}
		
		public String GetSDKVersion()
		{
			return "";
		}
		
		public String GetDate()
		{
			return m_date;
		}
		
		public String GetAuthor()
		{
			return m_author;
		}
		
		public Bitmap GetIco()
		{
			return m_image_file == null ? null : m_image_file.GetImage();
		}
		
		public String GetTrialMinutes()
		{
			return m_trial_minutes;
		}
		
		public String GetPrice()
		{
			return m_price_per_day;
		}
		
		public boolean IsPriceEnabled()
		{
			return DummyTalk.UserMethod3(m_name_ext);
		}
		
		public boolean IsBuyEnabled()
		{
			return DummyTalk.UserMethod3(m_name_ext) && DummyTalk.IsLogin();
		}
		
		public boolean IsTrialEnabled()
		{
			return DummyTalk.UserMethod3(m_name_ext);
		}
		
		/**
		 * When the cached expiry is -1 this starts a fetch, so the first call can return false. A
		 * later reply that changes the value calls OnChange, and the view can then ask again.
		 */
		public boolean IsExpireMinutesEnabled()
		{
			boolean res = false;
			
			if(DummyTalk.UserMethod3(m_name_ext))
			{
				if(m_expire_minutes == -1)
				{
					GetExpireMinutes();
				}
				
				if(m_expire_minutes != -1 && DummyTalk.IsLogin())
				{
					res = true;
				}
			}
			
			return res;
		}
		
		/**
		 * Sends a paid-app query and returns whatever m_expire_minutes holds when the call
		 * returns. The reply calls OnChange only when the value actually changes, and any
		 * non-success reply resets it to -1.
		 */
		public int GetExpireMinutes()
		{
			class Listener extends jnilistener
			{
				public void OnMessage(String str)
				{
					jniportabledoc jdoc = new jniportabledoc(str);
					
					if(jdoc.GetValue("status", "").equals("success"))
					{
						int last_expire_minutes = jdoc.GetValue("expire_minutes", -1);
						if(last_expire_minutes != m_expire_minutes)
						{
							m_expire_minutes = last_expire_minutes;
							
							OnChange();
						}
					}
					else
					{
						if(-1 != m_expire_minutes)
						{
							m_expire_minutes = -1;
							
							OnChange();
						}
					}
				}
			}
			
	    	DummyTalk.GetUserPaidApp(m_name, new Listener());
			
			return m_expire_minutes;
		}
		
		public void RunApp()
		{
			// Root and the runtime must both be available first. Otherwise a RootTask is started,
			// and its OnRoot calls RunApp again only if both now hold.
			if(!DummyTalk.IsRootObtained() || !DummyTalk.IsRuntimeStarted()) // need obtain root first
			{
				class RootTask extends DummyTalk.RootTask
				{
					public void OnRoot()
					{
						if(DummyTalk.IsRootObtained() && DummyTalk.IsRuntimeStarted()) // obtain root ok
						{
							RunApp(); // re-run the app again
						}
					}
				}
				
				new RootTask().Start();
				return;
			}
			
			if(DummyTalk.UserMethod3(m_name_ext)) // if it is paid app
			{
				// check network connection 
				if(!jniutil.IsNetworkConnected())
				{
					jniutil.Toast(jniutil.GetString(R.string.network_disconnected));
					return;
				}
				
				// check if it is user login
				if(!DummyTalk.IsLogin())
				{
					DummyUserLoginDialog loginDialog = DummyUserLoginDialog.getInstance();
					DummyUserLoginDialog.Show((FragmentActivity)DummyAppContext.GetActivity(), loginDialog, "user_login_dialog");
					jniutil.Toast(jniutil.GetString(R.string.user_not_login));
					
					return;
				}
				
				// check if it is expired
	    	    if(DummyTalk.UserMethod4(m_name_ext))
				{
					DummyTalk.RunApp(m_name_ext);
				}
	    	    else 
	    	    {
	    	    	class Listener extends DummyTalk.UserMethod5DelegateListener
	    	    	{
	    	    		/**
	    	    		 * Shadows App.m_name and holds the name with extension passed to the
	    	    		 * constructor, which is the name DummyTalk.RunApp receives.
	    	    		 */
	    	    		String m_name = "";
	    	    		
	    	    		public Listener(String name)
	    	    		{
	    	    			m_name = name;
	    	    		}
	    	    		
	    	    		@Override
	        	    	public void OnStatus(String status)
	    	    		{
	    	    			if(status.equals("success")) // it is paid for app
		    	    	    {
		    	    	    	DummyTalk.RunApp(m_name);
		    	    	    }
	    	    			else if(status.equals("lack of time"))
	    	    			{
	    	    				DummyUserBuyDialog buyDialog = DummyUserBuyDialog.getInstance(App.this.GetName(), App.this.GetPrice());
		    	    			DummyUserBuyDialog.Show((FragmentActivity)DummyAppContext.GetActivity(), buyDialog, "user_buy_dialog");
	    	    			}
	    	    		}
	    	    	}
	    	    	
	    	    	DummyTalk.UserMethod5Delegate(m_name_ext, new Listener(m_name_ext));
	    	    }
			}
			else
			{
				DummyTalk.RunApp(m_name_ext);
			}
		}
		
		/**
		 * A download starts only from STATUS_DEFAULT, so repeated calls while downloading or after
		 * installing do nothing. The listener handles three reply kinds: success installs the
		 * file, progress forwards the value, and anything else recomputes state through Update.
		 */
		public void DownloadApp()
		{
			if(m_app_file_status == STATUS_DEFAULT)
			{
				m_app_file_status = STATUS_DOWNLOADING;
				
				OnChange();
				OnProgress(0);
				
				class Listener extends jnilistener
				{
					public void OnMessage(String str)
					{
						jniportabledoc jdoc = new jniportabledoc(str);
						
						if(jdoc.GetValue("status", "").equals("success"))
						{
							// The downloaded file is located by its md5 and installed under
							// m_name_ext. A failed install returns the item to STATUS_DEFAULT so
							// it can be downloaded again.
							String path = DummyTalk.QueryApp(m_app_file_md5);
							if(DummyTalk.LuaInstall(path, m_name_ext))
							{
								m_app_file_status = STATUS_DOWNLOADED;
								OnInstall();
							}
							else
							{
								m_app_file_status = STATUS_DEFAULT;
								OnChange();
							}
						}
						else if(jdoc.GetValue("status", "").equals("progress"))
						{
							int progress = jdoc.GetValue("progress", 0);	
							OnProgress(progress);
						}
						else
						{
							// error
							
							Update();
							OnChange();
						}
					}
				}
				
		    	DummyTalk.DownloadApp(m_app_file_md5, new Listener());
				
				// Set as soon as the request is sent, whatever the outcome of the download.
				m_dc_this = 0x1;
			}
		}
		
		/**
		 * Follows the same flow as DownloadApp but is tracked in m_app_file_update_status, so
		 * m_app_file_status stays DOWNLOADED during the update. An error only returns the update
		 * state to DEFAULT.
		 */
		public void UpdateApp()
		{
			if(m_app_file_update_status == STATUS_DEFAULT)
			{
				m_app_file_update_status = STATUS_DOWNLOADING;
				
				OnChange();
				OnProgress(0);
				
				class Listener extends jnilistener
				{
					public void OnMessage(String str)
					{
						jniportabledoc jdoc = new jniportabledoc(str);
						
						if(jdoc.GetValue("status", "").equals("success"))
						{
							String path = DummyTalk.QueryApp(m_app_file_md5);
							if(DummyTalk.LuaInstall(path, m_name_ext))
							{
								m_app_file_update_status = STATUS_DOWNLOADED;
								OnInstall();
							}
							else
							{
								m_app_file_update_status = STATUS_DEFAULT;
								OnChange();
							}
						}
						else if(jdoc.GetValue("status", "").equals("progress"))
						{
							int progress = jdoc.GetValue("progress", 0);	
							OnProgress(progress);
						}
						else
						{
							// error
							
							m_app_file_update_status = STATUS_DEFAULT;
							OnChange();
						}
					}
				}
				
		    	DummyTalk.DownloadApp(m_app_file_md5, new Listener());
			}
		}
		
		public boolean IsDownloadEnabled()
		{
			return (DummyAppListOnlineSource.STATUS_DEFAULT == m_app_file_status);
		}
		
		public boolean IsUpdateEnabled()
		{
			// Requires an installed copy, no update already in progress, and a newer server
			// version according to CheckVersion.
			return (DummyAppListOnlineSource.STATUS_DOWNLOADED == m_app_file_status 
					&& DummyAppListOnlineSource.STATUS_DEFAULT == m_app_file_update_status
					&& CheckVersion());
		}
		
		public boolean IsRunEnabled()
		{
			// Running is blocked while an update download is in progress.
			return (DummyAppListOnlineSource.STATUS_DOWNLOADED == m_app_file_status) && STATUS_DOWNLOADING != m_app_file_update_status;
		}
		
		public boolean IsProgressEnabled()
		{
			return (DummyAppListOnlineSource.STATUS_DOWNLOADING == m_app_file_status) 
					|| (DummyAppListOnlineSource.STATUS_DOWNLOADING == m_app_file_update_status);
		}
		
		public boolean IsDownloadCounterEnabled()
		{
			return true;
		}
		
		/**
		 * Compares versions as integers: server "1002" against installed "1001" gives true. An
		 * empty installed version, equal versions or any non-numeric string give false.
		 */
		boolean CheckVersion()
		{
			boolean res = false;
			
			try
			{
				String local_version = DummyTalk.LuaGetPackageInfo(m_name_ext, "version");
				if(!local_version.equals("") && Integer.parseInt(m_version) > Integer.parseInt(local_version))
				{
					res = true;
				}
			}
			catch(NumberFormatException ex)
			{
				
			}
			
			return res;
		}
		
		/**
		 * Example: with DC_TOTAL, m_dc_total "41" and m_dc_this 1, the result is 42. An empty or
		 * non-numeric string, such as the "" stored when the key is missing, yields 0 and drops
		 * m_dc_this too.
		 */
		public int GetDownloadCounter()
		{
			String str = m_dc_type == DC_TOTAL ? m_dc_total : m_dc_month;
			int dc = 0;
			
			try
			{
				dc = Integer.valueOf(str).intValue() + m_dc_this;
			}
			catch(NumberFormatException ex)
			{
				
			}
			
			return dc;
		}
		
		public class GetAppDetailListener extends jnilistener
		{
			public void OnMessage(String str)
			{
				OnGetAppDetail(str);
			}
			
			public void OnObject(Object obj)
			{
				
			}
		}
		
		/**
		 * Only the size is taken from a detail reply. A non-success reply leaves m_size at -1, and
		 * because m_detailLoaded is already true, GetSize does not ask again.
		 */
		public void OnGetAppDetail(String msg)
		{
			jniportabledoc jdoc = new jniportabledoc(msg);
			if(!jdoc.GetValue("status", "").equals("success"))
			{
				jnilog.Debug("network error");
				return;
			}
			
			m_size = jdoc.GetValue("size", -1);
			
			OnChange();
		}
		
		private void GetDetail()
		{
			// Marked before the request is sent, so repeated GetSize calls issue only one request.
			m_detailLoaded = true;
			DummyTalk.GetAppDetail(m_name, new GetAppDetailListener());
		}
		
		public int GetSize()
		{
			if(!m_detailLoaded)
			{
				GetDetail();
			}
			
			return m_size;
		}
		
		/**
		 * Runs after a successful install. It calls UserMethod5 with "" and "0", refreshes the
		 * expiry where UserMethod3 holds, notifies the view, and then raises DummyTalk's app-store
		 * refresh event.
		 */
		class ThisRunnable implements Runnable
		{
			public void run()
			{
				DummyTalk.UserMethod5(m_name_ext, "", "0");
				if(DummyTalk.UserMethod3(m_name_ext))
				{
					App.this.GetExpireMinutes();
				}
				
				OnChange();
				
				DummyTalk.OnAppStoreRefreshEvent();
			}
		}
		
		public void OnInstall()
		{
			if(m_handler == null)
			{
				m_handler = new Handler();
			}

			// The follow-up runs 1000 ms later on the handler's thread, after the download
			// listener has returned.
			m_handler.postDelayed(new ThisRunnable(), 1000);
		}
		
		public void OnImage()
		{
			OnChange();
		}
		
		/**
		 * OnProgress and OnChange forward to the owning source, which relays them to its
		 * StateListener when one is set.
		 */
		public void OnProgress(int progress)
		{
			m_source.OnProgress(this, progress);
		}
		
		public void OnChange()
		{
			m_source.OnChange(this);
		}
	}
	
    /**
     * Registers for Lua, app-store and user events under the given name; each page request sends
     * the same name.
     */
    public DummyAppListOnlineSource(String name)
    {
    	m_name = name;
    	
    	DummyTalk.AddLuaListener(name, this);
    	DummyTalk.AddAppStoreListener(name, this);
    	DummyTalk.AddUserListener(name, this);
    }
	
	/**
	 * Returns the live list rather than a copy, so callers also see items appended by later pages.
	 */
	public ArrayList<DummyAppListSource.App> GetSource()
	{
		return m_source;
	}
	
	public DummyAppListSource.App Get(int index)
	{
		return m_source.get(index);
	}
	
	/**
	 * Deletion is not supported: it always returns false and leaves the list unchanged.
	 */
	public boolean Delete(int index)
	{
		return false;
	}
	
	public int Size()
	{
		return m_source.size();
	}

    private ArrayList<DummyAppListSource.App> m_source = new ArrayList<DummyAppListSource.App>();
	
	private DummyAppListSource.StateListener m_stateListener = null;
	private DummyAppListSource.LoadMoreListener m_loadMoreListener = null;
	
	/**
	 * m_page is the next page to request, starting at 0, and -1 once the server reports no more
	 * items. An m_maxPage of -1 means no page limit.
	 */
	int m_page = 0;
	int m_maxPage = -1;
	
	String m_name = "";
	/**
	 * Any value other than "total" makes new items show the monthly counter.
	 */
	String m_type = "total";
	
	/**
	 * Parses one page reply, where item fields use indexed keys such as "name_0" and "author_0".
	 * For example, with m_page 2 a reply of page 2 and count 16 appends 16 items and advances
	 * m_page to 3. A zero count or a mismatched page ends paging by setting m_page to -1.
	 */
	public void OnGetAppList(String msg)
	{
		jnilog.Debug("OnGetAppList : " + msg);
		
		jniportabledoc jdoc = new jniportabledoc(msg);
		if(!jdoc.GetValue("status", "").equals("success"))
		{
			jnilog.Debug("Network error");
			
			if(null != m_loadMoreListener)
				m_loadMoreListener.OnLoadMoreComplete(false);
			
			return;
		}
		
		int page = jdoc.GetValue("page", -1);
		int num = jdoc.GetValue("count", 0);
		
		if(num <= 0 || m_page != page)
		{
			jnilog.Debug("No more items");
			m_page = -1;
			
			if(null != m_loadMoreListener)
				m_loadMoreListener.OnLoadMoreComplete(true);
			
			return;
		}
		
		for(int i = 0; i < num; i++)
		{
			String name = jdoc.GetValue("name_" + i, "");
			// The counter type is fixed from m_type when the page is parsed, so a later SetType
			// does not change items already loaded.
			App tApp = new App(name, name + ".dsb", m_type.equals("total") ? DC_TOTAL:DC_MONTH, this);

			tApp.m_author = jdoc.GetValue("author_" + i, "");
			tApp.m_class_name = jdoc.GetValue("class_name_" + i, "");
			// A missing version defaults to "1000" so CheckVersion still has a number to compare.
			tApp.m_version = jdoc.GetValue("version_" + i, "1000");
			
			tApp.m_desc = jdoc.GetValue("desc_" + i, "");
			// The reply encodes line breaks as the %newline% marker.
			tApp.m_desc = tApp.m_desc.replace("%newline%", "\n");
			
			tApp.m_price_per_day = jdoc.GetValue("price_per_day_" + i, "0");
			tApp.m_trial_minutes = jdoc.GetValue("trial_minutes_" + i, "0");
			
			tApp.m_app_file_md5 = jdoc.GetValue("app_file_md5_" + i, "");
			
			String image_file_md5 = jdoc.GetValue("image_file_md5_" + i, "");
			// The icon is not fetched here. DummyImageLoader loads it on the first GetIco call and
			// calls tApp.OnImage when a download finishes.
			tApp.m_image_file = new DummyImageLoader(tApp, image_file_md5);
			
			tApp.m_dc_month = jdoc.GetValue("dc_month_" + i, "");
			tApp.m_dc_total = jdoc.GetValue("dc_total_" + i, "");
			
			// Sets the download state from what is already installed before the item is listed.
			tApp.Update();
			
			m_source.add(tApp);
		}
		
		jnilog.Debug("Current source count " + m_source.size());
		
		m_page++;
		
		// A null app tells the StateListener that the whole list changed.
		if(null != m_stateListener)
			m_stateListener.OnChange(null);
		if(null != m_loadMoreListener)
			m_loadMoreListener.OnLoadMoreComplete(true);
		
		return;
	}
	
	/**
	 * OnLoadMore is always announced first. When paging has ended or m_maxPage is reached,
	 * OnLoadMoreComplete(true) follows at once with no request. Otherwise page m_page is requested
	 * with 16 items, and OnGetAppList handles the reply.
	 */
	public void LoadMore() 
	{
		if(null != m_loadMoreListener)
			m_loadMoreListener.OnLoadMore();
		
		if(m_page == -1 || (m_maxPage != -1 && m_page >= m_maxPage))
		{
			if(null != m_loadMoreListener)
				m_loadMoreListener.OnLoadMoreComplete(true);
			
			return;
		}
		
		jnilog.Debug("Loading more for " + m_page + ":" + m_maxPage);
		
		class Listener extends jnilistener
		{
			public void OnMessage(String str)
			{
				OnGetAppList(str);
			}
		}
		
    	DummyTalk.GetAppList(m_name, m_page, 16, new Listener());
	}
	
	public void SetStateListener(DummyAppListSource.StateListener stateListener) 
	{
		m_stateListener = stateListener;
	}

	public void SetLoadMoreListener(DummyAppListSource.LoadMoreListener loadMoreListener) 
	{
		m_loadMoreListener = loadMoreListener;
	}
	
	public void SetMaxPage(int maxPage)
	{
		m_maxPage = maxPage;
	}
	
	public void SetType(String type)
	{
		m_type = type;
	}
	
	/**
	 * Recomputes each item's installed state without fetching the list again.
	 */
	public void UpdateSource()
	{
		for(DummyAppListSource.App app : m_source)
		{
			app.Update();
		}
	}
	
	/**
	 * Also clears any limit set by SetMaxPage; the next LoadMore starts again from page 0.
	 */
	public void ResetSource()
	{
		m_page = 0;
		m_maxPage = -1;
		m_source.clear();
	}
	
	public void OnProgress(App app, int progress)
	{
		if(m_stateListener != null)
		{
			m_stateListener.OnProgress(app, progress);
		}
	}
	
	public void OnChange(App app)
	{
		if(m_stateListener != null)
		{
			m_stateListener.OnChange(app);
		}
	}

	@Override
	public void OnLuaRefresh() 
	{
		jnilog.Current();
		
		UpdateSource();
		
		if(m_stateListener != null)
		{
			m_stateListener.OnChange(null);
		}
	}

	/**
	 * Discards all items, then asks the LoadMoreListener to reload through OnLoadRefresh.
	 */
	@Override
	public void OnAppStoreRefresh() 
	{
		jnilog.Current();
		
		ResetSource();
		
		if(m_stateListener != null)
		{
			m_stateListener.OnChange(null);
		}
		
		if(m_loadMoreListener != null)
		{
			m_loadMoreListener.OnLoadRefresh();
		}
	}

	/**
	 * Login and logout only redraw, because IsBuyEnabled and IsExpireMinutesEnabled read
	 * DummyTalk.IsLogin on each call.
	 */
	@Override
	public void OnUserLogin()
	{
		jnilog.Current();
		
		if(m_stateListener != null)
		{
			m_stateListener.OnChange(null);
		}
	}

	@Override
	public void OnUserLogout()
	{
		jnilog.Current();
		
		if(m_stateListener != null)
		{
			m_stateListener.OnChange(null);
		}
	}

	/**
	 * Unlike login, a user refresh also recomputes each item's installed state.
	 */
	@Override
	public void OnUserRefresh()
	{
		jnilog.Current();
		
		UpdateSource();
		
		if(m_stateListener != null)
		{
			m_stateListener.OnChange(null);
		}
	}
}
