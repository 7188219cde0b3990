/*
 * Sets the contract between the app list view and its data sources. App exposes display getters,
 * the actions RunApp, DownloadApp and UpdateApp, and Is*Enabled flags that tell which controls
 * apply. The source pages items in through LoadMore, StateListener receives per-item progress and
 * changes, and LoadMoreListener receives the start, result and refresh of paging.
 */
package com.calvanor.sprite.source;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface DummyAppListSource 
{
    // --------------------------------------------------------------
    // Interface
    // --------------------------------------------------------------
    public interface App
    {
        public void Update();
        public void SetTag(Object tag);

        public Object GetTag();
        public String GetName();
        public String GetDesc();
        public String GetVersion();
        public String GetSDKVersion();
        public int GetSize();
        public String GetDate();
        public String GetAuthor();
        public Bitmap GetIco();
        public String GetTrialMinutes();
        public String GetPrice();

        public void RunApp();
        public void DownloadApp();
        public void UpdateApp();

        public boolean IsDownloadEnabled();
        public boolean IsUpdateEnabled();
        public boolean IsRunEnabled();
        public boolean IsProgressEnabled();

        public boolean IsPriceEnabled();
        public boolean IsBuyEnabled();
        public boolean IsTrialEnabled();
        public boolean IsExpireMinutesEnabled();

        public boolean IsDownloadCounterEnabled();
        public int GetDownloadCounter();
        public int GetExpireMinutes();
    }

    public ArrayList<App> GetSource();
    public App Get(int index);
    public int Size();
    public boolean Delete(int index);

    public void SetStateListener(StateListener stateListener);
    public void SetLoadMoreListener(LoadMoreListener loadMoreListener);
    public void SetMaxPage(int maxPage);

    public void LoadMore();
    public void SetType(String type);

    /**
     * The online source calls OnLoadMore at the start of every LoadMore and passes false to
     * OnLoadMoreComplete only for a failed reply.
     */
    public interface LoadMoreListener
    {
        public void OnLoadRefresh();
        public void OnLoadMore();
        public void OnLoadMoreComplete(boolean result);
    }

    /**
     * The online source passes a null app to mean that the whole list changed.
     */
    public interface StateListener
    {
        public void OnProgress(App app, int progress);
        public void OnChange(App app);
    }
}
