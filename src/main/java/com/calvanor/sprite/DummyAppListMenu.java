/*
 * Drives an app list screen made of a row of menu entries and one load-more list view, which shows
 * the adapter of the selected entry. CreateMenu must run first, because it looks up the list view
 * and builds the menu adapter that AddMenuItem and SelectMenuItem use. Each AddMenuItem call
 * appends a title and a matching DummyAppListAdaptor at the same index, so the two lists stay
 * parallel. Selecting an entry swaps its adapter into the list view and wires load-more events
 * between the view and that adapter's source. A touch listener opens a profile dialog when a row
 * is tapped.
 */
package com.calvanor.sprite;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;

import com.calvanor.sprite.control.DummyListAdaptor;
import com.calvanor.sprite.control.DummyLoadMoreListView;
import com.calvanor.sprite.control.DummyTwoWayView;
import com.calvanor.sprite.source.DummyAppListSource;

import java.util.ArrayList;

public class DummyAppListMenu {

	DummyLoadMoreListView m_menuItemView = null;
	/**
	 * Indexed like the menu adapter's titles: entry i belongs to title i.
	 */
	ArrayList<DummyAppListAdaptor> m_menuItemAdaptors = new ArrayList<DummyAppListAdaptor>();
	DummyListAdaptor.MenuListAdaptor m_menuAdaptor = null;
	boolean m_menuViewEnable = false;

