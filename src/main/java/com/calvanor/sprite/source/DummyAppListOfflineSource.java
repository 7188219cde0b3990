/*
 * Shows the packages installed locally, as named by DummyTalk.LuaGetPackageList, as App entries.
 * The constructor registers the source under its name as both a Lua listener and a user listener,
 * then loads the list at once. A Lua refresh rebuilds the list; login, logout and user refresh
 * only notify the state listener with null. Each App reads its metadata from DummyTalk in Update.
 * For apps where UserMethod3 is true, launching also needs network access, a login and either
 * UserMethod4 or a successful UserMethod5Delegate. The expiry minutes arrive asynchronously and
 * are reported through the app's OnChange. Download, update, price and trial are always reported
 * as not available.
 */
package com.calvanor.sprite.source;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import com.calvanor.sprite.DummyAppContext;
import com.calvanor.sprite.DummyTalk;
import com.calvanor.sprite.DummyUserLoginDialog;
import com.calvanor.sprite.R;

import java.util.ArrayList;

import gardatec.util.jnilistener;
import gardatec.util.jnilog;
import gardatec.util.jniportabledoc;
import gardatec.util.jniutil;

public class DummyAppListOfflineSource implements DummyAppListSource, DummyTalk.LuaListener, DummyTalk.UserListener {
    /**
     * One installed package. m_name_ext is the key for every DummyTalk query, and m_source is
     * where per-app changes are reported.
     */
    public class App implements DummyAppListSource.App {
        String m_name_ext = "";
        String m_desc = "";
        String m_version = "";
        String m_sdkversion = "";
        String m_author = "";
        String m_date = "";
        Bitmap m_ico = null;
        Object m_tag = null;
        /**
         * -1 means unknown or no valid record; only the GetExpireMinutes callback changes it.
         */
        int m_expire_minutes = -1;
        DummyAppListOfflineSource m_source = null;

        public App(String name_ext, DummyAppListOfflineSource source) {
            m_name_ext = name_ext;
            m_source = source;
        }

        @Override
        public void Update() {
            m_desc = DummyTalk.LuaGetPackageInfo(m_name_ext, "desc");
            // Turns the %newline% placeholder into real line breaks for display.
            m_desc = m_desc.replace("%newline%", "\n");
            m_version = DummyTalk.LuaGetPackageInfo(m_name_ext, "version");
            m_sdkversion = DummyTalk.LuaGetPackageInfo(m_name_ext, "sdkversion");
            m_author = DummyTalk.LuaGetPackageInfo(m_name_ext, "author");
            m_date = DummyTalk.LuaGetPackageInfo(m_name_ext, "date");
            // The bitmap belongs to this entry; UpdateSource recycles it before dropping the
            // entry.
            m_ico = DummyTalk.LuaGetIco(m_name_ext);
        }

        @Override
        public void SetTag(Object obj) {
            m_tag = obj;
        }

        @Override
        public Object GetTag() {
            return m_tag;
        }

        @Override
        public String GetName() {
            return m_name_ext;
        }

        @Override
        public String GetDesc() {
            return m_desc;
        }

        @Override
        public String GetVersion() {
            return m_version;
        }

        @Override
        public String GetSDKVersion() {
            return m_sdkversion;
        }

        @Override
        public String GetDate() {
            return m_date;
        }

        @Override
        public String GetAuthor() {
            return m_author;
        }

        @Override
        public Bitmap GetIco() {
            return m_ico;
        }

        @Override
        public String GetTrialMinutes() {
            return "0";
        }

        @Override
        public String GetPrice() {
            return "0";
        }

        @Override
        public boolean IsPriceEnabled() {
            return false;
        }

        @Override
        public boolean IsBuyEnabled() {
            return false;
        }

        @Override
        public boolean IsTrialEnabled() {
            return false;
        }

        @Override
        public boolean IsExpireMinutesEnabled() {
            // Only apps where UserMethod3 is true can return true, and only with a known value and
            // a login. If the value is unknown, a request is started. If its reply comes later,
            // OnChange reports the new value and the next call can return true.
            if (DummyTalk.UserMethod3(m_name_ext)) {
                if (m_expire_minutes == -1) {
                    GetExpireMinutes();
                }
                if (m_expire_minutes != -1 && DummyTalk.IsLogin()) {
                    return true;
                }
                return false;
            }
            return false;
        }

