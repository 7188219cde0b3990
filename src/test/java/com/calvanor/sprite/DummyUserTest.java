/*
 * Robolectric tests drive the user dialogs against the test TalkServer: registering, logging in,
 * changing the password, logging out with remembered credentials, losing the session or the
 * connection, recharging, and paying for a package. Dialogs are fragments found by tag. Find, Text
 * and Type reach views inside them, Click idles after each click, and Reply turns one DummyTalk
 * request into its reply string by waiting on a listener. Account registers a user or accepts that
 * it exists, so tests can repeat names. Each test starts logged out after launching the activity.
 */
package com.calvanor.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.Consumer;

import gardatec.util.jnilistener;
import gardatec.util.jniportabledoc;
import talk.TalkServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DummyUserTest
{
	DummyActivity m_activity;

	@Before
	public void SetUp() throws Exception
	{
		// A null listener ignores the logout reply; idling lets the logout settle before the test
		// starts.
		m_activity = TestApp.Launch();
		DummyTalk.Logout(null);
		TestApp.Idle();
	}

	@Test
	public void registersAfterRefusingAPasswordMismatch() throws Exception
	{
		Click(m_activity.findViewById(R.id.actionbar_user));
		Click(Find("user_login_dialog", R.id.register));
		// The login dialog opens the register dialog under its own tag; the newest one is found.
		Type("user_login_dialog", R.id.name, "cat");
		Type("user_login_dialog", R.id.password, "pw");
		// The confirm password differs from the password, so registration must be refused.
		Type("user_login_dialog", R.id.confirm_password, "px");
		Type("user_login_dialog", R.id.email, "cat@example.org");
		Click(Find("user_login_dialog", R.id.register));
		// The refusal toasts a mismatch, leaves the button enabled, and creates no account, as the
		// failed login shows.
		assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
		assertTrue(Find("user_login_dialog", R.id.register).isEnabled());
		assertEquals("status=invalid username or password;", Reply(l -> DummyTalk.Login("cat", "pw", l)));

		Type("user_login_dialog", R.id.confirm_password, "pw");
		Click(Find("user_login_dialog", R.id.register));
		// The register dialog is gone after success, so its confirm field is no longer found.
		assertTrue(TestApp.WaitFor(() -> "Succeeded".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(Find("user_login_dialog", R.id.confirm_password));
		assertTrue(Reply(l -> DummyTalk.Login("cat", "pw", l)).startsWith("status=success;"));
	}

	@Test
	public void logsInOnlyWithBothFieldsAndShowsTheProfile() throws Exception
	{
		Account("ann", "pw");
		Click(m_activity.findViewById(R.id.actionbar_user));
		// Login with an empty password, then with only a name, must show no toast and log nobody
		// in.
		int toasts = ShadowToast.shownToastCount();
		Click(Find("user_login_dialog", R.id.login));
		Type("user_login_dialog", R.id.name, "ann");
		Click(Find("user_login_dialog", R.id.login));
		TestApp.Idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(DummyTalk.IsLogin());

		Type("user_login_dialog", R.id.password, "pw");
		Click(Find("user_login_dialog", R.id.login));
		// The profile replaces the login dialog and shows the account name.
		assertTrue(TestApp.WaitFor(() -> Dialog("user_profile_dialog") != null && Text("user_profile_dialog", R.id.account).equals("ann")));
		assertTrue(DummyTalk.IsLogin());
		assertNull(Dialog("user_login_dialog"));
		assertEquals("0 beans", Text("user_profile_dialog", R.id.wallet));
		// The invite code is exactly eight uppercase hex digits.
		assertTrue(Text("user_profile_dialog", R.id.invite_code_title).matches("Invite code : [0-9A-F]{8}"));
	}

	@Test
	public void changesThePasswordAfterRefusingAMismatch() throws Exception
	{
		Account("bob", "old");
		Login("bob", "old");
		Click(Find("user_profile_dialog", R.id.change_password));
		Type("user_change_password_dialog", R.id.old_password, "old");
		Type("user_change_password_dialog", R.id.new_password, "new");
		Type("user_change_password_dialog", R.id.confirm_new_password, "nex");
		Click(Find("user_change_password_dialog", R.id.change_password));
		assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
		assertTrue(Find("user_change_password_dialog", R.id.change_password).isEnabled());

		Type("user_change_password_dialog", R.id.confirm_new_password, "new");
		Click(Find("user_change_password_dialog", R.id.change_password));
		// The dialog closing signals success; a new login with the new password proves it was
		// stored.
		assertTrue(TestApp.WaitFor(() -> Dialog("user_change_password_dialog") == null));
		DummyTalk.Logout(null);
		assertTrue(Reply(l -> DummyTalk.Login("bob", "new", l)).startsWith("status=success;"));
	}

	@Test
	public void logsOutFromTheProfileAndTheLoginDialogRemembersTheUser() throws Exception
	{
		Account("ann", "pw");
		Click(m_activity.findViewById(R.id.actionbar_user));
		// Checking save-password before the login is what makes the name and password come back
		// after logout.
		Click(Find("user_login_dialog", R.id.login_save_password));
		Click(Find("user_login_dialog", R.id.close));
		Login("ann", "pw");
		Click(Find("user_profile_dialog", R.id.logout));
		assertFalse(DummyTalk.IsLogin());
		assertNull(Dialog("user_profile_dialog"));

		Click(m_activity.findViewById(R.id.actionbar_user));
		// The reopened login dialog is filled from the saved name and password.
		assertEquals("ann", Text("user_login_dialog", R.id.name));
		assertEquals("pw", Text("user_login_dialog", R.id.password));
	}

	@Test
	public void aLostSessionOrAConnectionFailureLeavesTheUserLoggedOut() throws Exception
	{
		Account("ann", "pw");
		Reply(l -> DummyTalk.Login("ann", "pw", l));
		// Restarting the server drops the session, so opening the user dialog must end logged out
		// with no profile.
		TalkServer.Stop();
		TalkServer.Start();
		Click(m_activity.findViewById(R.id.actionbar_user));
		assertTrue(TestApp.WaitFor(() -> !DummyTalk.IsLogin() && Dialog("user_profile_dialog") == null));

		// With the server stopped, login toasts a connection error and re-enables its button.
		TalkServer.Stop();
		Click(m_activity.findViewById(R.id.actionbar_user));
		Type("user_login_dialog", R.id.name, "ann");
		Type("user_login_dialog", R.id.password, "pw");
		Click(Find("user_login_dialog", R.id.login));
		assertTrue(TestApp.WaitFor(() -> "Connection error".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(Find("user_login_dialog", R.id.login).isEnabled() && !DummyTalk.IsLogin());
		TalkServer.Start();
		// Any unmapped status, including an empty one, reads as "Unknown error".
		assertEquals("Unknown error", DummyTalk.ToMessage("no such status"));
		assertEquals("Unknown error", DummyTalk.ToMessage(""));
	}

	@Test
	public void rechargeRefusesTheCardAndStaysOpen() throws Exception
	{
		Account("ann", "pw");
		Login("ann", "pw");
		Click(Find("user_profile_dialog", R.id.recharge));
		Click(Find("user_recharge_dialog", R.id.recharge_card));
		Type("user_recharge_dialog", R.id.recharge_card_text, "1234-5678");
		Click(Find("user_recharge_dialog", R.id.recharge_card_button));
		assertTrue(TestApp.WaitFor(() -> "Invalid recharge card".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(Dialog("user_recharge_dialog") != null && Find("user_recharge_dialog", R.id.recharge_card_button).isEnabled());
	}

	@Test
	public void aPaidPackageDoesNotRunAndBuyingItLacksBalance() throws Exception
	{
		Account("ann", "pw");
		Login("ann", "pw");
		// FragmentPagerAdapter tags page fragments "android:switcher:" plus the pager id and the
		// page index; page 1 holds the store list.
		ListView list = (ListView)m_activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView().findViewById(R.id.applist);
		assertTrue(TestApp.WaitFor(() -> Row(list, "farm_helper") != null));
		// The package is downloaded from its row, and the test waits until it shows in the
		// installed list.
		Click(Row(list, "farm_helper").findViewById(R.id.download));
		assertTrue(TestApp.WaitFor(() -> DummyTalk.LuaGetPackageList().contains("farm_helper.dsb")));
		TestApp.Idle();
		View row = Row(list, "farm_helper");
		assertEquals(View.VISIBLE, row.findViewById(R.id.run).getVisibility());
		// Running a paid package opens the buy dialog instead, and LuaRun refuses it too.
		Click(row.findViewById(R.id.run));
		assertTrue(TestApp.WaitFor(() -> Dialog("user_buy_dialog") != null));
		assertNull(device.Device.GetRunning());
		assertFalse(DummyTalk.LuaRun("farm_helper.dsb"));

		// Buying with an empty wallet toasts "Not enough balance" and opens the recharge dialog.
		Click(Find("user_buy_dialog", R.id.buy_button));
		assertTrue(TestApp.WaitFor(() -> Dialog("user_recharge_dialog") != null));
		assertEquals("Not enough balance", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLoginReplyAfterItsDialogWasClosedStillLogsIn() throws Exception
	{
		Account("ann", "pw");
		Click(m_activity.findViewById(R.id.actionbar_user));
		Type("user_login_dialog", R.id.name, "ann");
		Type("user_login_dialog", R.id.password, "pw");
		// Slow delays the login reply, so it arrives after the dialog closes; performClick is used
		// without idling so the close happens first.
		Slow();
		Find("user_login_dialog", R.id.login).performClick();
		Click(Find("user_login_dialog", R.id.close));
		assertTrue(TestApp.WaitFor(() -> DummyTalk.IsLogin()));
	}

	// A slow network: the next request waits behind this task on DummyTalk's worker.
	static void Slow()
	{
		// A CallTask that sleeps 1000 ms occupies the worker, so requests started after it wait
		// behind it.
		new DummyTalk.CallTask()
		{
			public boolean OnCall()
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
				// It returns true even if the sleep was interrupted.
				return true;
			}
		}.Start();
	}

	static View Row(ListView list, String name)
	{
		// Builds each row afresh through getView, so rows are found without laying out the list;
		// returns null if no row's name matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			TextView text = row.findViewById(R.id.name);
			if (text != null && name.equals(text.getText().toString()))
			{
				return row;
			}
		}
		return null;
	}

	void Login(String name, String password) throws Exception
	{
		Click(m_activity.findViewById(R.id.actionbar_user));
		Type("user_login_dialog", R.id.name, name);
		Type("user_login_dialog", R.id.password, password);
		Click(Find("user_login_dialog", R.id.login));
		assertTrue(TestApp.WaitFor(() -> DummyTalk.IsLogin() && Dialog("user_profile_dialog") != null));
	}

	static void Account(String name, String password) throws Exception
	{
		// Registration with a listener gives a reply document whose status is read. "user exists"
		// also passes, and the status is the failure message.
		String status = new jniportabledoc(Reply(l -> DummyTalk.Register(name, password, name + "@example.org", "", "", l))).GetValue("status", "");
		assertTrue(status, status.equals("success") || status.equals("user exists"));
	}

	static String Reply(Consumer<jnilistener> request) throws Exception
	{
		// A one-slot array lets the listener write a result the lambda can still capture.
		String[] reply = { null };
		request.accept(new jnilistener()
		{
			public void OnMessage(String message)
			{
				reply[0] = message;
			}
		});
		// The test fails if no reply arrives within WaitFor.
		assertTrue(TestApp.WaitFor(() -> reply[0] != null));
		return reply[0];
	}

	DialogFragment Dialog(String tag)
	{
		// Returns null when no fragment has the tag; callers use that to check that a dialog
		// closed.
		return (DialogFragment)m_activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	View Find(String tag, int id)
	{
		// Needs the dialog to exist; returns null when the id is not in its view, as for the
		// missing confirm field.
		return Dialog(tag).getView().findViewById(id);
	}

	String Text(String tag, int id)
	{
		return ((TextView)Find(tag, id)).getText().toString();
	}

	void Type(String tag, int id, String text)
	{
		((TextView)Find(tag, id)).setText(text);
	}

	static void Click(View view) throws Exception
	{
		view.performClick();
		TestApp.Idle();
	}
}
