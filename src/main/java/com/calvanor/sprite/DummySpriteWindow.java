/*
 * Runs a floating overlay window on the StandOut library that lists scripts, starts or records one
 * at a time through DummyTalk, and docks to the left screen edge while a script runs or a
 * recording is in progress. The static entry points check DummyTalk.CheckRuntime before forwarding
 * to the base class. Run and record state is held in the list adaptor (a running index and a
 * recording flag), so IsRunning and IsRecording read it back from the applist view on each call.
 * Dock saves the floating position and expand state, and Undock restores them, so each Dock is
 * expected to be followed by an Undock. External requests arrive as messages parsed in
 * onReceiveMessage.
 */
package com.calvanor.sprite;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvanor.sprite.source.DummyAppListOfflineSource;
import com.calvanor.sprite.source.DummyAppListSource;
import com.calvanor.sprite.window.DummySimpleWindow;

import gardatec.util.jnilog;
import gardatec.util.jniportabledoc;
import gardatec.util.jniutil;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class DummySpriteWindow extends DummySimpleWindow {
	
	public static final int VIEW_ALL = 0;
	public static final int VIEW_LOGCAT = 1;
	public static final int VIEW_RECORD = 1;
	public static int STATE_IDLE = 0;
	public static int STATE_LOADED = 1;
	public static int STATE_RUNNING = 2;
	
	/**
	 * When the runtime check fails this only logs and returns, so the window silently stays as it
	 * was; the same guard is used by the other static entry points.
	 */
	public static void ShowWindow() {
		if (!DummyTalk.CheckRuntime()) {
			jnilog.Debug("checkRuntime failed");
			return;
		}
		DummySimpleWindow.ShowWindow(DummySpriteWindow.class);
	}
	
	public static void SendMessage(String message) {
		if (!DummyTalk.CheckRuntime()) {
			jnilog.Debug("checkRuntime failed");
			return;
		}
		DummySimpleWindow.SendMessage(DummySpriteWindow.class, message);
	}
	
	public static void HideWindow() {
		if (!DummyTalk.CheckRuntime()) {
			jnilog.Debug("checkRuntime failed");
			return;
		}
		DummySimpleWindow.HideWindow(DummySpriteWindow.class);
	}
	
	public static void ShowAndHideWindow() {
		if (!DummyTalk.CheckRuntime()) {
			jnilog.Debug("checkRuntime failed");
			return;
		}
		// Hides when the base class reports STATE_LOADED; any other state, including
		// STATE_RUNNING, shows the window.
		if (GetState() == STATE_LOADED) {
			HideWindow();
		}
		else {
			ShowWindow();
		}
	}
	
	/**
	 * Floating position saved by Dock and restored by Undock; -1 until the first Dock.
	 */
	private int m_undockX = -1, m_undockY = -1;
	/**
	 * m_dockY of -1 means not loaded yet; the first Dock fills it from the "sprite:dock_y" config
	 * value or a default.
	 */
	private int m_dockX = -1, m_dockY = -1;
	/**
	 * m_undockToolbarExpanded and m_undockBodyExpanded are snapshots taken by Dock so Undock can
	 * reopen what was open before.
	 */
	private boolean m_toolbarExpanded = true, m_undockToolbarExpanded;
	/**
	 * Width recorded when the toolbar is collapsed, used as the target of the animated expand; 0
	 * until the first collapse.
	 */
	private int m_toolbarExpandWidth = 0;
	private boolean m_bodyExpanded = false, m_undockBodyExpanded;
	private int m_bodyExpandHeight = 0;
	/**
	 * Cleared while the record-name dialog is open, which makes every button click and drag
	 * listener return early.
	 */
	private boolean m_enable = true;
	
	/**
	 * Collapses the window to its icon and pins it at x = 0; the snapshot of expand state must be
	 * taken before the collapses below, which set both flags to false.
	 */
	protected void Dock() {
		// Save current property
		m_undockToolbarExpanded = m_toolbarExpanded;
		m_undockBodyExpanded = m_bodyExpanded;
		// Hide the tab
		CollapseBody( true );
		CollapseToolbar( true );
		// Save current position
		Window wnd = GetWindow();
		m_undockX = wnd.edit().getX();
		m_undockY = wnd.edit().getY();
		// Set window position to left side
		if (m_dockY == -1) {
			m_dockY = DummyTalk.GetSpriteAppConfigValue( "sprite:dock_y", -1, 0 );
			if (m_dockY == -1) {
				m_dockY = jniutil.GetDisplayHeight() / 8;
				DummyTalk.SetSpriteAppConfigValue( "sprite:dock_y", m_dockY, 0 );
			}
			wnd.edit().setPosition(0, m_dockY).commit();
		}
		else {
			wnd.edit().setPosition(0, m_dockY).commit();
		}
		// Change the icon to left-dock status
		ImageView button = (ImageView) GetWindow().findViewById( R.id.toolbar_app );
        button.setImageResource( R.drawable.leftdrag_app );
        button.setBackgroundResource( R.color.transparent );
	}
	
	/**
	 * Reverses Dock: restores the floating icon, saves any vertical drag made while docked, moves
	 * back to the saved floating position and reopens the toolbar and body without animation.
	 */
	protected void Undock() {
		// Change the icon to float-window
		ImageView button = (ImageView) GetWindow().findViewById( R.id.toolbar_app );
        button.setImageResource( R.drawable.toolbar_app );
        button.setBackgroundResource( R.drawable.button_toolbar_selector );
		// Save current position if changed
		Window wnd = GetWindow();
        // A changed Y means the user dragged the docked icon; the new value is kept in memory and
        // persisted under "sprite:dock_y".
        if (wnd.edit().getY() != m_dockY) {
        	m_dockY = wnd.edit().getY();
        	jnilog.Debug("DockY has changed to " + m_dockY);
        	DummyTalk.SetSpriteAppConfigValue( "sprite:dock_y", m_dockY, 0 );
        }
        // Restore last float position
		wnd.edit().setPosition(m_undockX, m_undockY).commit();
		// Restore last property
		if (m_undockToolbarExpanded)
			ExpandToolbar();
		if (m_undockBodyExpanded)
			ExpandBody();
	}
	
	protected boolean IsToolbarExpanded() {
		return m_toolbarExpanded;
	}
	
	protected void ExpandToolbar() {
		ExpandToolbar( true );
	}
	
	/**
	 * Acts only when collapsed, so repeated calls do nothing; noAnim true shows the buttons at
	 * once, false animates back to the width recorded by the last collapse.
	 */
	protected void ExpandToolbar( boolean noAnim ) {
		if (!m_toolbarExpanded) {
			View view = GetWindow().findViewById(R.id.toolbar_buttons);
			if (noAnim)
				view.setVisibility( View.VISIBLE );
			else
				jniutil.ExpandWidth( view, m_toolbarExpandWidth );
			m_toolbarExpanded = true;
		}
	}
	
	protected void CollapseToolbar() {
		CollapseToolbar( true );
	}
	
	protected void CollapseToolbar( boolean noAnim ) {
		if (m_toolbarExpanded) {
			View view = GetWindow().findViewById(R.id.toolbar_buttons);
			// The width is read before hiding, because once the view is collapsed it has no width
			// left to remember.
			m_toolbarExpandWidth = view.getWidth();
			if (noAnim)
				view.setVisibility( View.GONE );
			else
				jniutil.CollapseWidth( view );
			m_toolbarExpanded = false;
		}
	}
	
	protected boolean IsBodyExpanded() {
		return m_bodyExpanded;
	}
	
	protected void ExpandBody() {
		ExpandBody( true );
	}
	
	/**
	 * Besides showing the body, switches the fold button to its highlighted icon and background;
	 * does nothing if the body is already open.
	 */
	protected void ExpandBody( boolean noAnim ) {
		if (!m_bodyExpanded) {
			Window wnd = GetWindow();
			ImageView button = (ImageView) wnd.findViewById( R.id.toolbar_fold );
	        button.setImageResource( R.drawable.toolbar_fold_selected );
	        button.setBackgroundResource( R.color.toolbar_highlight_background );
			View view = wnd.findViewById(R.id.body);
			if (noAnim)
				view.setVisibility( View.VISIBLE );
			else
				jniutil.ExpandHeight( view, m_bodyExpandHeight );
			m_bodyExpanded = true;
		}
	}
	
	protected void CollapseBody() {
		CollapseBody( true );
	}
	
	protected void CollapseBody( boolean noAnim ) {
		if (m_bodyExpanded) {
			Window wnd = GetWindow();
			ImageView button = (ImageView) wnd.findViewById( R.id.toolbar_fold );
	        button.setImageResource( R.drawable.toolbar_fold );
	        button.setBackgroundResource( R.drawable.button_toolbar_selector );
			View view = wnd.findViewById(R.id.body);
			// Height saved before hiding so a later animated ExpandBody can grow the body back to
			// it.
			m_bodyExpandHeight = view.getHeight();
			if (noAnim)
				view.setVisibility( View.GONE );
			else
				jniutil.CollapseHeight( view );
			m_bodyExpanded = false;
		}
	}
	
    private void Enable( boolean enable ) {
    	m_enable = enable;
    }
    
    private boolean IsDisabled() {
    	return !m_enable;
    }
    
    /**
     * Resolves the name to a list position through the adaptor (-1 means not found) and delegates
     * to the position overload, which repeats the busy check.
     */
    public boolean StartApp( String name ) {
    	jnilog.Current();
    	if (IsRunning() || IsRecording()) {
    		jnilog.Error("Package is running/recording");
    		return false;
    	}
    	ListView listView = (ListView) GetWindow().findViewById(R.id.applist);
		DummyAppListTinyAdaptor adaptor = (DummyAppListTinyAdaptor) listView.getAdapter();
		int pos = adaptor.find( name );
		if (pos == -1) {
			jnilog.Error("Couldn't find " + name);
			return false;
		}
    	return StartApp( pos );
    }
    
    /**
     * A position of -1 means use the current selection; any other position becomes the new
     * selection before the upper-bound check against getLength.
     */
    public boolean StartApp(int position) {
    	jnilog.Current();
    	if (IsRunning() || IsRecording()) {
    		jnilog.Error("Package is running");
    		return false;
    	}
    	ListView listView = (ListView) GetWindow().findViewById(R.id.applist);
		DummyAppListTinyAdaptor adaptor = (DummyAppListTinyAdaptor) listView.getAdapter();
		if (position == -1) {
			if (adaptor.getSelection() == -1) {
				jniutil.Toast(getResources().getString(R.string.no_script_selected));
				return false;
			}
			position = adaptor.getSelection();
		}
		else
			adaptor.setSelection(position);
		if (position >= adaptor.getLength()) {
			jnilog.Error("Invalid position");
	        return false;
		}
		String wordSpace = DummyAppUtil.GetWordSpace();
		// position is already resolved here, so getItem only sets the selection again and returns
		// the entry.
		DummyAppListSource.App app = getItem(position);
    	
		jnilog.Debug("On package started with " + app.GetName());
        // On failure the toast text is the script name without extension, the word space and the
        // message, so "demo.lua" shows as "demo" followed by the text; the running index is set
        // and the window docked only on success.
        if (! DummyTalk.LuaRun(app.GetName())) {
        	jnilog.Error("LuaRun failed");
		    jniutil.Toast(jniutil.GetFileNameWithoutExt(app.GetName()) + wordSpace + getResources().getString(R.string.run_failed_waiting));
		    return false;
        }
        else
        	adaptor.setRunning(position);
        Dock();
        jniutil.Toast(jniutil.GetFileNameWithoutExt(app.GetName()) + wordSpace + getResources().getString(R.string.is_executing));
        return true;
    }
    
    /**
     * The running entry is fetched before the running index is cleared to -1, since afterwards
     * getRunningApp has nothing to return; Undock then restores the floating window.
     */
    public void StopApp() {
    	jnilog.Current();
    	if (!IsRunning()) {
    		jnilog.Error("No package is running");
    		return;
    	}
    	String wordSpace = DummyAppUtil.GetWordSpace();
    	ListView listView = (ListView) GetWindow().findViewById(R.id.applist);
		DummyAppListTinyAdaptor adaptor = (DummyAppListTinyAdaptor) listView.getAdapter();
		DummyAppListSource.App app = adaptor.getRunningApp();
		adaptor.setRunning(-1);
        jnilog.Debug("On package quitted with " + app.GetName());
        DummyTalk.LuaQuit(app.GetName());
        jniutil.Toast(jniutil.GetFileNameWithoutExt(app.GetName()) + wordSpace + getResources().getString(R.string.is_stopped));
        Undock();
    }
    
    public boolean IsRunning() {
    	ListView listView = (ListView) GetWindow().findViewById(R.id.applist);
		DummyAppListTinyAdaptor adaptor = (DummyAppListTinyAdaptor) listView.getAdapter();
    	return adaptor.getRunning() != -1;
    }
    
    public boolean StartRecord() {
    	jnilog.Current();
    	if (IsRunning() || IsRecording()) {
    		jnilog.Error("Package is running/recording");
    		return false;
    	}
    	ListView listView = (ListView) GetWindow().findViewById(R.id.applist);
		DummyAppListTinyAdaptor adaptor = (DummyAppListTinyAdaptor) listView.getAdapter();
		jnilog.Debug("On start record");
        if (! DummyTalk.LuaStartRecord()) {
        	jnilog.Error("LuaStartRecord failed");
		    jniutil.Toast(jniutil.GetString(R.string.record_failed));
		    return false;
        }
        else
        	adaptor.setRecording(true);
        Dock();
        jniutil.Toast(getResources().getString(R.string.recording));
        return true;
    }
    
    /**
     * Stops the Lua recording, disables the window and asks for a name; the window stays docked
     * and disabled until the dialog's input is confirmed or cancelled, both of which undock and
     * re-enable.
     */
    public void StopRecord() {
    	if (!IsRecording()) {
    		jnilog.Error("No package is recording");
    		return;
    	}
    	ListView listView = (ListView) GetWindow().findViewById(R.id.applist);
		DummyAppListTinyAdaptor adaptor = (DummyAppListTinyAdaptor) listView.getAdapter();
        adaptor.setRecording(false);
        DummyTalk.LuaStopRecord();
        Enable( false );
        int winId = DummyAlertWindow.CreateInputWindow( jniutil.GetString(R.string.input_record_name) );
        DummyAlertWindow.SetListener(winId, new DummyAlertWindow.Listener() {
        	public boolean OnConfirm() { return true; }
        	public boolean OnConfirmInput( String input ) {
        		DummyTalk.LuaSaveRecord( input );
				jnilog.Debug("Try save to " + input);
				jniutil.Toast(jniutil.GetString(R.string.record_succeeded));
				Undock();
				Enable( true );
	        	return true;
			}
        	public boolean OnCancel() {
        		Undock();
	        	Enable( true );
	        	return true;
        	}
        });
        DummyAlertWindow.ShowWindow( winId );
    }
    
    public boolean IsRecording() {
    	ListView listView = (ListView) GetWindow().findViewById(R.id.applist);
		DummyAppListTinyAdaptor adaptor = (DummyAppListTinyAdaptor) listView.getAdapter();
    	return adaptor.getRecording();
    }
    
    /**
     * Same position rules as StartApp: -1 uses the selection and toasts when there is none, other
     * positions also change the selection, and null is returned for no selection or a position at
     * or past getLength.
     */
    DummyAppListSource.App getItem(int position) {
    	ListView listView = (ListView) GetWindow().findViewById(R.id.applist);
		DummyAppListTinyAdaptor adaptor = (DummyAppListTinyAdaptor) listView.getAdapter();
		if (position == -1) {
			if (adaptor.getSelection() == -1) {
				jniutil.Toast(getResources().getString(R.string.no_script_selected));
				return null;
			}
			position = adaptor.getSelection();
		}
		else
			adaptor.setSelection(position);
		if (position >= adaptor.getLength()) {
			jnilog.Error("Invalid position");
	        return null;
		}
		return adaptor.getItem(position);
	}
	
    /**
     * Static, so every instance of this window builds its adaptor from the same "tinyapp" source.
     */
    private static DummyAppListOfflineSource m_tinyappSource = new DummyAppListOfflineSource("tinyapp");
    
	/**
	 * Inflates sprite_window into the frame, then wires the toolbar buttons and the app list; the
	 * list step also installs the adaptor that every state query reads.
	 */
	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		// create a new layout from sprite_window.xml
		LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.sprite_window, frame, true);
		// you can now interact with the layout
		AttachButton( view );
		AttachAppListView( view );
	}
	
	public void AttachButton( View view ) {
		ImageView button = (ImageView) view.findViewById(R.id.toolbar_app);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (IsDisabled())
					return;
				// When idle the app button toggles the toolbar, or first closes an open body;
				// while a script runs or records it acts as the stop button.
				if (!IsRunning() && !IsRecording()) {
					if (!IsBodyExpanded()) {
						if (IsToolbarExpanded())
							CollapseToolbar();
						else
							ExpandToolbar();
					}
					else
						CollapseBody();
				}
				else {
					if (IsRunning())
						StopApp();
					else if (IsRecording())
						StopRecord();
				}
			}
		});
		button.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (IsDisabled())
					return false;
				ListView listView = (ListView) GetWindow().findViewById(R.id.applist);
				DummyAppListTinyAdaptor adaptor = (DummyAppListTinyAdaptor) listView.getAdapter();
				// While docked, ACTION_MOVE events are rebuilt with X fixed to the last touch X so
				// the icon can only slide vertically; other actions pass through unchanged.
				if (adaptor.getRunning() != -1 || adaptor.getRecording()) {
					jnilog.Debug("OnTouch with running/recording");
					final Window wnd = GetWindow();
			        if (event.getAction() == MotionEvent.ACTION_MOVE) {
			        	// While docked, only vertical moves are allowed
				        MotionEvent newEvent = MotionEvent.obtain(
			            		event.getDownTime(),
			            		event.getEventTime(),
				                MotionEvent.ACTION_MOVE, wnd.touchInfo.lastX, event.getRawY(), event.getMetaState());
				        DummySimpleWindow.GetInstance().onTouchHandleMove(DummySimpleWindow.GetId(), GetWindow(), v, newEvent);
				        // Returning false leaves the event unconsumed so the click listener still
				        // fires on a tap.
				        return false;
			        }
				}
				DummySimpleWindow.GetInstance().onTouchHandleMove(DummySimpleWindow.GetId(), GetWindow(), v, event);
				return false;
			}
		});
		
		button = (ImageView) view.findViewById(R.id.toolbar_start);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (IsDisabled())
					return;
				if (IsRunning() || IsRecording())
					return;
				// getItem(-1) uses the current selection and toasts if none; the run is requested
				// through DummyTalk.RunApp rather than StartApp.
				DummyAppListSource.App app = getItem(-1);
				if (app != null)
					DummyTalk.RunApp(app.GetName());
			}
		});
		// Each button forwards its touch events to the base move handler, so dragging on any
		// button moves the whole window.
		button.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (IsDisabled())
					return false;
				DummySimpleWindow.GetInstance().onTouchHandleMove(DummySimpleWindow.GetId(), GetWindow(), v, event);
				return false;
			}
		});
		
		button = (ImageView) view.findViewById(R.id.toolbar_record);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (IsDisabled())
					return;
				if (IsRunning() || IsRecording())
					return;
				StartRecord();
			}
		});
		button.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (IsDisabled())
					return false;
				DummySimpleWindow.GetInstance().onTouchHandleMove(DummySimpleWindow.GetId(), GetWindow(), v, event);
				return false;
			}
		});
		// The record button is hidden, though its listeners remain attached.
		button.setVisibility( View.GONE );
		
		button = (ImageView) view.findViewById(R.id.toolbar_fold);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (IsDisabled())
					return;
				if (IsBodyExpanded())
					CollapseBody();
				else
					ExpandBody();
			}
		});
		button.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (IsDisabled())
					return false;
				DummySimpleWindow.GetInstance().onTouchHandleMove(DummySimpleWindow.GetId(), GetWindow(), v, event);
				return false;
			}
		});
		
		button = (ImageView) view.findViewById(R.id.toolbar_close);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (IsDisabled())
					return;
				HideWindow();
			}
		});
		button.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (IsDisabled())
					return false;
				DummySimpleWindow.GetInstance().onTouchHandleMove(DummySimpleWindow.GetId(), GetWindow(), v, event);
				return false;
			}
		});
		
		// Brings the app's own package to the front; unlike the toolbar buttons this is not
		// blocked while the window is disabled.
		Button returnNormal = (Button) view.findViewById(R.id.return_button);
		returnNormal.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				jnilog.Debug("onReturn");
				jniutil.ResumeApp(DummyAppContext.GetContext().getPackageName());
			}
		});
	}
	
	/**
	 * The adaptor is built from the shared source and sorted by name before the list gets it, so
	 * positions refer to the sorted order.
	 */
	public void AttachAppListAdaptor( View view ) {
		ListView listView = (ListView) view.findViewById(R.id.applist);
		@SuppressWarnings("unchecked")
        DummyAppListTinyAdaptor adaptor = new DummyAppListTinyAdaptor(
				DummyAppContext.GetContext(), android.R.layout.simple_list_item_1, m_tinyappSource);
		adaptor.sortByName();
		listView.setAdapter(adaptor);
	}
	
	/**
	 * Single-choice list whose clicks only record the selection in the adaptor; positions at or
	 * past getLength are logged and ignored.
	 */
	public void AttachAppListView( View view ) {
		ListView listView = (ListView) view.findViewById(R.id.applist);
		listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				jnilog.Current();
				parent.requestFocus();
				DummyAppListTinyAdaptor adaptor = (DummyAppListTinyAdaptor) parent.getAdapter();
				if (position >= adaptor.getLength()) {
			        jnilog.Error("Invalid position");
				}
				else {
					adaptor.setSelection(position);
				}
			}
		});
        // The adaptor is installed last, after the click listener is set.
        AttachAppListAdaptor( view );
    }
	
	/**
	 * The message is parsed with jniportabledoc and its "request" value picks the action; a
	 * missing key gives "" and any unknown request is ignored.
	 */
	@Override
	public void onReceiveMessage(int id, String message) {
		jnilog.Debug("onReceiveMessage " + message);
		jniportabledoc doc = new jniportabledoc(message);
		String request = doc.GetValue("request", "");
		if (request.equals("do_run")) {
			if (IsRunning() || IsRecording()) {
	    		jnilog.Error("Package is running/recording");
	    	}
			else {
				String name = doc.GetValue("name", "");
				// Looks the script up by the message's "name" value; an empty or unknown name
				// fails inside StartApp with a log entry.
				StartApp( name );
			}
		}
		else if (request.equals("do_quit")) {
			if (IsRunning())
				StopApp();
			else if (IsRecording())
				StopRecord();
			else
	    		jnilog.Error("No package is running");
		}
		else if (request.equals("do_run_and_quit")) {
			// Toggle: stops whatever is active, otherwise starts the currently selected script.
			if (IsRunning())
				StopApp();
			else if (IsRecording())
				StopRecord();
			else
				StartApp( -1 );
		}
	}
	
	/**
	 * The window can be hidden, moved by dragging its body, kept within the screen edges and
	 * brought to front on tap, with no focus indicator.
	 */
	@Override
	public int getFlags(int id) {
		return StandOutFlags.FLAG_WINDOW_HIDE_ENABLE
				| StandOutFlags.FLAG_BODY_MOVE_ENABLE
				| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
				| StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP
				| StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;
	}
	
	/**
	 * A centred params object is built only to read its x; the real x is that minus half of
	 * Dp2Pixel(200) and y is a quarter of the display height, e.g. centred x 400 and Dp2Pixel(200)
	 * of 600 give x 100, and a 1920 px display gives y 480.
	 */
	@Override
	public StandOutWindow.StandOutLayoutParams getParams(int id, Window window) {
		StandOutWindow.StandOutLayoutParams params =
				new StandOutWindow.StandOutLayoutParams(id,
				StandOutWindow.StandOutLayoutParams.WRAP_CONTENT,
				StandOutWindow.StandOutLayoutParams.WRAP_CONTENT,
				StandOutWindow.StandOutLayoutParams.CENTER,
				StandOutWindow.StandOutLayoutParams.CENTER);
		return new StandOutWindow.StandOutLayoutParams(id,
				StandOutWindow.StandOutLayoutParams.WRAP_CONTENT,
				StandOutWindow.StandOutLayoutParams.WRAP_CONTENT,
				params.x - jniutil.Dp2Pixel( 200 )/2,
				params.getDisplayHeight()/4);
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
	 * context rather than from an activity; a missing activity is only logged.
	 */
	@Override
	public void onStartActivity() {
		jnilog.Debug("onStartActivity");
		Intent intent = null;
	    try
	    {
	       intent = new Intent(getBaseContext(), DummyActivity.class);
	       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	       getApplication().startActivity(intent);
	    }
	    catch (ActivityNotFoundException nfe)
	    {
	       jnilog.Error(nfe.getMessage());
	    }
	}
}
