/*
 * Keeps a registry of Data records for each window class, each under an int id, and drives
 * StandOut windows by those ids. A caller first registers Data through CreateWindow, which returns
 * the new id, then passes that id with the same class to ShowWindow, HideWindow or CloseWindow.
 * When the service shows a window, onShow stores the service object in its record; when it closes
 * one, onClose drops the record. All subclasses share one static DataCache, split by their runtime
 * class.
 */
package com.calvanor.sprite.window;

import android.util.SparseArray;

import com.calvanor.sprite.DummyAppContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import gardatec.util.jnilog;

import wei.mark.standout.ui.Window;

public class DummyMultiWindow extends DummyWindow {

	/**
	 * Per-window record; instance stays null until the first onShow for its id.
	 */
	public static class Data {
		public DummyMultiWindow instance = null;
	}

	/**
	 * Two-level map: window class, then id to Data. Lookups for an unknown class return null, 0 or
	 * an empty set instead of failing.
	 */
	public static class DataCache {
		public Map<Class<? extends DummyMultiWindow>, SparseArray<Data>> sData = new HashMap<Class<? extends DummyMultiWindow>, SparseArray<Data>>();
		
		public Data GetCache(int id, Class<? extends DummyMultiWindow> clazz) {
			SparseArray<Data> data = sData.get(clazz);
			if (data == null) return null;
			return data.get(id);
		}

		public void PutCache(int id, Class<? extends DummyMultiWindow> clazz, Data data) {
			SparseArray<Data> cls = sData.get(clazz);
			if (cls == null) {
				cls = new SparseArray<Data>();
				sData.put(clazz, cls);
			}
			cls.put(id, data);
		}
		
		/**
		 * Drops the class entry once its last id is gone, so Size counts only classes with at
		 * least one record.
		 */
		public void RemoveCache(int id, Class<? extends DummyMultiWindow> clazz) {
			SparseArray<Data> cls = sData.get(clazz);
			if (cls != null) {
				cls.remove(id);
				if (cls.size() == 0) {
					sData.remove(clazz);
				}
			}
		}

		public boolean IsCached(int id, Class<? extends DummyMultiWindow> clazz) {
			return GetCache(id, clazz) != null;
		}

		public int GetCacheSize(Class<? extends DummyMultiWindow> clazz) {
			SparseArray<Data> cls = sData.get(clazz);
			return cls == null ? 0 : cls.size();
		}
		
		/**
		 * Builds a fresh set on each call, so changing the result does not touch the cache.
		 */
		public Set<Integer> GetCacheIds(Class<? extends DummyMultiWindow> clazz) {
			SparseArray<Data> cls = sData.get(clazz);
			
			if (cls == null) return new HashSet<Integer>();
			
			Set<Integer> index = new HashSet<Integer>();
			
			for (int i = 0; i < cls.size(); i++) {
				index.add(cls.keyAt(i));
			}
			
			return index;
		}
		
		public void ClearCache(Class<? extends DummyMultiWindow> clazz) {
			sData.remove(clazz);
		}

		public int Size() {
			return sData.size();
		}
		
		public void Clear() {
			sData.clear();
		}
		
	}
	
	protected static DataCache sDataCache = new DataCache();
	
	/**
	 * The new id is one more than the highest id in use, or 0 for a class with none: with ids {0,
	 * 2} the result is 3. Gaps are not refilled, but removing the highest id frees it again, so
	 * {0, 1} minus 1 gives 1 next.
	 */
	public static final int CreateData(Class<? extends DummyMultiWindow> clazz, Data data) {		
		int id = 0;
		Set<Integer> indexes = sDataCache.GetCacheIds(clazz);
		for (int index : indexes) {
			id = Math.max(id, index + 1);
		}
		sDataCache.PutCache(id, clazz, data);
		return id;
	}

	public static final void RemoveData(int id, Class<? extends DummyMultiWindow> clazz) {
		sDataCache.RemoveCache(id, clazz);
	}

	public static final void ClearData(Class<? extends DummyMultiWindow> clazz) {
		sDataCache.ClearCache(clazz);
	}
	
	public static Data GetData(int id, Class<? extends DummyMultiWindow> clazz) {
		return sDataCache.GetCache(id, clazz);
	}
	
	/**
	 * Keys by the runtime class, so this finds only records created with exactly that subclass,
	 * not with a parent class.
	 */
	public Data GetData(int id) {
		return GetData(id, this.getClass());
	}
	
	public static int CreateWindow(Class<? extends DummyMultiWindow> clazz, Data data) {
		return CreateData(clazz, data);
	}
		
	/**
	 * Logs and returns without touching the window when no record exists for this id and class.
	 */
	public static void ShowWindow(int id, Class<? extends DummyMultiWindow> clazz) {
		Data data = GetData(id, clazz);
		if (data == null) {
			jnilog.Error("showWindow failed with id = " + id);
		} else {
			show(DummyAppContext.GetContext(), clazz, id);
		}
	}
	
	public static void HideWindow(int id, Class<? extends DummyMultiWindow> clazz) {
		Data data = GetData(id, clazz);
		if (data == null) {
			jnilog.Error("hideWindow failed with id = " + id);
		} else {
			hide(DummyAppContext.GetContext(), clazz, id);
		}
	}
	
	public static void CloseWindow(int id, Class<? extends DummyMultiWindow> clazz) {
		Data data = GetData(id, clazz);
		if (data == null) {
			jnilog.Error("closeWindow failed with id = " + id);
		} else {			
			close(DummyAppContext.GetContext(), clazz, id);
		}
	}
	
	/**
	 * Unlike the single-window calls, this one and SendMessage check for no record first.
	 */
	public static void CloseAllWindow(Class<? extends DummyMultiWindow> clazz) {
		closeAll(DummyAppContext.GetContext(), clazz);
	}
	
	public static void SendMessage(int id, Class<? extends DummyMultiWindow> clazz, String message) {
		sendMessage(DummyAppContext.GetContext(), clazz, message, id);
	}

	@Override
	public boolean onShow(int id, Window window) {
		jnilog.Current();
		Data data = GetData(id);
		// With assertions off, a missing record makes the next line throw NullPointerException.
		assert(data != null);
		// Only the first show binds the instance; later shows of the same id keep it.
		if (data.instance == null) {
			data.instance = this;
		}
		return false;
	}

	@Override
	public boolean onHide(int id, Window window) {
		jnilog.Current();
		return false;
	}

	@Override
	public boolean onClose(int id, Window window) {
		jnilog.Current();
		// Frees the id, so CreateData hands it out again if it was the highest.
		RemoveData(id, this.getClass());
		return false;
	}

	
}
