/*
 * Holds two list adapters that track a selected row and a highlighted row over a caller-owned
 * ArrayList. ListViewAdapter colors each row's background by those indexes. MenuListAdaptor builds
 * on it by inflating a button row per item; tapping a button calls setSelection, which redraws the
 * list and notifies OnSelectionChangedListener. The adapter keeps the caller's list by reference,
 * so outside changes appear after update().
 */
package com.calvanor.sprite.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.calvanor.sprite.R;

import java.util.ArrayList;

import gardatec.util.jniutil;

public class DummyListAdaptor {
	
	// 扩展列表对象
	public static class ListViewAdapter<T> extends ArrayAdapter<T> {
		
		public interface OnSelectionChangedListener {
			public void OnSelectionChanged(int position);
		};

		/**
		 * Row indexes for selection and highlight; -1 matches no row, so no row is colored until
		 * one is set.
		 */
		private int m_selection = -1;
		private int m_highlight = -1;
		private Context m_context = null;
		private int m_normalBackground = R.color.listview_item_normal_background;
		private int m_selectionBackground = R.color.listview_item_selection_background;
		private int m_highlightBackground = R.color.listview_item_highlight_background;
		private ArrayList<T> m_data;
		private OnSelectionChangedListener m_onSelectionChangedListener = null;

		public ListViewAdapter(Context context, int resource,
				ArrayList<T> objects) {
			super(context, resource, objects);

			m_data = objects;
			m_context = context;
		}

		public void setOnSelectionChangedListener(
				OnSelectionChangedListener listener) {
			m_onSelectionChangedListener = listener;
		}

		public boolean isValidPosition(int position) {
			return position >= 0 && position < m_data.size();
		}

		public Context getContext() {
			return m_context;
		}

		public void setNormalBackground(int resid) {
			m_normalBackground = resid;
		}

		public void setSelectionBackground(int resid) {
			m_selectionBackground = resid;
		}

		public void setHighLightBackground(int resid) {
			m_highlightBackground = resid;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Selection wins over highlight when both name the same row. This method needs a
			// non-null convertView, and MenuListAdaptor inflates one before calling it.
			if (m_selection == position) {
				convertView.setBackgroundColor(m_context.getResources().getColor(m_selectionBackground));
			} else if (m_highlight == position) {
				convertView.setBackgroundColor(m_context.getResources().getColor(m_highlightBackground));
			} else {
				convertView.setBackgroundColor(m_context.getResources().getColor(m_normalBackground));
			}

			return convertView;
		}

		public ArrayList<T> getData() {
			return m_data;
		}

		public int getLength() {
			return m_data.size();
		}

		public void setSelection(int postion) {
			// Passing the current index again does nothing, so the listener fires only on a real
			// change, after the redraw request.
			if (m_selection != postion) {
				m_selection = postion;
				this.notifyDataSetChanged();
				if (m_onSelectionChangedListener != null) {
					m_onSelectionChangedListener.OnSelectionChanged(m_selection);
				}
			}
		}

		public int getSelection() {
			return m_selection;
		}

		public void setHighlight(int postion) {
			if (m_highlight != postion) {
				m_highlight = postion;
				this.notifyDataSetChanged();
			}
		}

		public int getHighlight() {
			return m_highlight;
		}

		/**
		 * add, delete and clear change the list without notifying the view; call update()
		 * afterwards.
		 */
		public void add(T e) {
			m_data.add(e);
		}

		public T get(int index) {
			return m_data.get(index);
		}

		public void delete(int index) {
			m_data.remove(index);
		}

		public int find(T e) {
			return m_data.indexOf(e);
		}

		public void clear() {
			m_data.clear();
		}

		public void update() {
			this.notifyDataSetChanged();
		}
	};
	
	// 菜单列表对象
	public static class MenuListAdaptor extends ListViewAdapter<String> {

		public MenuListAdaptor(Context context, int resource,ArrayList<String> objects) {
			
			super(context, resource, objects);
		}

		@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		// A recycled row is reused; otherwise the row layout is inflated without a parent.
    		if (convertView == null) {   
    			
    			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView =  inflater.inflate(R.layout.menulist_items, null);
    		}
    		   		
			// 获得当前数据项
    		String data = this.get(position);
    		// For a null item the button keeps whatever text and colors the recycled row already
    		// had.
    		if(data != null){
    			
    			Button btn = (Button)convertView.findViewById(R.id.name);
    			
    			// 选中/未选中的颜色
    			if (this.getSelection() == position) {
    				
    				btn.setTextColor(jniutil.GetColor(R.color.white));
    				btn.setBackgroundColor(jniutil.GetColor(R.color.lightstyle));
    			}
    			else {
    					
    				btn.setTextColor(jniutil.GetColor(R.color.gray));
    				btn.setBackgroundColor(jniutil.GetColor(R.color.white));
    			}
    			
    			btn.setText(data);
    			
    			// The row's index and this adapter travel on the button's tag, so the click
    			// handler below knows which row to select.
    			Item item = new Item();
    			item.position = position;
    			item.ad = this;
    			
    			btn.setTag(item);
    			btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Item item = (Item)v.getTag();
						item.ad.setSelection(item.position);
					}
				});
    		}

    		// The base getView then sets the row background from the selection and highlight
    		// state.
    		return super.getView(position, convertView, parent);
		}

		public class Item {		
			
			MenuListAdaptor ad;
		    int	position;
		}		
	};
}