        @Override
        public int GetExpireMinutes() {
            // On success it stores a changed value and notifies; on any other status it resets to
            // -1, notifying only if a value was set. For example, 30 replacing -1 notifies, and a
            // second 30 does not.
            class CheckExpireMinutesListener extends jnilistener {
                public void OnMessage(String value) {
                    jniportabledoc doc = new jniportabledoc(value);
                    String status = doc.GetValue("status", "");
                    if (status.equals("success")) {
                        // A missing key gives -1, which is the same as having no record.
                        int expire_minutes = doc.GetValue("expire_minutes", -1);
                        if (expire_minutes != m_expire_minutes) {
                            m_expire_minutes = expire_minutes;
                            OnChange();
                        }
                    }
                    else {
                        if (-1 != m_expire_minutes) {
                            m_expire_minutes = -1;
                            OnChange();
                        }
                    }
                }
            }
            // The server lookup uses the name without its extension, while local calls use the
            // full name.
            String name = jniutil.GetFileNameWithoutExt(m_name_ext);
            DummyTalk.GetUserPaidApp(name, new CheckExpireMinutesListener());
            // Returns the field as it is before the reply is handled, so a first call before the
            // reply arrives returns -1.
            return m_expire_minutes;
        }

        @Override
        public void RunApp() {
            // Starts a root task and retries from OnRoot only if root and runtime are both
            // available by then. Otherwise it stops, so a failed root attempt does not loop.
            if (!DummyTalk.IsRootObtained() || !DummyTalk.IsRuntimeStarted()) {
                class DummyTalkRootTask extends DummyTalk.RootTask {
                    public void OnRoot() {
                        if (DummyTalk.IsRootObtained() && DummyTalk.IsRuntimeStarted()) {
                            RunApp();
                        }
                    }
                }
                new DummyTalkRootTask().Start();
                return;
            }
            // Checks run in this order: network, login, then UserMethod4. Each failure stops the
            // launch with a toast, a login dialog, or a delegated call.
            if (DummyTalk.UserMethod3(m_name_ext)) {
                if (!jniutil.IsNetworkConnected()) {
                    jniutil.Toast(jniutil.GetString(R.string.network_disconnected));
                    return;
                }
                if (!DummyTalk.IsLogin()) {
                    jniutil.Toast(jniutil.GetString(R.string.user_not_login));
                    DummyUserLoginDialog dialog = DummyUserLoginDialog.getInstance();
                    // Casts the current activity, so it must be a FragmentActivity or a
                    // ClassCastException is thrown.
                    DummyUserLoginDialog.Show((FragmentActivity) DummyAppContext.GetActivity(), dialog, "user_login_dialog");
                    return;
                }
                // The app launches only if the delegated call reports the status "success".
                if (!DummyTalk.UserMethod4(m_name_ext)) {
                    class BuyListener extends DummyTalk.UserMethod5DelegateListener {
                        String _name;
                        /**
                         * Keeps the name so the callback launches the same package later.
                         */
                        public BuyListener(String name) { this._name = name; }
                        public void OnStatus(String status) {
                            if (status.equals("success")) {
                                DummyTalk.RunApp(_name);
                            }
                        }
                    }
                    DummyTalk.UserMethod5Delegate(m_name_ext, new BuyListener(m_name_ext));
                    return;
                }

                DummyTalk.RunApp(m_name_ext);
            }
            else {
                DummyTalk.RunApp(m_name_ext);
            }
        }

        @Override
        public void DownloadApp() {
        }

        @Override
        public void UpdateApp() {
        }

        @Override
        public boolean IsRunEnabled() {
            return true;
        }

        @Override
        public boolean IsUpdateEnabled() {
            return false;
        }

        @Override
        public boolean IsDownloadEnabled() {
            return false;
        }

        @Override
        public boolean IsProgressEnabled() {
            return false;
        }

        @Override
        public boolean IsDownloadCounterEnabled() {
            return false;
        }

        @Override
        public int GetDownloadCounter() {
            return 0;
        }

