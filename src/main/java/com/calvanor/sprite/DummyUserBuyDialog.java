/*
 * Shows a purchase dialog for the item in m_name, where the user picks 30, 90, 180 or 360 days,
 * sees the total in beans and buys. onCreateView wires the controls, shows the first total through
 * SelectPrice, asks for the balance through GetUserBalance, and registers the dialog as a user
 * listener under "userbuydialog", which onDestroyView clears. Buy sends the item's base name and
 * the chosen day count. Its listener handles the reply later: on success it refreshes user state
 * and dismisses, and on "lack of balance" it opens the recharge dialog. Every reply takes the buy
 * button out of the loading state that Buy put it in.
 */
package com.calvanor.sprite;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import gardatec.util.jnilistener;
import gardatec.util.jnilog;
import gardatec.util.jniportabledoc;
import gardatec.util.jniutil;

public class DummyUserBuyDialog extends DummyDialog implements DummyTalk.UserListener
{
    /**
     * Holds the inflated layout so GetBuyDays, SelectPrice and the balance listener can find
     * widgets after onCreateView returns, and none of them may run before it is set.
     */
    View m_view = null;
    /**
     * Item name as passed in; Buy and the success handler strip its extension, while the recharge
     * dialog receives it whole.
     */
    String m_name;
    /**
     * Per-day price kept as text and parsed again on every SelectPrice.
     */
    String m_price;
    DummyLoadingButton m_btnBuy = null;

