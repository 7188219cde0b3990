package com.calvanor.sprite;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import gardatec.util.jnilog;

/**
 * Base of the app's dialogs. A subclass builds its content in onCreateView and gives the size and
 * place of its window through onLayout, which is applied when the dialog starts.
 */
public class DummyDialog extends DialogFragment
{
	/**
	 * Adds the dialog under the tag and runs the transaction at once, so the dialog is attached
	 * when this returns. It may run after the state is saved (root callback, network reply), so
	 * the commit allows state loss. A missing activity (after destroy) shows nothing. Tags are not
	 * checked: a second dialog under a tag in use is added beside the first.
	 */
	public static void Show(FragmentActivity activity, DummyDialog dialog, String tag)
	{
		if (activity == null)
		{
			jnilog.Error("No activity to show " + tag);
			return;
		}

		try
		{
			FragmentManager manager = activity.getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(dialog, tag);
			transaction.commitAllowingStateLoss();
			manager.executePendingTransactions();
		}
		catch (IllegalStateException e)
		{
			// The activity is destroyed, or transactions are already running (the dialog is then
			// added when they finish).
			jnilog.Error(tag + ": " + e.getMessage());
		}
	}

	/**
	 * A reply may come after the dialog was closed (the user closed it while its request ran):
	 * it is removed then, and there is nothing left to close.
	 */
	@Override
	public void dismiss()
	{
		if (getFragmentManager() == null)
		{
			jnilog.Error("Already closed");
			return;
		}
		super.dismiss();
	}

	/**
	 * Removes the dialog even after the state is saved. Its window closes when the removal runs.
	 * A dialog that was never added has nothing to remove.
	 */
	public void dismissAllowingStateLoss()
	{
		FragmentManager manager = getFragmentManager();
		if (manager != null)
		{
			manager.beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	/**
	 * The window's size and place, x and y counted from the top left corner. Null leaves the
	 * window as the dialog theme makes it.
	 */
	public WindowManager.LayoutParams onLayout()
	{
		return null;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Dialog dialog = getDialog();
		WindowManager.LayoutParams params = onLayout();
		if (dialog != null && params != null)
		{
			Window window = dialog.getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.gravity = Gravity.LEFT | Gravity.TOP;
			attributes.x = params.x;
			attributes.y = params.y;
			attributes.width = params.width;
			attributes.height = params.height;
			window.setAttributes(attributes);
		}
	}
}