	public void CreateMenu(View base, View header, boolean menu) {
		m_menuItemView = (DummyLoadMoreListView) base.findViewById(R.id.applist);

		m_menuAdaptor = new DummyListAdaptor.MenuListAdaptor(
				DummyAppContext.GetActivity(), 
				android.R.layout.simple_list_item_1, 
				new ArrayList<String>());
		m_menuAdaptor.setOnSelectionChangedListener(new DummyListAdaptor.ListViewAdapter.OnSelectionChangedListener() {
			public void OnSelectionChanged(int newSelection) {
				SelectMenuItem(newSelection);
			}
		});
		
		// With menu false, the menu adapter is still built but is not attached to any view, and
		// the menu layout keeps the visibility set in the layout file.
		m_menuViewEnable = menu;
		if (m_menuViewEnable) {
			DummyTwoWayView menuListView = (DummyTwoWayView) base.findViewById(R.id.menulist);
			menuListView.setAdapter(m_menuAdaptor);
			LinearLayout menuLayout = (LinearLayout) base.findViewById(R.id.menulistLayout);
			menuLayout.setVisibility(View.VISIBLE);
		}

		m_menuItemView.setOnTouchListener(new View.OnTouchListener() {
			// Raw screen coordinates of the press, or -1 once the press no longer counts as a tap.
			private int m_firstX = -1;
			private int m_firstY = -1;
			private int m_threshold = 10;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				DummyLoadMoreListView listview = (DummyLoadMoreListView) v;
				// This cast needs the list view's adapter to be wrapped in a
				// HeaderViewListAdapter, which a ListView does when it has header or footer views.
				DummyAppListAdaptor adaptor = (DummyAppListAdaptor) ((HeaderViewListAdapter)listview.getAdapter()).getWrappedAdapter();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					int position = listview.pointToPosition(x, y);
					// Header rows are subtracted so the position indexes the adapter's data;
					// positions off any row, or on a header, fail the range check.
					if (listview.getHeaderViewsCount() > 0)
						position -= listview.getHeaderViewsCount();
					if (position >= 0 && position < adaptor.getCount()) {
						adaptor.setHighlight(position);
						m_firstX = (int) event.getRawX();
						m_firstY = (int) event.getRawY();
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					int rawX = (int) event.getRawX();
					int rawY = (int) event.getRawY();
					if (m_firstX != -1 && m_firstY != -1) {
						int deltaX = m_firstX - rawX;
						int deltaY = m_firstY - rawY;
						// Here, only a move past the threshold on both axes cancels the tap;
						// ACTION_UP checks each axis again.
						if (Math.abs(deltaX) > m_threshold && Math.abs(deltaY) > m_threshold) {
							m_firstX = -1;
							m_firstY = -1;
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					adaptor.setHighlight(-1);
					m_firstX = -1;
					m_firstY = -1;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					adaptor.setHighlight(-1);
					int x = (int) event.getX();
					int y = (int) event.getY();
					int position = listview.pointToPosition(x, y);
					if (listview.getHeaderViewsCount() > 0)
						position -= listview.getHeaderViewsCount();
					if (position >= 0 && position < adaptor.getCount()) {
						int rawX = (int) event.getRawX();
						int rawY = (int) event.getRawY();
						if (m_firstX != -1 && m_firstY != -1) {
							int deltaX = m_firstX - rawX;
							int deltaY = m_firstY - rawY;
							// A tap opens the profile dialog only when the finger ends within 10
							// pixels of the press on each axis.
							if (Math.abs(deltaX) <= m_threshold && Math.abs(deltaY) <= m_threshold) {
								DummyAppOnlineProfileDialog dlg = DummyAppOnlineProfileDialog.getInstance(adaptor.getItem(position));
								DummyAppOnlineProfileDialog.Show(
									(FragmentActivity)DummyAppContext.GetActivity(), 
									dlg, "profile_dialog");
							}
						}
						m_firstX = -1;
						m_firstY = -1;
					}
				}
				// Returning false leaves scrolling and the list view's own touch handling in
				// place.
				return false;
			}
		});

		if (header != null) {
			// This guard keeps a second CreateMenu call from adding the header twice.
			if (m_menuItemView.getHeaderViewsCount() <= 0)
				m_menuItemView.addHeaderView(header);
		}
	}

	public void AddMenuItem(DummyAppListSource source, String text) {
		m_menuAdaptor.add(text);

		// add the list item in list menu view
		DummyAppListAdaptor adaptor = new DummyAppListAdaptor(
				DummyAppContext.GetActivity(),
				android.R.layout.simple_list_item_1, source);
		m_menuItemAdaptors.add(adaptor);
	}

	public void SelectMenuItem(int index) {       
		m_menuAdaptor.setSelection(index);

		// ArrayList.get throws IndexOutOfBoundsException when no AddMenuItem call created this
		// index.
		final DummyAppListAdaptor adaptor = m_menuItemAdaptors.get(index);
		assert(adaptor != null);
		m_menuItemView.setAdapter(adaptor);
		
		// Bridges the two load-more protocols. When the list view asks for more, the source's
		// LoadMore is called; the source's completion or refresh is passed back to the list view.
		class Listener implements DummyLoadMoreListView.LoadMoreListener, DummyAppListSource.LoadMoreListener {

			private DummyLoadMoreListView m_menuItemView;
			private DummyAppListAdaptor m_menuItemAdaptor;

			Listener(DummyLoadMoreListView listView, final DummyAppListAdaptor adaptor) {
				this.m_menuItemView = listView;
				this.m_menuItemAdaptor = adaptor;
				// Registers with the source so that its callbacks reach this list view.
				adaptor.getSource().SetLoadMoreListener(this);
			}

			public void onLoadMoreStart() {
				m_menuItemAdaptor.getSource().LoadMore();
			}

			public void onLoadMoreEnd() {}

			public void OnLoadMore() {}

			public void OnLoadMoreComplete(boolean loadmore) {
				m_menuItemView.LoadMoreComplete(loadmore);
			}

			public void OnLoadRefresh() {
				m_menuItemView.LoadMore();
			}
		}

		m_menuItemView.setLoadMoreListener(new Listener(m_menuItemView, adaptor));

		// A source with no items yet is loaded on first selection; a filled one is shown as it is.
		if (adaptor.getSource().Size() <= 0) {
			m_menuItemView.LoadMore();
		}
	}
}
