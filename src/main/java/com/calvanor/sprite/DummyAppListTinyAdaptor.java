/*
 * Binds the Apps of a DummyAppListSource to compact rows, each with a name, a toolbar that can be
 * toggled and a delete control. It also holds indexes for the running, loaded and swiped rows,
 * which the rest of the program sets, plus a recording flag; getView reads none of them. Any state
 * change from the source redraws the whole list, and progress reports are ignored.
 */
package com.calvanor.sprite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.sprite.control.DummyListAdaptor;
import com.calvanor.sprite.source.DummyAppListSource;
import com.calvanor.sprite.source.DummyAppListSource.App;

import java.util.Collections;
import java.util.Comparator;

import gardatec.util.jniutil;

public class DummyAppListTinyAdaptor 
	extends DummyListAdaptor.ListViewAdapter<DummyAppListSource.App> 
	implements DummyAppListSource.StateListener {

	/**
	 * Row indexes, -1 when none. setRunning and setLoaded redraw only when the value changes;
	 * setSwiped never redraws.
	 */
	private int m_loaded = -1;
	private int m_running = -1;
	private int m_swiped = -1;
	private boolean m_recording = false;
	DummyAppListSource m_source = null;

	public DummyAppListTinyAdaptor(Context context, int textViewResourceId, DummyAppListSource source) {
		super(context, textViewResourceId, source.GetSource());
		m_source = source;
		m_source.SetStateListener(this);
	}

	/**
	 * Any change, for one App or for all, redraws the whole list.
	 */
	public void OnChange(DummyAppListSource.App updateData) {
		UpdateAllView();
	}
	
	public void OnProgress(DummyAppListSource.App updateData, int progress) {
		
	}

	public int find(String appname) {
		for (int i = 0; i < getCount(); ++i) {
			if (get(i).GetName().equals(appname)) {
				return i;
			}
		}
		return -1;
	}
			
	public void setRunning(int index) {
		if (m_running != index) {
			m_running = index;
			notifyDataSetChanged();
		}
	}
	
	public int getRunning() {
		return m_running;
	}
	
	public DummyAppListSource.App getRunningApp() {
		return get(m_running);
	}
	
	public void setLoaded(int index) {
		if (m_loaded != index) {
			m_loaded = index;
			notifyDataSetChanged();
		}
	}
	
	public boolean getRecording() {
		return m_recording;
	}

	public void setRecording(boolean record) {
		m_recording = record;
	}

	public int getLoaded() {
		return m_loaded;
	}
	
	public DummyAppListSource.App getLoadedData() {
		return get(m_loaded);
	}
	
	public int getSwiped() {
		return m_swiped;
	}

	public void setSwiped(int index) {
		m_swiped = index;
	}

	public void sortByName() {
        Collections.sort(getData(), new Comparator<DummyAppListSource.App>() {
            @Override
            public int compare(DummyAppListSource.App s1, DummyAppListSource.App s2) {
                return s1.GetName().compareTo(s2.GetName());
            }
        });
        update();
    }

	/**
	 * Carries the position a row was bound at, as the delete control's tag.
	 */
	public class Item {
		int position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.applist_tiny_items, null);
		}
		
		final App itemData = get(position);
		itemData.SetTag(convertView);
		
		// A new Item is made on each bind, so the delete control reports the position the row
		// shows now.
		Item item = new Item();
		item.position = position;
		
		TextView nameText = (TextView) convertView.findViewById(R.id.name);
		String ext = jniutil.GetFileNameExt(itemData.GetName());
        if (ext.equals(""))
			nameText.setText(itemData.GetName());
		else
			nameText.setText(itemData.GetName().replace(ext, ""));
        // The selected row gets white text and the others get black.
        if (getSelection() == position)
        	nameText.setTextColor(getContext().getResources().getColor(R.color.white));
        else
        	nameText.setTextColor(getContext().getResources().getColor(R.color.black));

		ImageView downView = (ImageView) convertView.findViewById(R.id.dragdown);
		// The toggle's tag is the row itself, so a click can find that row's toolbar.
		downView.setTag(convertView);
		downView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View layout = (View) v.getTag();
				ImageView view = (ImageView) v;
				LinearLayout toolbar = (LinearLayout) layout.findViewById(R.id.toolbar);
				// Each click flips the toolbar between shown and gone and swaps the arrow drawable
				// to match.
				if (toolbar.getVisibility() == View.VISIBLE) {
					toolbar.setVisibility(View.GONE);
					view.setImageResource(R.drawable.dragdown);
				} else {
					toolbar.setVisibility(View.VISIBLE);
					view.setImageResource(R.drawable.dragup);
				}
			}
		});

		ImageView deleteView = (ImageView) convertView.findViewById(R.id.dragdown_delete);
		deleteView.setTag(item);
		deleteView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Item item = (Item) v.getTag();
				// The rows below the deleted one move up, and so does a selection among them.
				if (m_source.Delete(item.position) && getSelection() >= item.position)
					setSelection(getSelection() == item.position ? -1 : getSelection() - 1);
			}
		});

		return super.getView(position, convertView, parent);
	}
	
	void UpdateAllView() {
		update();
	}
	
	/**
	 * Left empty: this adapter redraws only through update().
	 */
	void UpdateView(View view, final App data) {

	}

	DummyAppListSource getSource() {
		return m_source;
	}
}
