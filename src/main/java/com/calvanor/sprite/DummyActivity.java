/*
 * Hosts the app's main screen. A static block loads the native libraries first. onCreate then
 * wires three action-bar buttons and a tabbed pager, and either finishes setup at once or shows a
 * loading dialog until a root-task callback runs onCreateFinish. onCreateFinish dismisses that
 * dialog, shows a welcome dialog once per version code, and asks for an update check at most once
 * per day. The resume, pause and destroy callbacks notify DummyAppContext before calling the
 * superclass.
 */
package com.calvanor.sprite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.calvanor.sprite.control.DummyPager;
import com.calvanor.sprite.control.DummyPagerSliding;

import gardatec.util.jnilistener;
import gardatec.util.jnilog;
import gardatec.util.jniportabledoc;
import gardatec.util.jniutil;

public class DummyActivity extends FragmentActivity
{

	/**
	 * Runs once when the class is initialized, before any instance exists: DummyAppContext.OnLoad
	 * runs first, then c++_shared is loaded before dummysprite. Only UnsatisfiedLinkError is
	 * caught and logged, so a missing library does not stop the class from loading.
	 */
	static
	{
		try
		{
			Log.i("gardatec", "-------------------------------");
			Log.i("gardatec", "Initailizing runtime ...");
			DummyAppContext.OnLoad();
			Log.i("gardatec", "Loading c++_shared ...");
			System.loadLibrary("c++_shared");
			Log.i("gardatec", "Loading dummysprite ...");
			System.loadLibrary("dummysprite");
		}
		catch(UnsatisfiedLinkError e)
		{
			Log.e("gardatec", "---------- UnsatisfiedLinkError -------------------");
			Log.e("gardatec", e.getMessage());
			Log.e("gardatec", Log.getStackTraceString(e));
		}
	}

	public void OnDDBRequest(String json)
	{
		jnilog.Current();
	}


	private ViewPager m_pager;
	private DummyPagerSliding m_tabs;
	private TabPagerAdapter m_adapter;

