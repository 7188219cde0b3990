/*
 * Shows a swipeable row of full-size images built from drawable resource ids, with one indicator
 * dot per page and two arrow buttons. setupLayoutByDrawable appends pages to viewList. show() then
 * fixes totelCount, adds the dots, installs MyPagerAdapter and jumps to currentIndex, so
 * setCurrentItem and setIndicateStyle belong before show(). Every page change updates currentIndex
 * and posts a message to ScrollIndicateHandler, which calls refreshIndicateView on its looper
 * thread. That refresh repaints the dots, picks the visible arrow and reports the position to
 * OnItemChangeListener, while page taps go to OnItemClickListener with the page's index.
 */
package com.calvanor.sprite.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvanor.sprite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DummyImageIndicator extends RelativeLayout {

	public static final int INDICATE_ARROW_ROUND_STYLE = 0;
	public static final int INDICATE_USERGUIDE_STYLE   = 1;

	private ViewPager viewPager					 = null;
	private Button	 leftButton					 = null;
	private Button   rightButton				 = null;
	private LinearLayout indicateLayout			 = null;
	/**
	 * Pages in the order they were added; MyPagerAdapter holds this same list, because its
	 * constructor stores the reference rather than copying it.
	 */
	private List<View> viewList                  = new ArrayList<View>();
	/**
	 * Page count as of the last show(); it stays 0 before that, so refreshIndicateView touches no
	 * dots and hides both arrows until then.
	 */
	private int totelCount						 = 0;
	/**
	 * Index of the shown page, written by setCurrentItem and onPageSelected and read by the arrow
	 * clicks and the refresh.
	 */
	private int currentIndex                     = 0;
	private int indicatorStyle				     = INDICATE_ARROW_ROUND_STYLE;
	private Handler refreshHandler               = null;
	private OnItemChangeListener onItemChangeListener = null;
	private OnItemClickListener  onItemClickListener  = null;
	/**
	 * Wall-clock milliseconds of the latest refreshIndicateView run, read through
	 * getRefreshTime().
	 */
	private long refreshTime                          = 0l;

	public DummyImageIndicator(Context context){
		super(context);
		init(context);
	}

	public DummyImageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Inflates the layout into this view, hides both arrows until the first refresh and wires the
	 * page and arrow listeners. The handler is created here, so it binds to the looper of the
	 * thread that builds the view.
	 */
	private void init(Context context){
		LayoutInflater.from(context).inflate(R.layout.imagelist_indicator, this);
		viewPager = (ViewPager)findViewById(R.id.view_pager);
		indicateLayout = (LinearLayout)findViewById(R.id.indicater_layout);
		leftButton = (Button)findViewById(R.id.left_button);
		rightButton= (Button)findViewById(R.id.right_button);
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		ArrowClickListener arrowClickListener = new ArrowClickListener();
		leftButton.setOnClickListener(arrowClickListener);
		rightButton.setOnClickListener(arrowClickListener);
		refreshHandler = new ScrollIndicateHandler(this);
	}

	protected ViewPager getViewPager(){
		return viewPager;
	}

	protected int getCurrentIndex(){
		return currentIndex;
	}

	protected int getTotalCount(){
		return totelCount;
	}

	protected long getRefreshTime(){
		return refreshTime;
	}

	public void setupLayoutByDrawable(Integer[] id){

		if(id==null){
			throw new NullPointerException();
		}

		setupLayoutByDrawable(Arrays.asList(id));
	}

	public void setupLayoutByDrawable(List<Integer> id){

		if(id==null){
			throw new NullPointerException();
		}

		int count = id.size();
		if(count>0){
			for(int index=0;index<count;index++){
				ImageView imageview = new ImageView(getContext());
				imageview.setScaleType(ImageView.ScaleType.FIT_XY);
				// A null element throws here when it is unboxed to an int resource id.
				imageview.setImageResource(id.get(index));
				imageview.setBackgroundResource(R.color.black);
				// 相対位置をセット
				final int position = viewList.size();
				// The index is the list size before the add, so numbering continues across calls:
				// adding 3 ids and then 2 more gives indexes 0 to 4.
				imageview.setOnClickListener(new ItemClickListener(position));
				viewList.add(imageview);
			}
		}
	}

	public void setCurrentItem(int position){
		// Only records the index; the pager moves to it in show(), and after show() this call does
		// not move the pager.
		currentIndex = position;
	}

	public void setIndicateStyle(int style){
		indicatorStyle = style;
	}

	public void setCurrentImage(int position,Bitmap bitmap){
		// position indexes the added pages; a value outside 0..count-1 throws.
		ImageView imageView = (ImageView)viewList.get(position);
		imageView.setImageBitmap(bitmap);
	}

	public void setOnItemChangeListener(OnItemChangeListener listener){
		if(listener==null){
			throw new NullPointerException();
		}
		onItemChangeListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener){
		// Unlike the change listener, null is accepted here and turns click reporting off.
		onItemClickListener = listener;
	}

	public void show(){
		// The page count is taken only here, so pages added later are not counted by the dots or
		// arrows.
		totelCount = viewList.size();
		indicateLayout.setLayoutParams(indicateLayout.getLayoutParams());
		for(int i=0;i<totelCount;i++){
			ImageView view = new ImageView(getContext());
			// The dots start blank; refreshIndicateView gives each one its background.
			indicateLayout.addView(view,i);
		}
		// ScrollIndicateHandler does not read the message value; this only queues the first
		// refresh, which runs after show() returns.
		refreshHandler.sendEmptyMessage(currentIndex);
		viewPager.setAdapter(new MyPagerAdapter(viewList));
		viewPager.setCurrentItem(currentIndex,false);
	}

	protected void refreshIndicateView(){
		refreshTime = System.currentTimeMillis();
		for(int i=0;i<totelCount;i++){
			ImageView imageview = (ImageView)indicateLayout.getChildAt(i);
			if(currentIndex==i){
				imageview.setBackgroundResource(R.drawable.image_indicator_focus);
			}
			else
			{
				imageview.setBackgroundResource(R.drawable.image_indicator);
			}
		}
		// Both arrows are hidden in user-guide style or with fewer than two pages. Otherwise the
		// left arrow shows while a later page exists and the right arrow while an earlier one
		// does: with 3 pages, index 0 shows left only, 1 shows both and 2 shows right only.
		if(INDICATE_USERGUIDE_STYLE==indicatorStyle){
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
		}
		else if(totelCount<=1){
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
		}
		else if(totelCount==2){
			if(currentIndex==0){
				leftButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.GONE);
			}
			else
			{
				leftButton.setVisibility(View.GONE);
				rightButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(currentIndex==0){
				leftButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.GONE);
			}
			else if(currentIndex==(totelCount-1)){
				leftButton.setVisibility(View.GONE);
				rightButton.setVisibility(View.VISIBLE);
			}
			else
			{
				leftButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
			}
		}
		if(onItemChangeListener!=null){
			// Listener exceptions are printed and swallowed, so a failing listener cannot abort
			// the refresh.
			try{
				onItemChangeListener.onPosition(currentIndex,totelCount);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Serves the shared viewList pages directly: each page view is its own key object, added to
	 * the pager when it is needed and removed when it is dropped, and no state is saved or
	 * restored.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		private List<View> m_pageViews = new ArrayList<View>();
		public MyPagerAdapter(List<View> views) {
			m_pageViews = views;
		}
		@Override
		public int getCount() {
			return m_pageViews.size();
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		@Override
		public int getItemPosition(Object object) { 
			return super.getItemPosition(object);
		}
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(m_pageViews.get(arg1));
		}
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(m_pageViews.get(arg1));
			return m_pageViews.get(arg1);
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View arg0) {	
		}
		@Override
		public void finishUpdate(View arg0) {	
		}
	}
	
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		
		//当选中页面改变时的响应，以下三个接口完全与系统的此接口完全对应
		public void onPageSelected(int position) {
				
			// The index is stored before the message is posted, so the queued refresh paints the
			// new page.
			currentIndex = position;
			refreshHandler.sendEmptyMessage(position);
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		
		}

		public void onPageScrollStateChanged(int arg0) {
			
		}
		
	}

	private class ArrowClickListener implements View.OnClickListener {

		public void onClick(View arg0) {
			// The left arrow steps forward to the next page and the right arrow steps back;
			// refreshIndicateView shows the right arrow only when currentIndex is above 0.
			if(arg0==leftButton){
				if(currentIndex<totelCount-1){
					int nextPageIndex = currentIndex+1;
					viewPager.setCurrentItem(nextPageIndex,true);
				}
			}
			else
			{
				if(totelCount>0){
					int previousPageIndex = currentIndex-1;
					viewPager.setCurrentItem(previousPageIndex,true);
				}
			}
		}
	}

	public interface OnItemClickListener { 
        public void OnItemClick(View v,int index);        
    } 
	
	public interface OnItemChangeListener {
		public void onPosition(int index,int totel);
	}

	private class ItemClickListener implements View.OnClickListener{

		/**
		 * Page index captured when the page was built, passed to OnItemClickListener together with
		 * the tapped view.
		 */
		private int position = 0;
		
		public ItemClickListener(int index) {
			
			position = index;
		}
		
		@Override
		public void onClick(View v) {
			
			if(onItemClickListener!=null){
				onItemClickListener.OnItemClick(v,position);
			}			
		}
	}
}
