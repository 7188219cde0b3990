/*
 * Pager page that lists apps from a shared offline source and lets the user import a file. The
 * import icon opens a file chooser, and the chosen path goes to DummyTalk.LuaInstall. The list
 * gets an adaptor sorted by name, plus a touch listener that highlights a pressed row. If the
 * finger lifts on a row without drifting far, the listener opens that app's offline profile
 * dialog.
 */
package com.calvanor.sprite;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvanor.sprite.control.DummyPager;
import com.calvanor.sprite.source.DummyAppListOfflineSource;
import com.calvanor.sprite.source.DummyAppListSource;

import gardatec.util.jnilog;
import gardatec.util.jniutil;

public class DummyMyApp extends DummyPager {

	private int m_position;
	private static final String ARG_POSITION = "position";
	/**
	 * Static, so all DummyMyApp pages read the same source.
	 */
	private static DummyAppListOfflineSource m_myappSource = new DummyAppListOfflineSource("myapp");
	
	public static DummyMyApp newInstance(int position) {
		DummyMyApp myApp = new DummyMyApp();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		myApp.setArguments(args);
		return myApp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This requires the arguments set by newInstance.
		m_position = getArguments().getInt(ARG_POSITION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		FrameLayout rootLayout = new FrameLayout(getActivity());
		rootLayout.setLayoutParams(layoutParams);
		
		LinearLayout reticle = new LinearLayout(DummyAppContext.GetActivity());
		
		LayoutInflater inflat = (LayoutInflater)DummyAppContext.GetActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated into the LinearLayout, which is added to the returned FrameLayout
		// at the end of this method.
		View rootView = inflat.inflate(R.layout.activity_window_myapp, reticle);
		
		AttachAppListView(rootView);
		
		ImageView import_app = (ImageView) rootView.findViewById(R.id.import_app);
		import_app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int wnd = DummyAlertWindow.CreateFileChooserWindow(jniutil.GetString(R.string.select_file), jniutil.GetExternalWritablePath());
				DummyAlertWindow.ShowWindow(wnd);
				// ".dsb;" is passed together with the listener. Confirm and cancel only return
				// true, so OnConfirmInput is the only callback that acts.
				DummyAlertWindow.SetListener(wnd, ".dsb;", new DummyAlertWindow.Listener() {
					@Override
					public boolean OnConfirm() { return true; }

					@Override
					public boolean OnCancel() { return true; }
					
					@Override
					public boolean OnConfirmInput(String text) {
						// The chosen path is passed along with the file name that
						// jniutil.GetFileName derives from it.
						DummyTalk.LuaInstall(text, jniutil.GetFileName(text));			
						return true;
					}
					
					});
				DummyAlertWindow.ShowWindow(wnd);
			}
		});
		
		rootLayout.addView(reticle);
		return rootLayout;
	}
	
	/**
	 * This only delegates to AttachAppListAdaptor.
	 */
	public void AttachAppListView(View view)
	{
		AttachAppListAdaptor(view);
	}

	public void AttachAppListAdaptor(View view)
	{
		ListView listView = (ListView) view.findViewById(R.id.applist);

		// Each call builds a new adaptor over the shared static source.
		DummyAppListAdaptor listAdaptor = new DummyAppListAdaptor( DummyAppContext.GetActivity() ,
				android.R.layout.simple_list_item_1, m_myappSource);
 
		listAdaptor.sortByName();
        listView.setAdapter(listAdaptor);
        
	    // These fields hold the raw screen position of the last press on a row, where -1 means
	    // there is no tap candidate. The threshold of 10 px is the drift a tap is allowed.
	    listView.setOnTouchListener(new View.OnTouchListener() {
	    	private int m_firstX = -1 ;
	    	private int m_firstY = -1 ;
        	private int m_threshold = 10 ;

	        @Override
	        public boolean onTouch(View view, MotionEvent event) {

	            ListView list = (ListView) view;
	            DummyAppListAdaptor appListAdaptor = (DummyAppListAdaptor) list.getAdapter();
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {
	                // The row is found from view-relative coordinates, while the tap origin is
	                // stored in raw screen coordinates, so drift is measured on screen.
	                int iPos = list.pointToPosition((int) event.getX(), (int)event.getY());
	                if(iPos == AdapterView.INVALID_POSITION) { }
	                else {
	                    jnilog.Debug("Item " + iPos + " pressed");
	                    appListAdaptor.setHighlight(iPos);
	                    m_firstX = (int)(event.getRawX());
	                    m_firstY = (int)(event.getRawY());
	                }
	            }
	            else if(event.getAction() == MotionEvent.ACTION_MOVE) {
	            	int targetX = (int)(event.getRawX());
	            	int targetY = (int)(event.getRawY());
	            	
	            	// During a move, the candidate is dropped only when both axes drift more than
	            	// 10 px. For example, a move of 12 px right and 3 px down keeps it.
	            	if(m_firstX!=-1 && m_firstY!=-1) {
		            	int newMoveX = m_firstX - targetX;
		            	int newMoveY = m_firstY - targetY;
		            	
		            	if(Math.abs(newMoveX) > m_threshold && Math.abs(newMoveY) > m_threshold) {
		            		m_firstX = -1;
		            		m_firstY = -1;
		            	}
	            	}
	            }
	            else if(event.getAction() == MotionEvent.ACTION_CANCEL)
	            {
	            	// A cancelled gesture clears both the highlight and the tap candidate.
	            	appListAdaptor.setHighlight(-1);
                    m_firstX = -1;
                    m_firstY = -1;
	            }
	   
	            else if(event.getAction() == MotionEvent.ACTION_UP) 
	            {
	                // Reset everything
	                appListAdaptor.setHighlight(-1);
	                // The highlight has already been cleared at this point, and the release
	                // position decides which row, if any, is chosen.
	                int iPos = list.pointToPosition((int) event.getX(), (int)event.getY());
	                if(iPos == AdapterView.INVALID_POSITION) { }
	                else {
	                    jnilog.Debug("Item " + iPos + " released");
	            		int targetX = (int)(event.getRawX());
	            		int targetY = (int)(event.getRawY());
	            		// The do/while(false) block lets each failed check break straight out to
	            		// the reset below.
	            		do
	            		{
			            	if(m_firstX==-1 || m_firstY==-1) {
			            		break;
			            	}

			            	int newMoveX = m_firstX - targetX;
			            	int newMoveY = m_firstY - targetY;

			            	// On release, drift on either axis beyond 10 px rejects the tap. For
			            	// example, pressing at (100, 200) and lifting at (105, 215) gives a Y
			            	// drift of 15, so no dialog opens.
			            	if(Math.abs(newMoveX) > m_threshold || Math.abs(newMoveY) > m_threshold) {
		            			break;
		            		}
			            	
			            	jnilog.Debug(iPos + " was chosen");
		                    DummyAppListSource.App selappinfo = appListAdaptor.getItem(iPos);	                    

		                    DummyAppOfflineProfileDialog offlineProfile = DummyAppOfflineProfileDialog.getInstance(selappinfo);
		                    
		                    // The activity from DummyAppContext is cast to FragmentActivity, so it
		                    // must be one for the dialog to be shown.
		                    DummyAppOfflineProfileDialog.Show((FragmentActivity)DummyAppContext.GetActivity(), offlineProfile, "profile_dialog");
		    	            
	            		} while(false);
		            	// This reset runs after both chosen and rejected taps, so each press
		            	// starts fresh.
		            	m_firstX = -1;
		            	m_firstY = -1;
	                }
	            }
	            else {
	                jnilog.Debug("?? "+event.getAction());
	            }

	            // Returning false leaves the event to the ListView itself, so its own scrolling
	            // and handling still work.
	            return false;
	        }
	    });

	}
}