    /**
     * Sets name and price as plain fields on a fresh instance rather than through a Bundle, so
     * only instances made here carry them.
     */
    public static DummyUserBuyDialog getInstance(String name, String price)
    {
        DummyUserBuyDialog dialog = new DummyUserBuyDialog();
        dialog.m_name = name;
        dialog.m_price = price;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getDialog() is null when the fragment is not shown as a dialog, so the window changes
        // apply only to dialog use; requestFeature has to come before the window gets its content.
        if (getDialog() != null){
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // make dialog background transparent
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View view = inflater.inflate(R.layout.user_buy_dialog, container, false);
        m_view = view;
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTag(this);
        title.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DummyUserBuyDialog.this.dismiss();
            }
        });

        ImageButton btnClose = (ImageButton) view.findViewById(R.id.close);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DummyUserBuyDialog.this.dismiss();
            }
        });

        String space = DummyAppUtil.GetWordSpace();
        RadioButton buy_30_days = (RadioButton) view.findViewById(R.id.buy_30_days);
        // Checked before its listener is attached, so no SelectPrice runs here; the first total
        // comes from the explicit call after all wiring.
        buy_30_days.setChecked(true);
        buy_30_days.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Fires on any change, whether checked or unchecked, and SelectPrice reads the
                // current state, so repeated calls give the same text.
                SelectPrice();
            }
        });
        // Label is the day count, the spacer from GetWordSpace, then the localized days string.
        buy_30_days.setText("30"+space+jniutil.GetString(R.string.days));
        RadioButton buy_90_days = (RadioButton) view.findViewById(R.id.buy_90_days);
        buy_90_days.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                SelectPrice();
            }
        });
        buy_90_days.setText("90"+space+jniutil.GetString(R.string.days));
        RadioButton buy_180_days = (RadioButton) view.findViewById(R.id.buy_180_days);
        buy_180_days.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                SelectPrice();
            }
        });
        buy_180_days.setText("180"+space+jniutil.GetString(R.string.days));
        RadioButton buy_360_days = (RadioButton) view.findViewById(R.id.buy_360_days);
        buy_360_days.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                SelectPrice();
            }
        });
        buy_360_days.setText("360"+space+jniutil.GetString(R.string.days));

        Button btnBuy = (Button) view.findViewById(R.id.buy_button);
        btnBuy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Buy();
            }
        });
        // Wrapping lets Buy switch the button to a waiting label and lets the reply listener
        // restore it with SetDone.
        m_btnBuy = new DummyLoadingButton(btnBuy);
        Button btnRecharge = (Button) view.findViewById(R.id.recharge_button);
        btnRecharge.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Recharge gets the full item name whatever period is selected.
                DummyUserRechargeDialog dialog = DummyUserRechargeDialog.getInstance(m_name);
                DummyUserRechargeDialog.Show((FragmentActivity) DummyAppContext.GetActivity(), dialog, "user_recharge_dialog");
            }
        });

        // The total needs the default 30-day check set above; the balance arrives later through
        // the listener, which fills balance_tip.
        SelectPrice();
        GetUserBalance();
        // Registration lets OnUserRefresh fetch the balance again; onDestroyView replaces this
        // entry with null under the same key.
        DummyTalk.AddUserListener("userbuydialog", this);
        return view;
    }

    /**
     * Looks the buttons up on every call, and the first checked one in the order 30, 90, 180, 360
     * wins; if none is checked it returns 0, which shows a total of 0 and sends 0 days to Buy.
     */
    int GetBuyDays()
    {
        RadioButton buy_30_days = (RadioButton) m_view.findViewById(R.id.buy_30_days);
        RadioButton buy_90_days = (RadioButton) m_view.findViewById(R.id.buy_90_days);
        RadioButton buy_180_days = (RadioButton) m_view.findViewById(R.id.buy_180_days);
        RadioButton buy_360_days = (RadioButton) m_view.findViewById(R.id.buy_360_days);
        int days = 0;
        if (buy_30_days.isChecked())
        {
            days = 30;
        }
        else if (buy_90_days.isChecked())
        {
            days = 90;
        }
        else if (buy_180_days.isChecked())
        {
            days = 180;
        }
        else if (buy_360_days.isChecked())
        {
            days = 360;
        }
        return days;
    }

    void SelectPrice()
    {
        String space = DummyAppUtil.GetWordSpace();
        // If m_price is null or not an integer, parseInt throws NumberFormatException, which is
        // swallowed, so the price stays 0 and the total shows 0.
        int price = 0;
        // Total is price times days: m_price "12" with 90 days checked shows "1080", then the
        // spacer and the beans string.
        try
        {
            price = Integer.parseInt(m_price);
        }
        catch (NumberFormatException e)
        {}
        ((TextView) m_view.findViewById(R.id.buy_desc)).setText(String.valueOf(price*GetBuyDays())+space+jniutil.GetString(R.string.beans));
    }

    void Buy()
    {
        // The local class reaches the enclosing dialog, so the reply can dismiss it and reset
        // m_btnBuy.
        class Listener extends jnilistener
        {
            @Override
            public void OnMessage(String str)
            {
                jniportabledoc doc = new jniportabledoc(str);
                String result = doc.GetValue("status", "");
                // Every status is toasted through ToMessage before branching, including ones not
                // handled below.
                jniutil.Toast(DummyTalk.ToMessage(result));
                if (result.equals("success"))
                {
                    // On success: update the user, raise the refresh event, call UserMethod5 with
                    // the base name plus ".dsb", then dismiss.
                    DummyTalk.UpdateUser();
                    DummyTalk.OnUserRefreshEvent();
                    String filename = jniutil.GetFileNameWithoutExt(m_name) + ".dsb";
                    DummyTalk.UserMethod5(filename, "", "0");
                    DummyUserBuyDialog.this.dismiss();
                }
                else if (result.equals("lack of balance"))
                {
                    // On lack of balance this dialog stays open and the recharge dialog opens on
                    // top of it.
                    DummyUserRechargeDialog dialog = DummyUserRechargeDialog.getInstance(m_name);
                    DummyUserRechargeDialog.Show((FragmentActivity) DummyAppContext.GetActivity(), dialog, "user_recharge_dialog");
                }
                // Runs for every status, so the button leaves its loading state after failures
                // too.
                m_btnBuy.SetDone();
            }
        }
        String name = jniutil.GetFileNameWithoutExt(m_name);
        // The day count sent is whatever GetBuyDays reads at click time.
        DummyTalk.UserMethod2(name, GetBuyDays(), new Listener());
        m_btnBuy.SetLoading(jniutil.GetString(R.string.processing_and_wait));
    }

    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();
    	// Registering null under the same key undoes the AddUserListener call made in
    	// onCreateView.
    	DummyTalk.AddUserListener("userbuydialog", null);
    }

    @Override
    public void onStart()
	{
    	super.onStart();
    }

    @Override
    public LayoutParams onLayout()
    {
        // Wrap-content size at the origin, while the other dialogs here fill the display.
        WindowManager.LayoutParams params = new LayoutParams();
        params.x = 0;
        params.y = 0;
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        return params;
    }

    public void GetUserBalance()
    {
        // A success reply fills balance_tip with the localized label, the balance and beans; any
        // other status blanks it.
        class MyListener extends jnilistener
        {
            @Override
            public void OnMessage(String str)
            {
                jnilog.Debug("OnMessage " + str);
                jniportabledoc doc = new jniportabledoc(str);
                String result = doc.GetValue("status", "");
                if (result.equals("success"))
                {
                    String space = DummyAppUtil.GetWordSpace();
                    ((TextView) m_view.findViewById(R.id.balance_tip)).setText(jniutil.GetString(R.string.balance) + ": " + doc.GetValue("balance", "") + space + jniutil.GetString(R.string.beans));
                }
                else
                {
                    ((TextView) m_view.findViewById(R.id.balance_tip)).setText("");
                }
            }
        }
        MyListener listener = new MyListener();
        // Only the balance field of the profile reply is used here.
        DummyTalk.GetUserProfile(listener);
    }

    @Override
    public void OnUserLogin()
    {
    }

    @Override
    public void OnUserLogout()
    {
    }

    @Override
    public void OnUserRefresh()
    {
        // Fetching again on refresh keeps the shown balance current, for example after the refresh
        // event that a successful Buy raises.
        GetUserBalance();
    }
}