	/**
	 * Set only while onCreate waits for the root task; onCreateFinish dismisses it and resets it
	 * to null.
	 */
	DummyDialog m_loadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_window);  

		// The result is negated: when OnCreate returns false, setup waits for the callback's
		// OnRoot to call onCreateFinish; when it returns true, onCreate calls onCreateFinish
		// itself at its end.
		final boolean declare_root_task = !DummyAppContext.OnCreate(this, new DummyTalk.RootTask()
		{
			public void OnRoot()
			{
				onCreateFinish();
			}
		});


		{
			ImageView user = (ImageView) findViewById(R.id.actionbar_user);
			user.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Login state picks between the profile and login dialogs, each shown through
					// the activity returned by DummyAppContext.GetActivity().
					if(DummyTalk.IsLogin())
					{
						DummyUserProfileDialog profile = DummyUserProfileDialog.getInstance();
						DummyUserProfileDialog.Show((FragmentActivity)DummyAppContext.GetActivity(), profile, "user_profile_dialog");
					}
					else
					{
						DummyUserLoginDialog login = DummyUserLoginDialog.getInstance();
						DummyUserLoginDialog.Show((FragmentActivity)DummyAppContext.GetActivity(), login, "user_login_dialog");
					}
				}
			});

			ImageView floating_window = (ImageView) findViewById(R.id.actionbar_floating_window);
			floating_window.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Toggling the sprite needs both root and a started runtime; otherwise a root
					// task is started, and its OnRoot repeats the same check once.
					if (DummyTalk.IsRootObtained() && DummyTalk.IsRuntimeStarted())
						DummyTalk.ShowAndHideSprite();
					else
						new RootTask().Start();
				}
				
				class RootTask extends DummyTalk.RootTask
				{
					public void OnRoot()
					{
						// Once the root task is finished, check root and
						// runtime state again before toggling the sprite.
						if (DummyTalk.IsRootObtained() && DummyTalk.IsRuntimeStarted())
							DummyTalk.ShowAndHideSprite();
					}
				}
			});

			ImageView setting = (ImageView) findViewById(R.id.actionbar_setting);
			setting.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DummySettingDialog fragment = DummySettingDialog.getInstance();
					DummySettingDialog.Show((FragmentActivity)DummyAppContext.GetActivity(), fragment, "setting_dialog");
				}
			});



		}


		{
			m_tabs = (DummyPagerSliding)findViewById(R.id.tabs);

			m_tabs.setShouldExpand(true);

			m_tabs.setBackgroundColor(jniutil.GetColor(R.color.style)); 
			m_tabs.setTextColor(jniutil.GetColor(R.color.white));
			m_tabs.setDividerColor(jniutil.GetColor(R.color.transparent_white));

			m_tabs.setIndicatorColor(getResources().getColor(R.color.white));
			m_tabs.setUnderlineColor(jniutil.GetColor(R.color.style));

			m_adapter = new TabPagerAdapter(getSupportFragmentManager());

			m_pager = (ViewPager) findViewById(R.id.pager);
			m_pager.setAdapter(m_adapter);

			// Converts 4 dp to pixels for the screen density, e.g. 8 px at density 2.0; the cast
			// truncates any fraction.
			final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
			m_pager.setPageMargin(pageMargin);

			m_tabs.setViewPager(m_pager);
		}


		// While waiting, the loading dialog stays up until OnRoot runs onCreateFinish.
		if (declare_root_task)
		{
			jnilog.Message("Wait for root task(show the loading dilaog) ...");

			m_loadingDialog = DummyLoadingDialog.getInstance();
			DummyLoadingDialog.Show((FragmentActivity)DummyAppContext.GetActivity(), m_loadingDialog, "loading_dialog");

		}
		else
		{
			onCreateFinish();
		}
	}

	@Override
	protected void onResume()
	{
		jnilog.Current();
		DummyAppContext.OnResume();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		jnilog.Current();
		DummyAppContext.OnPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		jnilog.Current();
		DummyAppContext.OnDestroy();
		super.onDestroy();
	}



	protected void onCreateFinish()
	{
		// dismissAllowingStateLoss avoids the exception a plain dismiss throws once the activity
		// state has been saved. Any exception here is only logged and leaves m_loadingDialog set.
		if (m_loadingDialog != null)
		{
			try{
				m_loadingDialog.dismissAllowingStateLoss();
				m_loadingDialog = null;
			}catch(NullPointerException e){
				jnilog.Error(e.getMessage());
			}catch(Exception e){
				jnilog.Error(e.getMessage());
			}
		}

		// With version code 17 the key is "tip:guide_17". The default "no" marks a first launch of
		// that version, and the value is written as "yes" before the dialog is shown, so each
		// version code shows it once.
		String tipKey = "tip:guide_" + jniutil.GetVersionCode();
		String tipValue = DummyTalk.GetSpriteStatConfigValue(tipKey, "no", 0);
		if (tipValue.equals("no"))
		{
			DummyTalk.SetSpriteStatConfigValue(tipKey, "yes", 0);

			DummyWelcomeDialog fragment = DummyWelcomeDialog.getInstance();
			DummyWelcomeDialog.Show((FragmentActivity)DummyAppContext.GetActivity(), fragment, "welcome_dialog");
		}


		// Check for an update at most once per day
		if (DummyTalk.GetSpriteStatConfigValue("tip:get_version", 0, 0) != jniutil.GetDay())
		{
			// Today's value is stored before the request is made, so a failed or unanswered
			// request is not retried on the same day.
			DummyTalk.SetSpriteStatConfigValue("tip:get_version", jniutil.GetDay(), 0);

			// Parses the reply as a document with version, url and desc fields, each defaulting to
			// an empty string. The url is hex-encoded and is decoded first. The update dialog
			// appears only when EqualsVersion returns a negative value, that is, when the
			// installed version name ranks below the offered one.
			class Listener extends jnilistener
			{
				public void OnMessage(String message)
				{
					jnilog.Current();
					jnilog.Debug("The update message = " + message);

					jniportabledoc doc = new jniportabledoc(message);
					String update_version = doc.GetValue("version", "");
					jnilog.Debug("The update version = " + update_version);
					String update_url = jniutil.FromHexString(doc.GetValue("url", ""));
					jnilog.Debug("The update url = " + update_url);
					String update_desc = doc.GetValue("desc", "");
					jnilog.Debug("The update desc = " + update_desc);

					jnilog.Debug("Current version : " + jniutil.GetVersionName());

					if (jniutil.EqualsVersion(jniutil.GetVersionName(), update_version) < 0)
					{
						jnilog.Message("The app has a new release,Ask user to update!");
						DummyUpdateDialog fragment = DummyUpdateDialog.getInstance(update_url, update_version, update_desc);
						DummyUpdateDialog.Show((FragmentActivity)DummyAppContext.GetActivity(), fragment, "update_dialog");
					}
				}
			}
			DummyTalk.GetVersion("dummysprite_for_android", new Listener());
		}


	}





	/**
	 * An inner, non-static class so it can read the activity's resources; the three titles give
	 * getCount a value of 3 and fix the page order.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter
	{
		private String[] m_titles = {getResources().getString(R.string.home), getResources().getString(R.string.appstore), getResources().getString(R.string.myapp)};

		public TabPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return m_titles[position];
		}

		@Override
		public int getCount()
		{
			return m_titles.length;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Fragments are chosen by matching the title string rather than the position, so
			// reordering m_titles moves pages without editing this method. The position is still
			// passed to each fragment, and DummyPager covers any title that matches none of the
			// three.
			if (m_titles[position].equals(getResources().getString(R.string.home)))
			{
				return DummyHome.newInstance(position);
			}
			if (m_titles[position].equals(getResources().getString(R.string.appstore)))
			{
				return DummyAppStore.newInstance(position);
			}
			if (m_titles[position].equals(getResources().getString(R.string.myapp)))
			{
				return DummyMyApp.newInstance(position);
			}

			return DummyPager.newInstance(position);
		}
	}





}