        @Override
        public int GetSize() { return 0; }

        public void OnChange() {
            m_source.OnChange(this);
        }
    }

    /**
     * Every element is this class's App, because UpdateSource casts each one back.
     */
    private ArrayList<DummyAppListSource.App> m_source = new ArrayList<DummyAppListSource.App>();
    private StateListener m_stateListener = null;
    private LoadMoreListener m_loadMoreListener = null;
    /**
     * The key used to register with DummyTalk as both a Lua and a user listener.
     */
    String m_name = "";

    public DummyAppListOfflineSource(String name){
        m_name = name;
        DummyTalk.AddLuaListener(name, this);
        DummyTalk.AddUserListener(name, this);
        // Loaded before any state listener can be set, so the first fill sends no notification.
        UpdateSource();
    }

    @Override
    public ArrayList<DummyAppListSource.App> GetSource() {
        return m_source;
    }

    @Override
    public DummyAppListSource.App Get(int index) {
        // No bounds check; ArrayList.get throws IndexOutOfBoundsException for an index outside the
        // list.
        return m_source.get(index);
    }

    @Override
    public boolean Delete(int index) {
        DummyAppListSource.App app = Get(index);
        // The entry is removed only if LuaDelete succeeds; on failure, the list and listeners stay
        // as they are.
        if (DummyTalk.LuaDelete(app.GetName())) {
            m_source.remove(index);
            if (m_stateListener != null) {
                m_stateListener.OnChange(null);
            }
            return true;
        }
        return false;
    }

    @Override
    public int Size() {
        return m_source.size();
    }

    @Override
    public void LoadMore() {
        // The list is always complete, so a load-more reports its start and an immediate
        // successful finish.
        if (m_loadMoreListener != null) {
            m_loadMoreListener.OnLoadMore();
        }
        // Checked again because OnLoadMore may have cleared the listener.
        if (m_loadMoreListener != null) {
            m_loadMoreListener.OnLoadMoreComplete(true);
        }
    }

    @Override
    public void SetStateListener(StateListener listener) {
        m_stateListener = listener;
    }

    @Override
    public void SetMaxPage(int page) {
    }

    @Override
    public void SetType(String type) {
    }

    @Override
    public void SetLoadMoreListener(LoadMoreListener loadMoreListener) {
        m_loadMoreListener = loadMoreListener;
    }

    public void UpdateSource() {
        jnilog.Current();
        assert(m_source != null);

        // Frees the icon bitmaps before the entries are dropped.
        for (int i = 0; i < m_source.size(); i++) {
            App app = (App) m_source.get(i);
            if (app.m_ico != null) {
                app.m_ico.recycle();
                app.m_ico = null;
            }
        }
        m_source.clear();

        // Package names are separated by colons, and empty pieces are skipped: "one::two" splits
        // into "one", "" and "two", giving two apps.
        String packages = DummyTalk.LuaGetPackageList();
        String array[] = packages.split(":");
        for (String name : array) {
            if (!name.equals("")) {
                App app = new App(name, this);
                app.Update();
                m_source.add(app);
            }
        }
        jnilog.Debug("Current source count " + m_source.size());
    }

    /**
     * A change limited to one app, such as a new expiry value.
     */
    public void OnChange(App app) {
        if (m_stateListener != null) {
            m_stateListener.OnChange(app);
        }
    }

    @Override
    public void OnLuaRefresh() {
        jnilog.Current();
        // Rebuilds the list, then notifies with null to mean the whole list changed.
        UpdateSource();
        if (m_stateListener != null) {
            m_stateListener.OnChange(null);
        }
    }

    @Override
    public void OnUserLogin() {
        jnilog.Current();
        // Login state affects IsExpireMinutesEnabled and RunApp, so the whole list is redrawn.
        if (m_stateListener != null) {
            m_stateListener.OnChange(null);
        }
    }

    @Override
    public void OnUserLogout() {
        jnilog.Current();
        if (m_stateListener != null) {
            m_stateListener.OnChange(null);
        }
    }

    @Override
    public void OnUserRefresh() {
        jnilog.Current();
        if (m_stateListener != null) {
            m_stateListener.OnChange(null);
        }
    }
}
