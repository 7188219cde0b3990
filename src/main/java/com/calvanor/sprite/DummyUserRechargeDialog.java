/*
 * Shows a recharge dialog that offers two payment paths: a PayPal page opened by URL, and a card
 * code sent to DummyTalk.Recharge. onCreateView wires the radio buttons, which show or hide the
 * matching option group, and the buttons, which start one of the two paths. The recharge reply
 * arrives later through a listener. It toasts the status, refreshes the user and closes the dialog
 * on success, then takes the button out of its loading state. Recharge uses m_btnRecharge, so
 * onCreateView must have run before it.
 */
package com.calvanor.sprite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import gardatec.util.control.jniedittext;
import gardatec.util.jnilistener;
import gardatec.util.jniportabledoc;
import gardatec.util.jniutil;

public class DummyUserRechargeDialog extends DummyDialog
{
	/**
	 * Root view kept so listeners can look up child views after onCreateView has returned.
	 */
	View m_view = null;
	/**
	 * Wraps the card recharge button and is set only at the end of onCreateView, so Recharge needs
	 * the view to exist.
	 */
	DummyLoadingButton m_btnRecharge = null;
	/**
	 * Account name added to the PayPal URL; an empty value means no query parameter.
	 */
	String m_name = "";

	/**
	 * The name is stored directly on the new fragment's field.
	 */
	public static DummyUserRechargeDialog getInstance(String name)
	{
		DummyUserRechargeDialog frag = new DummyUserRechargeDialog();
		frag.m_name = name;
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// getDialog() may return null, and requestFeature has to run before any content is set on
		// the window, so it happens here, before inflating.
		if(getDialog() != null)
		{
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}

		View view = inflater.inflate(R.layout.user_recharge_dialog, container, false);
		m_view = view;

		TextView title = (TextView)view.findViewById(R.id.title);
		title.setTag(this);
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		ImageButton btnClose = (ImageButton)view.findViewById(R.id.close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				dismiss();
			}			
		});

		// ============================================================
		RadioButton radioPaypal = (RadioButton)view.findViewById(R.id.recharge_paypal);
		// PayPal starts selected and card unselected; each listener only toggles its own group's
		// visibility from its own checked state.
		radioPaypal.setChecked(true);
		radioPaypal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LinearLayout paypalFrame = (LinearLayout)m_view.findViewById(R.id.recharge_paypal_group);
				if(isChecked)
				{
					paypalFrame.setVisibility(View.VISIBLE);
				}else
				{
					paypalFrame.setVisibility(View.GONE);
				}
			}
		});

		RadioButton radioCreditCard = (RadioButton)view.findViewById(R.id.recharge_card);
		radioCreditCard.setChecked(false);
		radioCreditCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LinearLayout creditCardFrame = (LinearLayout)m_view.findViewById(R.id.recharge_card_group);
				if(isChecked)
				{
					creditCardFrame.setVisibility(View.VISIBLE);
				}else
				{
					creditCardFrame.setVisibility(View.GONE);
				}
			}
		});

		Button btnPaypal = (Button)view.findViewById(R.id.recharge_paypal_button);
		btnPaypal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OpenPayPal();
			}
		});

		// The buy-card button runs the same PayPal path as the PayPal button.
		Button btnBuyCard = (Button)view.findViewById(R.id.buy_recharge_card_button);
		btnBuyCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OpenPayPal();
			}
		});

		Button btnCard = (Button)view.findViewById(R.id.recharge_card_button);
		btnCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The code is read when the button is clicked and passed on as typed, even when
				// empty.
				jniedittext eCard = (jniedittext)m_view.findViewById(R.id.recharge_card_text);
				Recharge(eCard.getText().toString());
			}
		});

		// Created after the card button's listener is set; Recharge then switches this wrapper to
		// loading.
		m_btnRecharge = new DummyLoadingButton(btnCard);

		return(view);
	}

	public void OpenPayPal()
	{		
		// Example: name "bob" opens the PayPal URL followed by "?name=bob"; the name is appended
		// as is.
		if("".equals(m_name))
            jniutil.OpenUrl(DummyTalk.GetPaypalUrl());
        else
            jniutil.OpenUrl(DummyTalk.GetPaypalUrl()+"?name="+m_name);
	}

	public void Recharge(String code)
	{
		// Runs when the recharge reply arrives, with the reply parsed as a portable document.
		jnilistener listener = new jnilistener() {
			@Override
			public void OnMessage(final String msg) {
				jniportabledoc doc = new jniportabledoc(msg);
				String status = doc.GetValue("status", "");
                // A toast is shown for every status, including "" when the reply has no status
                // field.
                jniutil.Toast(DummyTalk.ToMessage(status));
                // Only an exact "success" refreshes the user and closes the dialog; any other
                // status leaves it open so the user can retry.
                if(status.equals("success"))
				{
                    DummyTalk.UpdateUser();
                    DummyTalk.OnUserRefreshEvent();
					dismiss();
				}

				// Runs for every reply, so the button leaves its loading state whether or not the
				// recharge succeeded.
				m_btnRecharge.SetDone();
			}
		};

		// The request goes out first, then the button shows the waiting text until SetDone.
		DummyTalk.Recharge(code, listener);
		m_btnRecharge.SetLoading(jniutil.GetString(R.string.recharging_and_wait));
	}
	
    @Override
    public void onDestroyView() 
    {  
        super.onDestroyView();  
    }  
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public WindowManager.LayoutParams onLayout()
	{
		// Wrap-content size at the origin, so the dialog takes only as much room as its layout
		// needs.
		WindowManager.LayoutParams param = new WindowManager.LayoutParams();
		param.x = 0;
		param.y = 0;
		param.width  = WindowManager.LayoutParams.WRAP_CONTENT;
		param.height = WindowManager.LayoutParams.WRAP_CONTENT;
		return(param);
	}

}
