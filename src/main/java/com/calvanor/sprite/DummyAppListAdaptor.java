/*
 * Binds each App of a DummyAppListSource to a row of the full app list and keeps rows current as
 * the source reports changes. The constructor registers the adapter as the source's state
 * listener. The source then calls OnChange to refresh one App or the whole list, and OnProgress to
 * report a percentage. getView fills a row once with the name, description and button handlers,
 * then calls UpdateView for the parts that depend on the App's state; a single-App change reuses
 * UpdateView. Each App remembers its last row and that row's run button remembers the App, and
 * ShownRow checks both so that recycled rows are ignored.
 */
package com.calvanor.sprite;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvanor.sprite.control.DummyListAdaptor;
import com.calvanor.sprite.source.DummyAppListSource;
import com.calvanor.sprite.source.DummyAppListSource.App;

import java.util.Collections;
import java.util.Comparator;

import gardatec.util.jnilog;
import gardatec.util.jniutil;

public class DummyAppListAdaptor 
	extends DummyListAdaptor.ListViewAdapter<DummyAppListSource.App> 
	implements DummyAppListSource.StateListener {

	/**
	 * Source whose list backs the adapter; getSource hands it to the menu for load-more calls.
	 */
	DummyAppListSource m_source = null;

	public DummyAppListAdaptor(Context context, int textViewResourceId, final DummyAppListSource source) {
		super(context, textViewResourceId, source.GetSource());
		setNormalBackground(R.color.white);
		m_source = source;
		// From here on the source reports its state changes to this adapter.
		m_source.SetStateListener(this);
	}

	/**
	 * A null App means "everything changed" and triggers a full refresh. Otherwise only the row
	 * last bound to that App is redrawn, while it still shows that App. If no row has been bound to
	 * it yet, nothing happens.
	 */
	public void OnChange(final DummyAppListSource.App updateData) {
		jnilog.Current();
		if (updateData == null) {
			UpdateAllView();
		} else {
			View updateView = ShownRow(updateData);
			if (updateView != null) {
				UpdateView(updateView, updateData);
			}
		}
	}
	
	/**
	 * Writes the percentage on the progress button of the App's row, so 42 becomes "42%". Nothing
	 * changes when no current row shows the App, when progress is disabled for it, or when the
	 * button is not visible.
	 */
	public void OnProgress(DummyAppListSource.App updateData, int progress) {
		View updateView = ShownRow(updateData);
		if (updateView == null)
			return;
		Button progressButton = (Button) updateView.findViewById(R.id.progress);
		if (updateData.IsProgressEnabled() && progressButton.getVisibility() == View.VISIBLE)
			progressButton.setText(progress + "%");
	}

	/**
	 * The row last bound to the App, while it still shows that App; null when no row has been
	 * bound to it yet, or when its row was recycled for another App (the run button carries the
	 * App a row shows).
	 */
	View ShownRow(DummyAppListSource.App app) {
		View row = (View) app.GetTag();
		if (row == null || row.findViewById(R.id.run).getTag() != app)
			return null;
		return row;
	}

	/**
	 * Linear search by exact name; returns the first matching index, or -1 when nothing matches.
	 */
	public int find(String appname) {
		for (int i = 0; i < getCount(); ++i) {
			if (get(i).GetName().equals(appname)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Sorts the data list in place with String.compareTo, so the order is case-sensitive, then
	 * calls update() to redraw.
	 */
	public void sortByName() {
        Collections.sort(getData(), new Comparator<DummyAppListSource.App>() {
            @Override
            public int compare(DummyAppListSource.App s1, DummyAppListSource.App s2) {
                return s1.GetName().compareTo(s2.GetName());
            }
        });
        update();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row keeps its old contents until the steps below overwrite them.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.applist_items, null);
		}
		
		final App itemData = get(position);
		// Lets OnChange and OnProgress find this row later. When the row is recycled, this App
		// still points to it, so ShownRow also compares the run button's tag.
		itemData.SetTag(convertView);
		
		TextView nameText = (TextView) convertView.findViewById(R.id.name);
		// The name is shown with its extension text removed, or whole when it has no extension.
		String ext = jniutil.GetFileNameExt(itemData.GetName());
        if (ext.equals(""))
			nameText.setText(itemData.GetName());
		else
			nameText.setText(itemData.GetName().replace(ext, ""));

		Button runButton = (Button) convertView.findViewById(R.id.run);
		// This tag also marks which App owns the row, for ShownRow; each click listener reads its
		// App from its own button's tag.
		runButton.setTag(itemData);
		runButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				App app = (App) v.getTag();
				app.RunApp();
			}
		});

		Button buyButton = (Button) convertView.findViewById(R.id.buy);
		buyButton.setTag(itemData);
		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				App app = (App) v.getTag();
				// Buying needs a logged-in user. Otherwise only a toast appears; when logged in, a
				// buy dialog gets the App's name and price.
				if (!DummyTalk.IsLogin()) {
					jniutil.Toast(jniutil.GetString(R.string.user_not_login));
				} else {
					DummyUserBuyDialog dlg = DummyUserBuyDialog.getInstance(app.GetName(), app.GetPrice());
					DummyUserBuyDialog.Show((FragmentActivity)DummyAppContext.GetActivity(), dlg, "user_buy_dialog");
				}
			}
		});

		Button downloadButton = (Button) convertView.findViewById(R.id.download);
		downloadButton.setTag(itemData);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				App app = (App) v.getTag();
				app.DownloadApp();
			}
		});

		Button updateButton = (Button) convertView.findViewById(R.id.update);
		updateButton.setTag(itemData);
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				App app = (App) v.getTag();
				app.UpdateApp();
			}
		});

		TextView descText = (TextView) convertView.findViewById(R.id.desc);
		descText.setText(itemData.GetDesc());
		
		// State-dependent fields are set by UpdateView, which OnChange also calls for a single
		// App.
		UpdateView(convertView, itemData);

		return super.getView(position, convertView, parent);
	}
	
	/**
	 * Full refresh, used when OnChange receives null.
	 */
	void UpdateAllView() {
		update();
	}
	
	/**
	 * Sets each state-dependent field of a row. Every optional field switches both its title and
	 * its value between VISIBLE and GONE, so a recycled row does not keep the visibility left by
	 * the App it showed before.
	 */
	void UpdateView(View view, final App data) {
		// Separator placed between each number and its unit word.
		String space = DummyAppUtil.GetWordSpace();

		TextView versionText = (TextView) view.findViewById(R.id.version);
		versionText.setText(data.GetVersion());

		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		Bitmap bitmap = data.GetIco();
		// Without an icon bitmap, a name with the extension .dsr gets the record drawable and any
		// other name gets the bundle drawable.
		if (bitmap == null) {
			String icoex = jniutil.GetFileNameExt(data.GetName());
			if (icoex.equals(".dsr")) {
				imageView.setImageResource(R.drawable.lua_record);
			} else {
				imageView.setImageResource(R.drawable.lua_bundle);
			}
		} else {
			imageView.setImageBitmap(bitmap);
		}
		
		TextView downloadCounterTitleText = (TextView) view.findViewById(R.id.download_counter_title);
		TextView downloadCounterText = (TextView) view.findViewById(R.id.download_counter);
		if (data.IsDownloadCounterEnabled()) {
			downloadCounterTitleText.setVisibility(View.VISIBLE);
			downloadCounterText.setVisibility(View.VISIBLE);
			downloadCounterText.setText(data.GetDownloadCounter() + space + jniutil.GetString(R.string.persons_installed));
		} else {
			downloadCounterTitleText.setVisibility(View.GONE);
			downloadCounterText.setVisibility(View.GONE);
		}

		TextView trialText = (TextView) view.findViewById(R.id.trial);
		if (data.IsTrialEnabled()) {
			view.findViewById(R.id.trial_title).setVisibility(View.VISIBLE);
			trialText.setVisibility(View.VISIBLE);
			trialText.setText(data.GetTrialMinutes() + space + jniutil.GetString(R.string.minutes));
		} else {
			view.findViewById(R.id.trial_title).setVisibility(View.GONE);
			view.findViewById(R.id.trial).setVisibility(View.GONE);
		}

		TextView priceText = (TextView) view.findViewById(R.id.price);
		if (data.IsPriceEnabled()) {
			view.findViewById(R.id.price_title).setVisibility(View.VISIBLE);
			priceText.setVisibility(View.VISIBLE);
			priceText.setText(data.GetPrice() + space + jniutil.GetString(R.string.beans) + "/" + jniutil.GetString(R.string.day));
		} else {
			view.findViewById(R.id.price_title).setVisibility(View.GONE);
			view.findViewById(R.id.price).setVisibility(View.GONE);
		}
		
		TextView expireMinutesText = (TextView) view.findViewById(R.id.time_left);
		if (data.IsExpireMinutesEnabled()) {
			int expireMinutes = data.GetExpireMinutes();
			// A negative count hides the time-left fields; zero is shown as 0 minutes.
			if (expireMinutes >= 0) {
				view.findViewById(R.id.time_left_title).setVisibility(View.VISIBLE);
				expireMinutesText.setVisibility(View.VISIBLE);
				if (expireMinutes == 0) {
					expireMinutesText.setText(0 + space + jniutil.GetString(R.string.minutes));
				} else {
					// Splits the minutes into days, hours and minutes, leaves out zero parts and
					// joins the rest with single spaces. For example, 1500 gives minute 1500 % 60
					// = 0, then 25 hours, so hour 1 and day 1: the text has a day part and an hour
					// part and no minute part.
					int day, hour, minute;
					int total = expireMinutes;
					String timestr = "";
				
					minute = total % 60;
					total = total / 60;
					hour = total % 24;
					total = total / 24;
					day = total;
					if (day > 0) {
						if (!timestr.equals("")) timestr += " ";
						timestr = timestr + day + space + jniutil.GetString(R.string.days);
					}
				
					if (hour > 0) {
						if (!timestr.equals("")) timestr += " ";
						timestr = timestr + hour + space + jniutil.GetString(R.string.hours);
					}
				
					if (minute > 0) {
						if (!timestr.equals("")) timestr += " ";
						timestr = timestr + minute + space + jniutil.GetString(R.string.minutes);
					}
				
					expireMinutesText.setText(timestr);
				}
			} else {
				view.findViewById(R.id.time_left_title).setVisibility(View.GONE);
				expireMinutesText.setVisibility(View.GONE);
			}
		} else {
			view.findViewById(R.id.time_left_title).setVisibility(View.GONE);
			expireMinutesText.setVisibility(View.GONE);
		}

		// Each action button is shown or hidden by its own enable flag, independently of the
		// others.
		Button downloadButton = (Button) view.findViewById(R.id.download);
		if (!data.IsDownloadEnabled()) {
			downloadButton.setVisibility(View.GONE);
		} else {
			downloadButton.setVisibility(View.VISIBLE);
		}

		Button progressButton = (Button) view.findViewById(R.id.progress);
		if (!data.IsProgressEnabled()) {
			progressButton.setVisibility(View.GONE);
		} else {
			progressButton.setVisibility(View.VISIBLE);
		}

		Button runButton = (Button) view.findViewById(R.id.run);
		if (!data.IsRunEnabled()) {
			runButton.setVisibility(View.GONE);
		} else {
			runButton.setVisibility(View.VISIBLE);
		}

		Button updateButton = (Button) view.findViewById(R.id.update);
		if (!data.IsUpdateEnabled()) {
			updateButton.setVisibility(View.GONE);
		} else {
			updateButton.setVisibility(View.VISIBLE);
		}
		
		if (data.IsBuyEnabled())
			view.findViewById(R.id.buy).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.buy).setVisibility(View.GONE);
	}

	/**
	 * Lets DummyAppListMenu reach the source to wire load-more events.
	 */
	DummyAppListSource getSource() {
		return m_source;
	}
}
