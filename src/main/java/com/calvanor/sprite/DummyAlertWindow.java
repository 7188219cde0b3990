/*
 * Shows floating alert windows of four kinds (text input, message, image and file chooser) through
 * the DummyMultiWindow framework. A static Create*Window call packs the kind and its content into
 * a Data record and returns a window id, and SetListener attaches callbacks to that record. The
 * framework later calls createAndAttachView, getFlags and getParams, each of which branches on the
 * record's type. Button handlers find their window through the id or Item kept in the view's tag,
 * ask the listener, and close the window only when the listener agrees or none is set.
 */
package com.calvanor.sprite;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanor.sprite.control.DummyListAdaptor;
import com.calvanor.sprite.window.DummyMultiWindow;
import com.calvanor.sprite.window.DummyWindow;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

import gardatec.util.jnilog;
import gardatec.util.jniutil;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class DummyAlertWindow extends DummyMultiWindow
{
	/**
	 * Kind names stored in Data.m_type; every type branch in this class compares against these
	 * constants.
	 */
	public static final String TYPE_INPUT = "input";
	public static final String TYPE_MESSAGE = "message";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_FILECHOOSER = "filechooser";

	/**
	 * Callbacks an alert reports to; each returns whether the window may close, so true closes it
	 * and false keeps it open.
	 */
	public interface Listener
	{
		public boolean OnCancel();
		public boolean OnConfirm();
		public boolean OnConfirmInput(String input);
	}

	/**
	 * Per-window record kept by the framework under the window id and read back with GetData; it
	 * is the only state the handlers share.
	 */
	public static class Data extends DummyMultiWindow.Data
	{
		public Data(String type) { m_type = type; }

		public String m_type = "";
		public String m_title = "";
		/**
		 * Button set for message windows: CONFIRM keeps only the confirm button, CANCEL only the
		 * cancel button, CONFIRM_CANCEL both, and a value naming neither hides both.
		 */
		public String m_stype = "";
		public Listener m_listener = null;
		public String m_text = "";
		/**
		 * Bitmap for image windows; getParams sizes the window from its pixel width and height, so
		 * it must be set before the window is laid out.
		 */
		public Bitmap m_image = null;
		public String m_path = "";
		/**
		 * Filter for the chooser's listing; null lists every entry.
		 */
		public FileFilter m_filter = null;
	}

	/**
	 * Bundle set as a view tag in the file chooser, so click handlers reach the window id, its
	 * Data and the list without another lookup.
	 */
	public class Item
	{
		public Item(int i, Data d, ListView l) { id = i; data = d; view = l; }

		public int id = -1;
		public Data data = null;
		public ListView view = null;
	}

	/**
	 * Sets the callbacks of an existing window; the id must be one returned by a Create*Window
	 * call of this class, since the record is cast to Data.
	 */
	public static void SetListener(int id, Listener listener)
	{
		((Data)GetData(id, DummyAlertWindow.class)).m_listener = listener;
	}

	/**
	 * File chooser variant that also installs an extension filter; an empty filter string stores
	 * null so every file is listed.
	 */
	public static void SetListener(int id, String filter, Listener listener)
	{
		// Accepts every folder, and a file only when its extension, from the last dot on and
		// lower-cased, occurs in the filter string; a file without a dot is rejected.
		class FileChooserFileter implements FileFilter
		{
			private String m_filter;
			public FileChooserFileter(String filter) { m_filter = filter; }

			@Override
			public boolean accept(File file)
			{
				//No filter is set.
				if (m_filter == "")
					return true;

				//Do not filter the folders.
				if (file.isDirectory())
					return true;
				else if (file.getName().contains("."))
				{
					// For "Photo.PNG" this gives ".png", which a filter of ".png;.jpg" accepts;
					// the test is a substring match on the filter, so the filter's own case
					// matters.
					String extension = file.getName().substring(file.getName().lastIndexOf(".")).toLowerCase();
					return m_filter.contains(extension);
				}

				return false;
			}
		};

		Data data = ((Data)GetData(id, DummyAlertWindow.class));
		data.m_filter = ("".equals(filter)) ? null : new FileChooserFileter(filter);
		data.m_listener = listener;
	}

	/**
	 * Each Create* method builds a Data of its kind and returns the new window id; the window's
	 * content is built only later, when the framework calls createAndAttachView.
	 */
	public static int CreateInputWindow(String title)
	{
		Data data = new Data(TYPE_INPUT);
		data.m_title = title;

		return CreateWindow(DummyAlertWindow.class, data);
	}

	public static int CreateMessageWindow(String title, String text)
	{
		Data data = new Data(TYPE_MESSAGE);
		data.m_title = title;
		data.m_text = text;

		return CreateWindow(DummyAlertWindow.class, data);
	}

	public static int CreateImageWindow(String title, Bitmap image)
	{
		Data data = new Data(TYPE_IMAGE);
		data.m_title = title;
		data.m_image = image;

		return CreateWindow(DummyAlertWindow.class, data);
	}

	public static int CreateFileChooserWindow(String title, String path)
	{
		Data data = new Data(TYPE_FILECHOOSER);
		data.m_title = title;
		data.m_path = path;

		return CreateWindow(DummyAlertWindow.class, data);
	}
	
	/**
	 * Thin wrappers that pass this class, so the framework acts on alert windows only.
	 */
	static void ShowWindow(int id) { DummyMultiWindow.ShowWindow(id, DummyAlertWindow.class); }
	static void HideWindow(int id) { DummyMultiWindow.HideWindow(id, DummyAlertWindow.class); }
	static void CloseWindow(int id)
	{
		// Called once a button has answered: the listener goes first, so onClose does not ask OnCancel again.
		Data data = (Data)GetData(id, DummyAlertWindow.class);
		if (data != null)
			data.m_listener = null;
		DummyMultiWindow.CloseWindow(id, DummyAlertWindow.class);
	}
	static void CloseAllWindow() { DummyMultiWindow.CloseAllWindow(DummyAlertWindow.class); }

	/**
	 * Runs on every close, including CloseWindow after a button has answered, where the cleared
	 * listener skips OnCancel; returning true cancels the close.
	 */
	@Override
	public boolean onClose(int id, Window window)
	{
		Data data = (Data)GetData(id);
		assert(data != null);

		// a listener that refuses the cancel keeps the window open
		if (data.m_type == TYPE_INPUT)
		{
			if (data.m_listener != null)
			{
				if (!data.m_listener.OnCancel())
					return true;
			}
		}
		else if (data.m_type == TYPE_MESSAGE)
		{
			if (data.m_listener != null)
			{
				if (!data.m_listener.OnCancel())
					return true;
			}
		}

		// File choosers follow the same rule; image windows have no cancel callback and always
		// close.
		if (data.m_type == TYPE_FILECHOOSER)
		{
			if (data.m_listener != null)
			{
				if (!data.m_listener.OnCancel())
				{
					return true;
				}
			}
		}

		// Only a close that goes ahead reaches the base class and returns false.
		super.onClose(id, window);
		return false;
	}

	/**
	 * Input alert: confirm passes the typed text to OnConfirmInput and cancel asks OnCancel, and
	 * each closes the window only on a true answer or when no listener is set.
	 */
	public void AttachInputWindow(int id, FrameLayout body)
	{
		LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(R.layout.input_alertwindow, body, true);

		Button confirm = (Button) view.findViewById(R.id.confirm);
		// The window id rides in the button tag, so the handler finds its own window's views and
		// Data.
		confirm.setTag(Integer.valueOf(id));
		confirm.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int id = (Integer)v.getTag();
				Window win = getWindow(id);
	
				EditText view = (EditText)win.findViewById(R.id.input);
				Editable editable = view.getText();
		
				// An empty entry does nothing: the window stays open and the listener is not
				// called.
				if (editable == null)
					return;
	
				String text = editable.toString();
				if (text.equals(""))
					return;
	
				Data data = (Data)GetData(id);
				if (data.m_listener != null)
				{
					if (data.m_listener.OnConfirmInput(text))
						CloseWindow(id);
				}
				else
					CloseWindow(id);
			}
		});

		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setTag(Integer.valueOf(id));
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int id = (Integer)v.getTag();
				Data data = (Data)GetData(id);
				if (data.m_listener != null)
				{
					if (data.m_listener.OnCancel())
						CloseWindow(id);
				}
				else
					CloseWindow(id);
			}
		});

		EditText edit = (EditText)view.findViewById(R.id.input);
		// Focus and the soft keypad are requested 100 ms later through the edit box's message
		// queue, so the request runs after this method has returned.
		DummyWindow.WindowTask runnable = new DummyWindow.WindowTask()
		{
			public void run()
			{
				EditText edit = (EditText)getTag();
				edit.requestFocus();
				jniutil.ShowKeypad(edit);
			}
		};

		runnable.setTag(edit);
		final int DELAY = 100;
		edit.postDelayed(runnable, DELAY);
	}

	/**
	 * Image alert: there are no buttons, and a tap on the picture closes the window through
	 * CloseWindow, so no listener is asked.
	 */
	public void AttachImageWindow(int id, FrameLayout body)
	{
		jnilog.Current();
		DummyAlertWindow.Data data = (DummyAlertWindow.Data)GetData(id);

		LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(R.layout.image_alertwindow, body, true);

		ImageView image = (ImageView)view.findViewById(R.id.image);
		
		image.setImageBitmap(data.m_image);
		image.setTag(Integer.valueOf(id));
		image.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CloseWindow(((Integer)v.getTag()).intValue());
			}
		});
	}

	/**
	 * Message alert: shows m_text, wires confirm to OnConfirm and cancel to OnCancel, and lets
	 * m_stype choose which of the two buttons stay visible.
	 */
	public void AttachMessageWindow(int id, FrameLayout body)
	{
		jnilog.Current();
		Data data = (Data)GetData(id);

		LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(R.layout.message_alertwindow, body, true);

		TextView desc = (TextView) view.findViewById(R.id.desc);
		desc.setText(data.m_text);
		
		Button confirm = (Button) view.findViewById(R.id.confirm);
		confirm.setTag(Integer.valueOf(id));

		if (data.m_stype == "" || data.m_stype == "CONFIRM" || data.m_stype == "CONFIRM_CANCEL")
		{
			confirm.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int id = (Integer)v.getTag();
					Data data = (Data)GetData(id);
					if (data.m_listener != null)
					{
						if (data.m_listener.OnConfirm())
							CloseWindow(id);
					}
					else
						CloseWindow(id);
				}
			});
		}
		else
			confirm.setVisibility(View.GONE);

		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setTag(Integer.valueOf(id));
		
		if (data.m_stype == "" || data.m_stype == "CANCEL" || data.m_stype == "CONFIRM_CANCEL")
		{
			cancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int id = (Integer)v.getTag();
					Data data = (Data)GetData(id);
					if (data.m_listener != null)
					{
						if (data.m_listener.OnCancel())
							CloseWindow(id);
					}
					else
						CloseWindow(id);
				}
			});
		}
		else
			cancel.setVisibility(View.GONE);
	}
	
	/**
	 * File list adaptor.
	 */
	class FileListAdaptor extends DummyListAdaptor.ListViewAdapter<FileInfo>
	{
		public FileListAdaptor(Context context, int resource, ArrayList<FileInfo> items)
		{
			super(context, resource, items);
		}

		/**
		 * Reuses a recycled row view when one is given, fills the name, icon and description from
		 * the FileInfo, then leaves the rest to the base adapter.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.file_items, null);
			}

			FileInfo info = getItem(position);
			TextView name = (TextView)view.findViewById(R.id.name);
			// The ".." entry shows a fixed return-to-parent label instead of its name.
			if (info.isParent())
				name.setText(jniutil.GetString(R.string.return_to_parent));
			else
				name.setText(info.getName());

			ImageView icon = (ImageView)view.findViewById(R.id.icon);
			// isFolder is false for "..", so the parent entry reaches the back icon even though
			// its length is also -1.
			if (info.isFolder())
				icon.setImageResource(R.drawable.folder);
			else if (info.isParent())
				icon.setImageResource(R.drawable.back);
			else
				icon.setImageResource(R.drawable.file);

			TextView desc = (TextView)view.findViewById(R.id.desc);
			if (info.isFolder())
				desc.setText(jniutil.GetString(R.string.folder));
			else if (info.isParent())
				desc.setText(jniutil.GetString(R.string.click_return_to_parent));
			else
				desc.setText(jniutil.GetString(R.string.file_size) + ":" + info.getLength());

			return super.getView(position, view, parent);
		}
	}
	
	/**
	 * File info.
	 */
	class FileInfo implements Comparable<FileInfo>
	{
		// length: file size. if length= -1 means a folder
		// parent: parent folder. ".." means return to parent
		private String m_name;
		/**
		 * A value of -1 marks a folder or the parent entry; otherwise it is the file size in
		 * bytes.
		 */
		private long m_length;
		private String m_path;

		public FileInfo(String name, long len, String path)
		{
			m_name = name;
			m_length = len;
			m_path = path;
		}

		public String getName()
		{
			return m_name;
		}

		public long getLength()
		{
			return m_length;
		}
		
		public String getPath()
		{
			return m_path;
		}

		public boolean isParent()
		{
			return m_name.equals("..");
		}

		public boolean isFolder()
		{
			return m_length == -1 && !m_name.equals("..");
		}

		/**
		 * Orders by name ignoring case, so "b.txt" sorts after "A.txt"; a null own name throws.
		 */
		@Override
		public int compareTo(FileInfo arg0)
		{
			if (this.m_name != null)
				return this.m_name.toLowerCase().compareTo(arg0.getName().toLowerCase());
			else
				throw new IllegalArgumentException();
		}
	}

	/**
	 * list the items in folder.
	 */
	public void FileSelect(ListView view, String folder, FileFilter filter)
	{
		// select a folder as a current folder
		File file = new File(folder);
		// listFiles returns null for a non-folder or unreadable path; the loop then throws, the
		// catch swallows it, and the list holds at most the parent entry.
		File[] files = ((filter != null) ? file.listFiles(filter) : file.listFiles());
		ArrayList<FileInfo> folders = new ArrayList<FileInfo>();
		ArrayList<FileInfo> items = new ArrayList<FileInfo>();

		try
		{
			for (File f : files)
			{
				// Hidden entries are skipped; folders get length -1 so they can be told apart from
				// files.
				if (f.isDirectory() && !f.isHidden())
					folders.add(new FileInfo(f.getName(), -1, f.getAbsolutePath()));
				else if (!f.isHidden())
					items.add(new FileInfo(f.getName(), f.length(), f.getAbsolutePath()));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// sort the data
		Collections.sort(folders);
		Collections.sort(items);
		// Result order is folders sorted by name, then files sorted by name; the parent entry is
		// then put in front, except at the external storage root or a path with no parent.
		folders.addAll(items);

		// add the parent entry if not the root
		if (!file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()) && file.getParentFile() != null)
			folders.add(0, new FileInfo("..", -1, file.getParent()));

		// set the adapter
		view.setAdapter(new FileListAdaptor(DummyAppContext.GetContext(), android.R.layout.simple_list_item_1, folders));
	}

	/**
	 * attach the file chooser window component.
	 */
	public void AttachFileChooserWindow(int id, FrameLayout body)
	{
		// File chooser alert: the list starts at m_path, tapping a folder or ".." reloads the list
		// in place, tapping a file marks it, and confirm reports the marked file's absolute path.
		jnilog.Current();
		Data data = (Data)GetData(id);

		LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(R.layout.filechooser_alertwindow, body, true);

		ListView list = (ListView)view.findViewById(R.id.filelist);
		// The list, confirm and cancel each carry their own Item, all pointing at the same Data
		// and list.
		list.setTag(new Item(id, data, list));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				jnilog.Current();
				Item item = (Item)parent.getTag();
				parent.requestFocus();

				FileListAdaptor adapter = (FileListAdaptor)parent.getAdapter();
				// A position past the adapter's items is only logged.
				if (position >= adapter.getLength())
					jnilog.Error("Invalid position");
				else
				{
					FileInfo info = adapter.getItem(position);
					// Folders and the parent entry navigate; ordinary files only become the
					// selection that confirm reads.
					if (info.isParent() || info.isFolder())
						FileSelect((ListView)parent, info.getPath(), item.data.m_filter);
					else
						adapter.setSelection(position);
				}
			}
		});

		// First listing; later listings come from the item click handler.
		FileSelect(list, data.m_path, data.m_filter);

		Button confirm = (Button) view.findViewById(R.id.confirm);
		confirm.setTag(new Item(id, data, list));
		confirm.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				jnilog.Current();
				Item item = (Item)v.getTag();
				if (item.data.m_listener != null)
				{
					String fileName = "";
					FileListAdaptor adapter = (FileListAdaptor)item.view.getAdapter();
					// With no file marked, no path is reported and the window stays open.
					if (adapter.getSelection() != -1)
						fileName = adapter.getItem(adapter.getSelection()).getPath();
					if (fileName != "" && item.data.m_listener.OnConfirmInput(fileName))
						CloseWindow(item.id);
				}
				else
					CloseWindow(item.id);
			}
		});

		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setTag(new Item(id, data, list));
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				jnilog.Current();
				Item item = (Item)v.getTag();
				if (item.data.m_listener != null)
				{
					if (item.data.m_listener.OnCancel())
						CloseWindow(item.id);
				}
				else
					CloseWindow(item.id);
			}
		});
	}

    // bring up the content of window.
	@Override
	public void createAndAttachView(int id, FrameLayout frame)
	{
		// Builds the content for the window's kind; a type outside the four constants leaves the
		// frame empty.
		Data data = (Data)GetData(id);

		if (data.m_type == TYPE_INPUT)
			AttachInputWindow(id, frame);
		else if (data.m_type == TYPE_IMAGE)
			AttachImageWindow(id, frame);
		else if (data.m_type == TYPE_MESSAGE)
			AttachMessageWindow(id, frame);
		else if (data.m_type == TYPE_FILECHOOSER)
			AttachFileChooserWindow(id, frame);
	}

	@Override
	public String getTitle(int id)
	{
		Data data = (Data)GetData(id);
		// An empty title falls back to the application name.
		return (data.m_title.equals("")) ? getAppName() : data.m_title;
	}

	// @return the flags this window uses, any of FLAG_*
	@Override
	public int getFlags(int id)
	{
		Data data = (Data)GetData(id);

		// Dialog kinds get the system title bar and body dragging, and have no maximize, logo or
		// resize controls.
		if (data.m_type == TYPE_INPUT || data.m_type == TYPE_MESSAGE || data.m_type == TYPE_FILECHOOSER)
		{
			return StandOutFlags.FLAG_DECORATION_SYSTEM |
					StandOutFlags.FLAG_BODY_MOVE_ENABLE |
					StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE |
					StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP |
					StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE |
					StandOutFlags.FLAG_DECORATION_MAXIMIZE_DISABLE |
					StandOutFlags.FLAG_DECORATION_LOGO_DISABLE |
					StandOutFlags.FLAG_DECORATION_RESIZE_DISABLE;
		}
		else if (data.m_type == TYPE_IMAGE)
		{
			// Untitled images get no decoration and no body dragging; titled ones get a title bar
			// and can be dragged.
			return (data.m_title.equals("")) ? 
					StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE |
					StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP |
					StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE :
					StandOutFlags.FLAG_DECORATION_SYSTEM |
					StandOutFlags.FLAG_BODY_MOVE_ENABLE |
					StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE |
					StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP |
					StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;
		}
		else
		{
			// The fallback for unknown kinds keeps the logo control.
			return StandOutFlags.FLAG_DECORATION_SYSTEM |
					StandOutFlags.FLAG_BODY_MOVE_ENABLE |
					StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE |
					StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP |
					StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE |
					StandOutFlags.FLAG_DECORATION_MAXIMIZE_DISABLE |
					StandOutFlags.FLAG_DECORATION_RESIZE_DISABLE;
		}
	}

	@Override
	public StandOutLayoutParams getParams(int id, Window win)
	{
		Data data = (Data)GetData(id);

		// Input windows are 256 dp wide with height from their content, centred horizontally, with
		// the vertical position left to AUTO_POSITION.
		if (data.m_type == TYPE_INPUT)
		{
			int width = jniutil.Dp2Pixel(256);
			return new StandOutLayoutParams(id, width, StandOutLayoutParams.WRAP_CONTENT,
											StandOutLayoutParams.CENTER, StandOutLayoutParams.AUTO_POSITION, 0, 0);
		}
		else if (data.m_type == TYPE_MESSAGE)
		{
			// Message height is a 42 dp title plus a 104 dp body plus 30 dp, 176 dp in all, at 256
			// dp wide.
			int title = jniutil.Dp2Pixel(42);
			int height = title;
			int width = jniutil.Dp2Pixel(256);
			int body = jniutil.Dp2Pixel(104);
			height += body;
			height += jniutil.Dp2Pixel(30);
			return new StandOutLayoutParams(id, width, height,
											StandOutLayoutParams.CENTER, StandOutLayoutParams.CENTER, 0, 0);
		}
		else if (data.m_type == TYPE_FILECHOOSER)
		{
			// File chooser height is a 42 dp title plus a 304 dp list, 346 dp in all.
			int title = jniutil.Dp2Pixel(42);
			int height = title;
			int width = jniutil.Dp2Pixel(256);
			int body = jniutil.Dp2Pixel(304);
			height += body;
			return new StandOutLayoutParams(id, width, height,
											StandOutLayoutParams.CENTER, StandOutLayoutParams.CENTER, 0, 0);
		}
		else if (data.m_type == TYPE_IMAGE)
		{
			// Image windows are sized from the bitmap in pixels; untitled ones match it exactly.
			int width = data.m_image.getWidth();
			int height = data.m_image.getHeight();

			if (data.m_title.equals(""))
			{
				return new StandOutLayoutParams(id, width, height,
												StandOutLayoutParams.CENTER, StandOutLayoutParams.CENTER, 0, 0);
			}
			else
			{
				// A title adds 20 dp of width and a 48 dp bar of height, each capped at the
				// display size; a bitmap 1000 px wide on a 720 px wide display gives 720 whatever
				// the padding.
				int padding = jniutil.Dp2Pixel(20);
				width += padding;
				width = (width > jniutil.GetDisplayWidth()) ? jniutil.GetDisplayWidth() : width;
				int bar = jniutil.Dp2Pixel(48);
				height += bar;
				height = (height > jniutil.GetDisplayHeight()) ? jniutil.GetDisplayHeight() : height;
	
				return new StandOutLayoutParams(id, width, height,
												StandOutLayoutParams.CENTER, StandOutLayoutParams.CENTER, 0, 0);
			}
		}
		
		// Unknown kinds wrap their content and are centred.
		return new StandOutLayoutParams(id,
										StandOutLayoutParams.WRAP_CONTENT, StandOutLayoutParams.WRAP_CONTENT,
										StandOutLayoutParams.CENTER, StandOutLayoutParams.CENTER, 0, 0);
	}

	// @return the {@link Animation} to use when this window is shown
	// or <code>null</code> for no animation
	@Override
	public Animation getShowAnimation(int id) { return null; }

	// @return the {@link Animation} to use when this window is hidden
	// or <code>null</code> for no animation
	@Override
	public Animation getHideAnimation(int id) { return null; }

	// @return the {@link Animation} to use when this window is closed
	// or <code>null</code> for no animation
	@Override
	public Animation getCloseAnimation(int id) { return null; }

}
