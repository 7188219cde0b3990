/*
 * Builds a list of ads from a reply that the constructor requests from DummyTalk.GetAdList; the
 * reply reaches OnGetAdList through a listener bound to this instance. Each ad gets its own
 * DummyImageLoader, keyed by the ad's md5 value. When a preview image arrives, the loader calls
 * back into the ad, the ad calls back into its source, and the source passes that ad to the single
 * state listener. Adding ads notifies that same listener with null.
 */
package com.calvanor.sprite.source;

import android.graphics.Bitmap;

import com.calvanor.sprite.DummyTalk;

import java.util.ArrayList;

import gardatec.util.jnilistener;
import gardatec.util.jnilog;
import gardatec.util.jniportabledoc;

public class DummyAdSource {
    /**
     * One ad from the reply. Its index is its position in the reply, and its preview comes from
     * its own image loader.
     */
    public static class Ad implements DummyImageLoader.Listener {
        DummyAdSource m_source = null;
        int m_index = -1;
        String m_type = "";
        String m_value = "";
        DummyImageLoader m_image_file = null;

        Ad(DummyAdSource source, int index) {
            m_source = source;
            m_index = index;
        }

        public int GetIndex() {
            return m_index;
        }

        public String GetType() {
            return m_type;
        }

        public String GetValue() {
            return m_value;
        }

        public Bitmap GetPreview() {
            // Null only before OnGetAdList attaches the loader; after that, whatever the loader
            // currently holds is returned.
            return m_image_file == null ? null : m_image_file.GetImage();
        }

        @Override
        public void OnImage() {
            OnChange();
        }

        public void OnChange() {
            m_source.OnChange(this);
        }

    }

    public interface StateListener {
        void OnChange(Ad ad);
    }

    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    private ArrayList<Ad> m_source = null;
    private StateListener m_stateListener = null;

    public DummyAdSource() {
        m_source = new ArrayList<Ad>();
        // A local listener class that binds the asynchronous reply to this instance's OnGetAdList.
        class GetAdListener extends jnilistener {
            DummyAdSource m_source = null;

            GetAdListener(DummyAdSource source) {
                m_source = source;
            }

            public void OnMessage(String value) {
                m_source.OnGetAdList(value);
            }
        }
        DummyTalk.GetAdList(new GetAdListener(this));
    }

    public Ad Get(int index) {
        // An index at or past the end, such as 3 when two ads are loaded, gives null instead of
        // throwing.
        if (index >= m_source.size()) {
            return null;
        }
        return m_source.get(index);
    }

    public void OnGetAdList(String value) {
        jniportabledoc doc = new jniportabledoc(value);
        String status = doc.GetValue("status", "");
        // Any other status, including a missing one (default ""), drops the reply and leaves the
        // list unchanged.
        if (!status.equals("success")) {
            jnilog.Debug("network error");
            return;
        }

        int count = doc.GetValue("count", 0);
        if (count <= 0) {
            jnilog.Debug("No more items");
            return;
        }

        // Keys carry the index as a suffix: count 2 reads type_0, value_0 and md5_0, then type_1,
        // value_1 and md5_1.
        for (int i = 0; i < count; ++i) {
            Ad ad = new Ad(this, i);
            ad.m_type = doc.GetValue("type_" + i, "");
            ad.m_value = doc.GetValue("value_" + i, "");
            String md5 = doc.GetValue("md5_" + i, "");
            ad.m_image_file = new DummyImageLoader(ad, md5);
            m_source.add(ad);
            // Fired once per appended ad, with null meaning the list itself changed.
            OnChange(null);
        }

        jnilog.Debug("Current source count " + m_source.size());
    }

    public void SetStateListener(StateListener listener) {
        m_stateListener = listener;
    }

    public void OnChange(Ad ad) {
        if (m_stateListener != null) {
            m_stateListener.OnChange(ad);
        }
    }
}
