/*
 * Builds a full-screen, untitled settings dialog whose four tabs are served by a ViewPager adapter
 * and labelled by a sliding tab strip. Each tab is a Page object created once with the adapter;
 * the pager asks it for a freshly inflated view when the tab is shown and tells it to tear down
 * when the tab is dropped. Pages read their initial state from the sprite and service config
 * stores through DummyTalk and write changes back from their listeners as soon as the user acts,
 * so nothing is saved when the dialog closes. Destroying the dialog's view calls destroyView on
 * every page, which stops the screen-capture refresh loop.
 */
package com.calvanor.sprite;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvanor.sprite.control.DummyPagerSliding;

import gardatec.util.control.jniedittext;
import gardatec.util.jnibugreport;
import gardatec.util.jnilog;
import gardatec.util.jniutil;

/**
 * Dialog fragment holding the settings tabs; the adapter, pager and tab fields are only set in
 * onCreateView, and onDestroyView relies on the adapter having been created there.
 */
public class DummySettingDialog extends DummyDialog {
    private TabPagerAdapter m_adapter;
    private ViewPager       m_pager;
    private DummyPagerSliding m_tabs;

    /**
     * Returns a new, unconfigured instance on each call; nothing is cached and no arguments are
     * attached.
     */
    public static DummySettingDialog getInstance() {
        DummySettingDialog frag = new DummySettingDialog();
       
        return frag;
    }

    public void GetCaptcha() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is added, so they are applied here,
        // before the inflated layout is returned; the transparent background lets the layout draw
        // its own edges.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        // Inflated without attaching to the container; the fragment hands the view back itself.
        View view = inflater.inflate(R.layout.setting_dialog, container, false);
        
        m_tabs = (DummyPagerSliding) view.findViewById(R.id.tabs);
        m_tabs.setShouldExpand(false);
        // The strip background and underline share the style colour, so the underline does not
        // stand out from the strip; text and indicator are white.
        m_tabs.setBackgroundColor(jniutil.GetColor(R.color.style));
        m_tabs.setTextColor(jniutil.GetColor(R.color.white));
        m_tabs.setDividerColor(jniutil.GetColor(R.color.transparent_white));
        m_tabs.setIndicatorColor(getResources().getColor(R.color.white));
        m_tabs.setUnderlineColor(jniutil.GetColor(R.color.style));
        
        // Building the adapter also constructs all four Page objects once; they persist for the
        // adapter's life while their views come and go. Its title initializers read the dialog's
        // resources, so it needs an attached fragment.
        m_adapter = new TabPagerAdapter();
        
        m_pager = (ViewPager) view.findViewById(R.id.pager);
        m_pager.setAdapter(m_adapter);
        
        // allows the PagerSlidingTabStrip to know about the ViewPager
        m_tabs.setViewPager(m_pager);
        
        // Touches outside the window do not dismiss it, leaving the title and the close button
        // below as the dialog's own on-screen dismiss controls.
        getDialog().setCanceledOnTouchOutside(false);
        
        // Tapping the title dismisses the dialog exactly as the close button does.
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        ImageButton close = (ImageButton)view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Every page tears down before the view hierarchy goes; for the capture page this removes
        // its pending refresh callbacks, so they stop posting work against a destroyed view.
        m_adapter.onDestroy();

