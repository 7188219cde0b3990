/*
 * Dialog that explains a failed root attempt in "su" or "adbd" mode and lets the user retry.
 * update fills in the message, the confirm label and the adbd section for a mode, then records the
 * mode in m_mode, and the radio buttons call update. The confirm button starts a
 * DummyTalk.RootTask with that mode unless one is already running, which m_rooting tracks.
 * onCreateView also computes the capped size that onLayout returns.
 */
package com.calvanor.sprite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import gardatec.util.jnilog;
import gardatec.util.jniutil;

public class DummyRootAlertDialog extends DummyDialog {

	View m_view;
	int m_width = 0;
	int m_height = 0;
	String m_mode = "";
	/**
	 * True from the start of a RootTask until its OnRoot callback, so repeated confirms cannot
	 * start a second task.
	 */
	boolean m_rooting = false;

	public static DummyRootAlertDialog getInstance(String mode) {
		DummyRootAlertDialog dialog = new DummyRootAlertDialog();
		dialog.m_mode = mode;
		return dialog;
	}

	public void update(View rootView, String mode) {
		String text = "";
		String confirm = "";
	
		// Any mode other than "su" or "adbd" falls back to the adbd texts.
		if(mode.equals("su"))
			text = jniutil.GetString(R.string.root_su_failed);
		else if(mode.equals("adbd"))
			text = jniutil.GetString(R.string.root_adbd_failed);
		else
			text = jniutil.GetString(R.string.root_adbd_failed);
		
		// The target here is a backslash followed by a newline, and it is replaced with the
		// platform line separator.
		text = text.replace("\\\n", System.getProperty("line.separator"));
	
		TextView text_view = (TextView) rootView.findViewById(R.id.message);
		text_view.setText(text);
		
		if(mode.equals("su"))
			confirm = jniutil.GetString(R.string.open_su);
		else if(mode.equals("adbd"))
			confirm = jniutil.GetString(R.string.open_adbd);
		else
			confirm = jniutil.GetString(R.string.open_adbd);
		
		Button confirm_button  = (Button) rootView.findViewById(R.id.confirm);
		confirm_button.setText(confirm);
		
		LinearLayout adb_pc_section = (LinearLayout) rootView.findViewById(R.id.adbd_layout);

		// Other modes leave the adbd section as the layout or the last update set it.
		if(mode.equals("su")) {
			adb_pc_section.setVisibility(View.GONE);
		}
		else if(mode.equals("adbd")) {
			adb_pc_section.setVisibility(View.VISIBLE);
		}

		m_mode = mode ;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		if (getDialog() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}

		jnilog.Debug("Creating root mesasge dialog ...");
		View view = inflater.inflate(R.layout.root_message_dialog, container, false);
		m_view = view;
		
		m_width = jniutil.Dp2Pixel(380);
		// Width is 380 dp capped at 82% of the display width. For example, if 380 dp gives 1140 px
		// on a 1080 px display, the cap of 885.6 becomes 885.
		if(m_width > jniutil.GetDisplayWidth() * 0.82)
			m_width = (int)(jniutil.GetDisplayWidth() * 0.82);
		
		// Height is likewise 350 dp, capped at 60% of the display height.
		m_height = jniutil.Dp2Pixel(350);
		if(m_height > jniutil.GetDisplayHeight() * 0.6)
			m_height = (int)(jniutil.GetDisplayHeight() * 0.6);

		jnilog.Debug("mode : " + m_mode);
		
		Button confirm  = (Button) view.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View vie) {
				
				// While a task is running, a click does nothing, and the dialog does not even
				// dismiss.
				if(m_rooting == false) {
					jnilog.Debug("Try to open with " + m_mode);
					// A task starts only if root or the runtime is still missing; otherwise the
					// dialog just closes.
					if(DummyTalk.IsRootObtained() == false || DummyTalk.IsRuntimeStarted() == false) {
						m_rooting = true;
						RootTask rootTask = new RootTask();
						rootTask.SetMode(m_mode);
						rootTask.Start();
					}
					
					DummyRootAlertDialog.this.dismiss();
				}
				
			}

			class RootTask extends DummyTalk.RootTask {
				@Override
				public void OnRoot() {
					// This flag is cleared before the checks, so the button works again whichever
					// way the attempt ended.
					m_rooting = false;
					if(DummyTalk.IsRootObtained() == true && DummyTalk.IsRuntimeStarted() == true) {
						jnilog.Error("ObtainRoot succeeded");
					} else {
						jnilog.Error("ObtainRoot failed");
						jniutil.Toast(jniutil.GetString(R.string.please_try_again));
					}
				}
			}

		});
		
		Button close_button = (Button) view.findViewById(R.id.close_button);
		close_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DummyRootAlertDialog.this.dismiss();
			}

		});
		
		Button close = (Button) view.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DummyRootAlertDialog.this.dismiss();
			}

		});

		RadioButton root_mode_su = (RadioButton) view.findViewById(R.id.root_mode_su);
		// The initial checked states are set before the listeners are attached, so they do not
		// trigger update; the update call at the end of onCreateView applies m_mode instead.
		if(m_mode.equals("su")) 
			root_mode_su.setChecked(true);
		root_mode_su.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
    		public void onCheckedChanged(CompoundButton btn, boolean chk) {
				if(chk) {
					update(m_view, "su");
				}
    		}
		});

		RadioButton root_mode_adbd = (RadioButton) view.findViewById(R.id.root_mode_adbd);
		// "auto" and an empty mode also check the adbd button, although update keeps m_mode
		// exactly as it was given.
		if(m_mode.equals("auto") || m_mode.equals("") || m_mode.equals("adbd"))
			root_mode_adbd.setChecked(true);
		root_mode_adbd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
    		public void onCheckedChanged(CompoundButton btn, boolean chk) {
					if(chk) {
						update(m_view, "adbd");
					}
    		}
		});

		Button open_tutorial  = (Button) view.findViewById(R.id.open_tutorial);
		open_tutorial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				jniutil.OpenUrl(DummyTalk.GetRootUrl());
			}

		});

		// Fills in the texts for the mode passed to getInstance.
		this.update(view, m_mode);
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public WindowManager.LayoutParams onLayout() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		
		params.x = 17;
		params.y = 17;
		// These sizes come from onCreateView, and both are 0 until it has run.
		params.width = m_width;
		params.height = m_height;
		
		return params;
	}

}