        super.onDestroyView();
    }

    @Override
    public WindowManager.LayoutParams onLayout() {
        // Origin at 0,0 with the full display width and the display height less the status bar;
        // for example a 1080 by 1920 display with a 72-pixel status bar gives a 1080 by 1848
        // window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        
        params.x = 0;
        params.y = 0;
        params.width = jniutil.GetDisplayWidth();
        params.height = jniutil.GetDisplayHeight() - jniutil.getStatusBarHeight();
        
        return params;
    }
    
    /**
     * Serves the four tabs. m_titles and m_pages are parallel arrays: position n takes its title
     * from m_titles[n] and its view from m_pages[n], so both must keep the same order and length,
     * and getCount takes the length from the titles alone.
     */
    public class TabPagerAdapter extends PagerAdapter {
        private final String[] m_titles = { 
                getResources().getString(R.string.general),
                getResources().getString(R.string.capture),
                getResources().getString(R.string.system),
                getResources().getString(R.string.declaration)
        };

        /**
         * Page objects live as long as the adapter, so their fields, such as the capture handler
         * or the hidden-tap counter, survive when the pager destroys and recreates a tab's view.
         */
        private Page[] m_pages = {
                new GeneralPage(),
                new ScreenCapturePage(),
                new SystemPage(),
                new DeclarationPage()
        };
        
        /**
         * Called from onDestroyView; tells every page to cancel view-bound work, whether or not
         * its tab is currently instantiated.
         */
        public void onDestroy() {
            for (int i = 0; i < m_pages.length; i++) {
                m_pages[i].destroyView();
            }
        }

        @Override
        public int getCount() {
            return m_titles.length;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return m_titles[position];
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout view;
            
            // Asks the page for a newly inflated view every time instead of reusing one, and uses
            // that view as the pager's key object for the position.
            view = m_pages[position].getView();
            container.addView(view, 0);
            
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // destroyView runs before removal so that, on the capture tab, the refresh loop stops
            // as soon as the pager drops that tab.
            m_pages[position].destroyView();
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so an identity comparison is
            // enough.
            return view == object;
        }

        /**
         * Base for the tabs with no-op hooks. Subclasses inflate in getView, wire listeners and
         * initial state in createView, re-read state in updateView and cancel pending work in
         * destroyView; getView returns null here, and each of the four subclasses overrides it.
         */
        class Page {
            public LinearLayout getView() { return null; }
            public void         createView(View ctrl) { }
            public void         destroyView() { }
            public void         updateView(View ctrl) { }
        }
        
        /**
         * Shows version information, root status and feature toggles. Each checkbox writes enable
         * or disable to the sprite or service config store and then calls updateView, so the
         * displayed state is always read back from the store rather than taken from the click.
         */
        class GeneralPage extends Page {
            /**
             * m_creating is true from construction until the first createView finishes, and
             * OnRootModeChanged ignores calls while it is set. m_rooting is true while a RootTask
             * is running, so repeated taps on the root toggle start at most one task.
             */
            boolean m_creating = true;
            boolean m_rooting  = false;
            public LinearLayout getView() {
                LinearLayout linearLayout = new LinearLayout(DummyAppContext.GetActivity());
                LayoutInflater inflater = 
                        (LayoutInflater)DummyAppContext.GetActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
                // Inflating into linearLayout attaches the layout and returns linearLayout itself,
                // so findViewById searches the new content and the pager receives the wrapper.
                View view = inflater.inflate(R.layout.setting_dialog_general, linearLayout);
                
                TextView version = (TextView)view.findViewById(R.id.version);
                version.setText(jniutil.GetVersionName());
                
                TextView sdk_version = (TextView)view.findViewById(R.id.sdk_version);
                // String.valueOf is needed because setText with a plain int would be taken as a
                // string resource id.
                sdk_version.setText(String.valueOf(DummyTalk.GetSdkVersion()));
                
                createView(view);
                
                return linearLayout;
            }
            
            /**
             * Runs after the user picks a different root mode: with toasts suppressed, it quits
             * the app, hides the sprite and resets root, then shows the status as not open and
             * makes the open button visible again, because updateView hides that button once root
             * is running.
             */
            public void OnRootModeChanged(View view) {
                if (!m_creating) {
                    jniutil.EnableToast(false);
                    
                    DummyTalk.QuitApp();
                    DummyTalk.HideSprite();
                    DummyTalk.ResetRoot();
                    
                    TextView root_permission = (TextView)view.findViewById(R.id.root_permission);
                    Button root_permission_toggle = (Button)view.findViewById(R.id.root_permission_toggle);
                    root_permission.setText(jniutil.GetString(R.string.not_open));
                    root_permission_toggle.setVisibility(View.VISIBLE);
                    root_permission_toggle.setText(jniutil.GetString(R.string.open));
                    
                    jniutil.EnableToast(true);
                }
            }

            public void createView(View view) {
                // Item pairs this page with this view; it is set as the tag of each control so the
                // listeners can refresh the right view through item.page.updateView(item.view).
                Item item = new Item();
                item.page = this;
                item.view = view;

                // Renders root status and checkbox states before any listener is attached.
                updateView(view);
                
                Button website = (Button)view.findViewById(R.id.website_toggle);
                website.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jniutil.OpenUrl(DummyTalk.GetUrl());
                    }
                });
                
                Button faq = (Button)view.findViewById(R.id.faq_toggle);
                faq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jniutil.OpenUrl(DummyTalk.GetFaqUrl());
                    }
                });
                
                // The stored root mode picks which radio button starts checked, with auto when the
                // key is missing; a value other than auto, su or adbd leaves none checked. Each
                // button is checked before its listener is set, so the initial state is neither
                // written back nor treated as a change.
                String root_mode = DummyTalk.GetSpriteAppConfigValue("setting:root_mode", "auto", 0);
                RadioButton root_mode_auto = (RadioButton)view.findViewById(R.id.root_mode_auto);
                root_mode_auto.setTag(item);
                if (root_mode.equals("auto")) {
                    root_mode_auto.setChecked(true);
                }
                root_mode_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                        // Calls with checked false are ignored, so only the button being selected
                        // saves its mode and triggers the reset.
                        if (checked) {
                            DummyTalk.SetSpriteAppConfigValue("setting:root_mode", "auto", 0);
                            OnRootModeChanged(view);
                        }
                    }
                });
                RadioButton root_mode_su = (RadioButton)view.findViewById(R.id.root_mode_su);
                root_mode_su.setTag(item);
                if (root_mode.equals("su")) {
                    root_mode_su.setChecked(true);
                }
                root_mode_su.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                        if (checked) {
                            DummyTalk.SetSpriteAppConfigValue("setting:root_mode", "su", 0);
                            OnRootModeChanged(view);
                        }
                    }
                });
                RadioButton root_mode_adbd = (RadioButton)view.findViewById(R.id.root_mode_adbd);
                root_mode_adbd.setTag(item);
                if (root_mode.equals("adbd")) {
                    root_mode_adbd.setChecked(true);
                }
                root_mode_adbd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                        if (checked) {
                            DummyTalk.SetSpriteAppConfigValue("setting:root_mode", "adbd", 0);
                            OnRootModeChanged(view);
                        }
                    }
                });
                
                
                // The same button shows open or close; it acts only while its text equals the open
                // string, that is, while updateView found root not obtained or the runtime not
                // started.
                Button root_permission_toggle = (Button)view.findViewById(R.id.root_permission_toggle);
                root_permission_toggle.setTag(item);
                root_permission_toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button btn = (Button)v;
                        Item item = (Item)v.getTag();
                        
                        if (btn.getText().equals(jniutil.GetString(R.string.open))) {
                            // Both conditions are checked again at click time, and m_rooting
                            // blocks a second task until OnRoot clears it.
                            if (!DummyTalk.IsRootObtained() || !DummyTalk.IsRuntimeStarted()) {
                                if (!m_rooting) {
                                    m_rooting = true;
                                    new RootTask(item).Start();
                                }
                            }
                        }
                    }
                    
                    // OnRoot clears the in-flight flag and redraws the page from the view held in
                    // the item, which shows the new root status.
                    class RootTask extends DummyTalk.RootTask {
                        Item m_item = null;
                        
                        RootTask(Item item) {
                            m_item = item;
                        }
                        @Override
                        public void OnRoot() {
                            m_rooting = false;
                            
                            m_item.page.updateView(m_item.view);
                        }
                    }
                });
                
                CheckBox enable_adb_tcpip_persist_toggle = (CheckBox)view.findViewById(R.id.enable_adb_tcpip_persist);
                enable_adb_tcpip_persist_toggle.setTag(item);
                // Checkboxes use OnClickListener rather than a checked-change listener, so the
                // setChecked calls made in updateView save nothing; only user taps write the
                // store.
                enable_adb_tcpip_persist_toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox)v;
                        Item item = (Item)v.getTag();
                        
                        if (cb.isChecked()) {
                            // This key, guardian, volume shortcut and replay record are written to
                            // the service config store; calling stop and low memory cleaner go to
                            // the sprite store, and updateView reads each one back from the same
                            // store it was written to.
                            DummyTalk.SetServiceAppConfigValue("setting:enable_adb_tcpip_persist", "enable", 0);
                        } else {
                            DummyTalk.SetServiceAppConfigValue("setting:enable_adb_tcpip_persist", "disable", 0);
                        }
                        
                        item.page.updateView(item.view);
                    }
                });
                
                
                CheckBox guardian_toggle = (CheckBox)view.findViewById(R.id.guardian_toggle);
                guardian_toggle.setTag(item);
                guardian_toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox)v;
                        Item item = (Item)v.getTag();
                        
                        if (cb.isChecked()) {
                            DummyTalk.SetServiceAppConfigValue("setting:guardian", "enable", 0);
                        } else {
                            DummyTalk.SetServiceAppConfigValue("setting:guardian", "disable", 0);
                        }
                        item.page.updateView(item.view);
                    }
                });
                
                CheckBox calling_stop_toggle = (CheckBox)view.findViewById(R.id.calling_stop_toggle);
                calling_stop_toggle.setTag(item);
                calling_stop_toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox)v;
                        Item item = (Item)v.getTag();
                        
                        if (cb.isChecked()) {
                            DummyTalk.SetSpriteAppConfigValue("setting:calling_stop", "enable", 0);
                        } else {
                            DummyTalk.SetSpriteAppConfigValue("setting:calling_stop", "disable", 0);
                        }
                        item.page.updateView(item.view);
                    }
                });
                
                
                CheckBox volume_shortcut_toggle = (CheckBox)view.findViewById(R.id.volume_shortcut_toggle);
                volume_shortcut_toggle.setTag(item);
                volume_shortcut_toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox)v;
                        Item item = (Item)v.getTag();
                        
                        if (cb.isChecked()) {
                            DummyTalk.SetServiceAppConfigValue("setting:volume_shortcut", "enable", 0);
                        } else {
                            DummyTalk.SetServiceAppConfigValue("setting:volume_shortcut", "disable", 0);
                        }
                        item.page.updateView(item.view);
                    }
                });
                
                CheckBox replay_record_toggle = (CheckBox)view.findViewById(R.id.replay_record_toggle);
                replay_record_toggle.setTag(item);
                replay_record_toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox)v;
                        Item item = (Item)v.getTag();
                        
                        if (cb.isChecked()) {
                            DummyTalk.SetServiceAppConfigValue("setting:replay_record", "enable", 0);
                        } else {
                            DummyTalk.SetServiceAppConfigValue("setting:replay_record", "disable", 0);
                        }
                        item.page.updateView(item.view);
                    }
                });
                
                CheckBox low_memory_cleaner_toggle = (CheckBox)view.findViewById(R.id.low_memory_cleaner_toggle);
                low_memory_cleaner_toggle.setTag(item);
                low_memory_cleaner_toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox)v;
                        Item item = (Item)v.getTag();
                        
                        if (cb.isChecked()) {
                            DummyTalk.SetSpriteAppConfigValue("setting:low_memory_cleaner", "enable", 0);
                        } else {
                            DummyTalk.SetSpriteAppConfigValue("setting:low_memory_cleaner", "disable", 0);
                        }
                        item.page.updateView(item.view);
                    }
                });
                
                // From here on, root mode selections reach the reset in OnRootModeChanged.
                m_creating = false;
            }
            public void updateView(View view) {
                // Separator placed between the memory labels and their numbers.
                String word_space = DummyAppUtil.GetWordSpace();
                
                TextView root_permission = (TextView)view.findViewById(R.id.root_permission);
                Button root_permission_toggle = (Button)view.findViewById(R.id.root_permission_toggle);
                // Root status has three outcomes: root not obtained, or obtained with the runtime
                // not started, both show not open with the open button; only both true shows
                // already open and hides the button. Nothing here makes the button visible again,
                // OnRootModeChanged does.
                if (!DummyTalk.IsRootObtained()) {
                    root_permission.setText(jniutil.GetString(R.string.not_open));
                    root_permission_toggle.setText(jniutil.GetString(R.string.open));
                } else {
                    if (!DummyTalk.IsRuntimeStarted()) {
                        root_permission.setText(jniutil.GetString(R.string.not_open));
                        root_permission_toggle.setText(jniutil.GetString(R.string.open));
                    } else {
                        root_permission.setText(jniutil.GetString(R.string.already_open));
                        root_permission_toggle.setText(jniutil.GetString(R.string.close));
                        root_permission_toggle.setVisibility(View.GONE);
                    }
                }
                
                CheckBox enable_adb_tcpip_persist_toggle = (CheckBox)view.findViewById(R.id.enable_adb_tcpip_persist);
                // This toggle, calling stop and volume shortcut default to "enable" when their key
                // is missing (as DummyService reads the latter two), so they show as checked before
                // they are ever saved. The other toggles default to "" and show as unchecked.
                String enable_adb_tcpip_persist = DummyTalk.GetServiceAppConfigValue("setting:enable_adb_tcpip_persist", "enable", 0);
                if (enable_adb_tcpip_persist.equals("enable")) {
                    enable_adb_tcpip_persist_toggle.setChecked(true);
                } else {
                    enable_adb_tcpip_persist_toggle.setChecked(false);
                }
                
                CheckBox guardian_toggle = (CheckBox)view.findViewById(R.id.guardian_toggle);
                // A missing guardian key reads as an empty string and leaves the box unchecked, as
                // does any value other than enable.
                String guardian = DummyTalk.GetServiceAppConfigValue("setting:guardian", "", 0);
                if (guardian.equals("enable")) {
                    guardian_toggle.setChecked(true);
                } else {
                    guardian_toggle.setChecked(false);
                }
                
                TextView calling_stop = (TextView)view.findViewById(R.id.calling_stop);
                CheckBox calling_stop_toggle = (CheckBox)view.findViewById(R.id.calling_stop_toggle);
                String calling_stop_value = DummyTalk.GetSpriteAppConfigValue("setting:calling_stop", "enable", 0);
                if (calling_stop_value.equals("enable")) {
                    calling_stop_toggle.setChecked(true);
                } else {
                    calling_stop_toggle.setChecked(false);
                }
                // Description texts are reset to their fixed strings on every refresh.
                calling_stop.setText(jniutil.GetString(R.string.calling_stop_desc));
                
                TextView volume_shortcut = (TextView)view.findViewById(R.id.volume_shortcut);
                CheckBox volume_shortcut_toggle = (CheckBox)view.findViewById(R.id.volume_shortcut_toggle);
                String volume_shortcut_value = DummyTalk.GetServiceAppConfigValue("setting:volume_shortcut", "enable", 0);
                if (volume_shortcut_value.equals("enable")) {
                    volume_shortcut_toggle.setChecked(true);
                } else {
                    volume_shortcut_toggle.setChecked(false);
                }
                volume_shortcut.setText(jniutil.GetString(R.string.volume_shortcut_desc));
                
                TextView replay_record = (TextView)view.findViewById(R.id.replay_record);
                CheckBox replay_record_toggle = (CheckBox)view.findViewById(R.id.replay_record_toggle);
                String replay_record_value = DummyTalk.GetServiceAppConfigValue("setting:replay_record", "", 0);
                if (replay_record_value.equals("enable")) {
                    replay_record_toggle.setChecked(true);
                } else {
                    replay_record_toggle.setChecked(false);
                }
                replay_record.setText(jniutil.GetString(R.string.replay_record_desc));
                
                TextView low_memory_cleaner = (TextView)view.findViewById(R.id.low_memory_cleaner);
                CheckBox low_memory_cleaner_toggle = (CheckBox)view.findViewById(R.id.low_memory_cleaner_toggle);
                String low_memory_cleaner_value = DummyTalk.GetSpriteAppConfigValue("setting:low_memory_cleaner", "", 0);
                if (low_memory_cleaner_value.equals("enable")) {
                    low_memory_cleaner_toggle.setChecked(true);
                } else {
                    low_memory_cleaner_toggle.setChecked(false);
                }
                
                // Available bytes become whole megabytes by dividing twice by 1024 and truncating:
                // 1,610,612,736 bytes gives 1536, and 1,572,864 bytes, which is 1.5 megabytes,
                // gives 1.
                long available = jniutil.GetAvailableMemory();
                int mb = (int)(available / 1024.0 / 1024.0);

                // Integer overload of the config read; 512 is used when no threshold is stored,
                // and the value is only displayed here, never edited.
                int threshold = DummyTalk.GetSpriteAppConfigValue("setting:low_memory_threshold", 512, 0);
                
                // Produces the available label, the separator and for example 1536m, then a space,
                // the threshold label, the separator and 512m.
                low_memory_cleaner.setText(jniutil.GetString(R.string.available_memory) + word_space + mb + "m" + " " 
                        + jniutil.GetString(R.string.threshold_memory) + word_space + threshold + "m");
                
            }

            public class Item {
                GeneralPage  page;
                View         view;
            }
        }
        
        /**
         * Shows display metrics, lets the user pick the display mode and, when root and the
         * runtime are up, refreshes a screenshot preview every two seconds until destroyView
         * cancels it.
         */
        class ScreenCapturePage extends Page {
            /**
             * Created with the page, so it posts to the looper of the thread that built the
             * adapter; destroyView clears everything queued on it.
             */
            Handler m_handler = new Handler();

            public LinearLayout getView() {
                LinearLayout linearLayout = new LinearLayout(DummyAppContext.GetActivity());
                LayoutInflater inflater = 
                        (LayoutInflater)DummyAppContext.GetActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
                View view = inflater.inflate(R.layout.setting_dialog_screencapture, linearLayout);
                
                TextView display_solution = (TextView)view.findViewById(R.id.display_solution);
                int display_ex_width = jniutil.GetDisplayWidthEx();
                int display_ex_height = jniutil.GetDisplayHeightEx();
                int width = jniutil.GetDisplayWidth();
                int height = jniutil.GetDisplayHeight();
                // Negative sizes are shown as 0.
                if (display_ex_width < 0) display_ex_width = 0;
                if (display_ex_height < 0) display_ex_height = 0;
                if (width < 0) width = 0;
                if (height < 0) height = 0;
                
                // Three lines of text: the extended width, height and DPI, then the client width
                // and height, then the GetEnforce text. The mode listener below rebuilds the same
                // text after each change.
                String display_info = 
                        jniutil.GetString(R.string.width) + ":" + display_ex_width + " " +
                        jniutil.GetString(R.string.height) + ":" + display_ex_height + " DPI:" + jniutil.GetDisplayDensityDpi() + " \n" +
                        jniutil.GetString(R.string.client_width) + ":" + width + " " + 
                        jniutil.GetString(R.string.client_height) + ":" + height + " \n" + 
                        jniutil.GetEnforce();
                
                display_solution.setText(display_info);
                
                RadioGroup modeSet = (RadioGroup)view.findViewById(R.id.current_mode_group);
                modeSet.setTag(view);
                
                // A missing key or any value other than auto, highspeed or compatible selects the
                // auto button. The button is checked before the group's listener is attached, so
                // opening the page does not rewrite the stored mode.
                String mode = DummyTalk.GetServiceAppConfigValue("setting:display_mode", "auto", 0);
                RadioButton modeOn = 
                        (RadioButton)modeSet.findViewById(
                                (mode.equals("auto")) ? R.id.mode_auto : 
                                ((mode.equals("highspeed")) ? R.id.mode_highspeed : 
                                ((mode.equals("compatible")) ? R.id.mode_compatible : R.id.mode_auto)));
                modeOn.setChecked(true);
                
                modeSet.setTag(view);
                modeSet.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The group's tag holds the page's root view, so the handler finds the
                        // text view through it.
                        View view = (View)group.getTag();
                        
                        // An id outside the three modes saves nothing but still refreshes the
                        // metrics text.
                        if (checkedId == R.id.mode_auto) {
                            DummyTalk.SetServiceAppConfigValue("setting:display_mode", "auto", 0);
                        } else if (checkedId == R.id.mode_highspeed) {
                            DummyTalk.SetServiceAppConfigValue("setting:display_mode", "highspeed", 0);
                        } else if (checkedId == R.id.mode_compatible) {
                            DummyTalk.SetServiceAppConfigValue("setting:display_mode", "compatible", 0);
                        }
                        
                        // Metrics are read again after saving so the text shows whatever the
                        // display reports under the new mode.
                        TextView display_solution = (TextView)view.findViewById(R.id.display_solution);
                        int display_ex_width = jniutil.GetDisplayWidthEx();
                        int display_ex_height = jniutil.GetDisplayHeightEx();
                        int width = jniutil.GetDisplayWidth();
                        int height = jniutil.GetDisplayHeight();
                        if (display_ex_width < 0) display_ex_width = 0;
                        if (display_ex_height < 0) display_ex_height = 0;
                        if (width < 0) width = 0;
                        if (height < 0) height = 0;
                        
                        String display_info = 
                                jniutil.GetString(R.string.width) + ":" + display_ex_width + " " +
                                jniutil.GetString(R.string.height) + ":" + display_ex_height + " DPI:" + jniutil.GetDisplayDensityDpi() + " \n" +
                                jniutil.GetString(R.string.client_width) + ":" + width + " " + 
                                jniutil.GetString(R.string.client_height) + ":" + height + " \n" + 
                                jniutil.GetEnforce();
                        
                        display_solution.setText(display_info);
                    }
                });
                
                createView(view);
                
                return linearLayout;
            }
            
            /**
             * One capture round: OnCall fetches the display bitmap and reports success when one
             * came back; OnReturn always updates the description text and replaces the preview
             * only when a bitmap was obtained, so a failed capture keeps the previous image.
             */
            public class ScreenCaptureTask extends DummyTalk.CallTask {
                private View   m_view = null;
                private Bitmap m_bmp = null;

                ScreenCaptureTask(View view) {
                    m_view = view;
                }

                @Override
                public boolean OnCall() {
                    m_bmp = jniutil.GetDisplayBitmap();
                    
                    return m_bmp != null;
                }

                @Override
                public void OnReturn() {
                    TextView desc = (TextView)m_view.findViewById(R.id.desc);
                    desc.setText(jniutil.GetDisplayDesc());
                    
                    if (m_bmp != null) {
                        ImageView screenimage = (ImageView)m_view.findViewById(R.id.screenimage);
                        screenimage.setImageBitmap(m_bmp);
                    }
                }
            }

            /**
             * The refresh loop starts only when root is obtained and the runtime started;
             * otherwise the preview is cleared. The check runs each time the tab view is created,
             * not while it is shown.
             */
            public void createView(View view) {
                jnilog.Current();
                
                if (DummyTalk.IsRootObtained() && DummyTalk.IsRuntimeStarted()) {
                    // refreshes the screen capture every two seconds
                    class ThisRunnable implements Runnable {
                        private View m_view;
                        
                        public ThisRunnable(View view) {
                            m_view = view;
                        }
                        
                        /**
                         * Each run starts a capture and schedules a new runnable for the same view
                         * 2000 ms later, so the loop has no end of its own and runs until
                         * destroyView removes the pending callback.
                         */
                        @Override
                        public void run() {
                            (new ScreenCaptureTask(m_view)).Start();
                            m_handler.postDelayed(new ThisRunnable(m_view), 2000);
                        }
                    }
                    
                    // The first capture happens two seconds after the view is created, not
                    // immediately.
                    m_handler.postDelayed(new ThisRunnable(view), 2000);
                } else {
                    ImageView screenimage = (ImageView)view.findViewById(R.id.screenimage);
                    screenimage.setImageDrawable(null);
                }
            }

            public void destroyView() {
                jnilog.Current();
                
                // A null token removes every pending callback and message on this handler, which
                // ends the capture loop; this runs both when the pager drops the tab and when the
                // dialog's view is destroyed.
                m_handler.removeCallbacksAndMessages(null);
            }
        }
        
        /**
         * Holds language and logging selectors that stay hidden until unlocked, quit and
         * clear-data buttons and bug report submission.
         */
        class SystemPage extends Page {
            /**
             * m_hiddenTick counts taps on the hidden label and lives as long as the page; m_view
             * is the last view built by getView and is what the tap handler searches.
             */
            private int m_hiddenTick = 0;
            View        m_view = null;
            
            public LinearLayout getView() {
                LinearLayout linearLayout = new LinearLayout(DummyAppContext.GetActivity());
                LayoutInflater inflater = 
                        (LayoutInflater)DummyAppContext.GetActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
                View view = inflater.inflate(R.layout.setting_dialog_system, linearLayout);
                
                TextView hidden = (TextView)view.findViewById(R.id.hidden);
                hidden.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The fifth tap and every later one reveal the language and logging
                        // groups. The count is never reset, so once reached, a rebuilt tab reveals
                        // them on its first tap.
                        m_hiddenTick++;
                        if (m_hiddenTick >= 5) {
                            // The groups are found through m_view, which getView sets after
                            // createView and before returning the view that receives taps.
                            LinearLayout select_language_group = (LinearLayout)m_view.findViewById(R.id.select_language_group);
                            select_language_group.setVisibility(View.VISIBLE);
                            LinearLayout select_logging_mode_group = (LinearLayout)m_view.findViewById(R.id.select_logging_mode_group);
                            select_logging_mode_group.setVisibility(View.VISIBLE);
                        }
                    }
                });
                
                Button quit_app_toggle = (Button)view.findViewById(R.id.quit_app_toggle);
                quit_app_toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shutdown order: log out if logged in and wait 1500 ms, call UserMethod6
                        // and QuitApp, wait another 1500 ms, then Exit. The waits are Thread.sleep
                        // calls on the thread delivering the click; an interruption only prints
                        // the stack trace and the sequence carries on.
                        if (DummyTalk.IsLogin()) {
                            DummyTalk.Logout(null);
                            try {
                                Thread.sleep(1500);// 延时 
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        DummyTalk.UserMethod6();
                        DummyTalk.QuitApp();
                        try {
                            Thread.sleep(1500);// 延时 
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DummyTalk.Exit();
                    }
                });
                
                Button clear_app_toggle = (Button)view.findViewById(R.id.clear_app_toggle);
                clear_app_toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same sequence as quit, with ClearData run after the second wait and
                        // before Exit.
                        if (DummyTalk.IsLogin()) {
                            DummyTalk.Logout(null);
                            try {
                                Thread.sleep(1500);// 延时 
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        DummyTalk.UserMethod6();
                        DummyTalk.QuitApp();
                        try {
                            Thread.sleep(1500);// 延时 
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DummyTalk.ClearData();
                        DummyTalk.Exit();
                    }
                });
                
                Button submit_bug_report_toggle = (Button)view.findViewById(R.id.submit_bug_report_toggle);
                // The tag holds the page's root view so the click handler can reach the
                // description field.
                submit_bug_report_toggle.setTag(view);
                submit_bug_report_toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jniedittext report_desc = (jniedittext)((View)v.getTag()).findViewById(R.id.report_desc);
                        // An empty description only shows a toast; otherwise the text is posted
                        // with the second argument false.
                        if (report_desc.getText().toString().equals("")) {
                            jniutil.Toast(jniutil.GetString(R.string.report_desc_is_empty));
                        } else {
                            jnibugreport.Post(report_desc.getText().toString(), false);
                        }
                    }
                });
                
                createView(view);
                
                m_view = view;
                
                return linearLayout;
            }
            
            public void createView(View view) {
                // The stored language picks the checked button, LOCAL when the key is missing;
                // values other than ZH, EN, TEST and LOCAL leave none checked. Buttons are checked
                // before their listeners attach, so opening the page saves nothing, and selecting
                // one only stores the value.
                String language = DummyTalk.GetSpriteAppConfigValue("setting:language", "LOCAL", 0);
                
                RadioButton zh_mode_on = (RadioButton)view.findViewById(R.id.ZH);
                if (language.equals("ZH")) {
                    zh_mode_on.setChecked(true);
                }
                zh_mode_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            DummyTalk.SetSpriteAppConfigValue("setting:language", "ZH", 0);
                        }
                    }
                });
                
                RadioButton en_mode_on = (RadioButton)view.findViewById(R.id.EN);
                if (language.equals("EN")) {
                    en_mode_on.setChecked(true);
                }
                en_mode_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            DummyTalk.SetSpriteAppConfigValue("setting:language", "EN", 0);
                        }
                    }
                });
                
                RadioButton test_mode_on = (RadioButton)view.findViewById(R.id.TEST);
                if (language.equals("TEST")) {
                    test_mode_on.setChecked(true);
                }
                test_mode_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            DummyTalk.SetSpriteAppConfigValue("setting:language", "TEST", 0);
                        }
                    }
                });
                
                RadioButton local_mode_on = (RadioButton)view.findViewById(R.id.LOCAL);
                if (language.equals("LOCAL")) {
                    local_mode_on.setChecked(true);
                }
                local_mode_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            DummyTalk.SetSpriteAppConfigValue("setting:language", "LOCAL", 0);
                        }
                    }
                });
                
                // The sprite store is read first, and the service store is consulted only when the
                // sprite value is missing and comes back as -1. 3 checks NATIVE, 4 checks FILE,
                // and anything else, including -1 from both stores, leaves neither checked.
                int logging_mode = DummyTalk.GetSpriteAppConfigValue("setting:logging_mode", -1, 0);
                if (logging_mode == -1) {
                    logging_mode = DummyTalk.GetServiceAppConfigValue("setting:logging_mode", -1, 0);
                }
                
                RadioButton native_on = (RadioButton)view.findViewById(R.id.NATIVE);
                if (logging_mode == 3) {
                    native_on.setChecked(true);
                }
                native_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // Both stores get the same value, so the sprite read and the service
                            // fallback above agree afterwards.
                            DummyTalk.SetSpriteAppConfigValue("setting:logging_mode", 3, 0);
                            DummyTalk.SetServiceAppConfigValue("setting:logging_mode", 3, 0);
                        }
                    }
                });
                
                RadioButton file_on = (RadioButton)view.findViewById(R.id.FILE);
                if (logging_mode == 4) {
                    file_on.setChecked(true);
                }
                file_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            DummyTalk.SetSpriteAppConfigValue("setting:logging_mode", 4, 0);
                            DummyTalk.SetServiceAppConfigValue("setting:logging_mode", 4, 0);
                        }
                    }
                });
            }

            public void updateView(View ctrl) {
            }
        }
        
        /**
         * Static page: it only inflates its layout and has no state or listeners.
         */
        class DeclarationPage extends Page {
            public LinearLayout getView() {
                LinearLayout linearLayout = new LinearLayout(DummyAppContext.GetActivity());
                LayoutInflater inflater = 
                        (LayoutInflater)DummyAppContext.GetActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
                View view = inflater.inflate(R.layout.setting_dialog_declaration, linearLayout);
                
                createView(view);
                
                return linearLayout;
            }
            
            public void createView(View ctrl) {
            }

            public void updateView(View ctrl) {
            }
        }
    }

}
