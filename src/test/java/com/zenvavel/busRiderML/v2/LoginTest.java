/*
 * Robolectric tests of MainActivity's login against the server that StandIn starts before each
 * test. They check that a first login stores the company id, encryption key and session, and that
 * a later start logs in from those stored values without another BA_gI request. They also check
 * that the map opens even if the activity was stopped meanwhile, that refused or impossible logins
 * show a message, and the register link.
 */
package com.zenvavel.busRiderML.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zenvavel.base.model.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** First login, login with stored credentials, a refused login, and the register link. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		// Marks eula_1Accepted before each activity is built; the register test removes it again.
		StandIn.preferences().edit().putBoolean("eula_1Accepted", true).commit();
	}

	/** The alert that the login shows, not its "Logging in…" progress dialog. */
	static AlertDialog alertAfterLogin() {
		// A ProgressDialog is itself an AlertDialog, so the wait skips past the login's progress
		// dialog until a different alert is the latest.
		StandIn.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void firstLoginStoresCredentialsThenLaterStartsUseThem() {
		// Read before the activity starts, so the checks below count only this test's BA_gI
		// requests.
		int credentialCalls = server.calls("BA_gI");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SharedPreferences preferences = StandIn.preferences();
		StandIn.waitFor("stored login", () -> preferences.contains("login_companyId"));
		assertEquals("2286", preferences.getString("login_companyId", ""));
		String key = preferences.getString("login_encryptKey", "");
		// The stored key is 30 characters ending in "013", the same shape as the key the
		// refused-login test builds by hand.
		assertEquals(30, key.length());
		assertTrue(key.endsWith("013"));
		assertEquals("mlrider", BaseApplication.session2.getAuthParam().getUsername());
		assertTrue(BaseApplication.session2.getSessionId(true) > 9999);
		StandIn.waitFor("map after sync", () -> shadowOf(main).getNextStartedActivity() != null || main.isFinishing());
		assertEquals(credentialCalls + 1, server.calls("BA_gI"));

		// Clearing the auth result makes the second MainActivity log in again. The BA_gI count
		// staying at one more than before shows it used the stored credentials.
		BaseApplication.session2.setAuthResult(null);
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.waitFor("stored-credential login", () -> BaseApplication.session2.getAuthResult() != null);
		assertTrue(BaseApplication.session2.getSessionId(true) > 9999);
		assertEquals(credentialCalls + 1, server.calls("BA_gI"));
		StandIn.waitFor("map after that sync", () -> shadowOf(again).getNextStartedActivity() != null);
	}

	@Test
	public void loginThatEndsWhileAwayStillOpensTheMap() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Pausing and stopping right after setup lets the login finish while the activity is in
		// the background.
		controller.pause().stop();
		StandIn.waitFor("the map screen", () -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		assertEquals(AllUnitsMapActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedLoginShowsServerMessageAndOkCloses() {
		SharedPreferences preferences = StandIn.preferences();
		String key = "123456789012345678901234567013";
		// Username and password are encoded with the stored key, so this start logs in straight
		// from preferences, with a wrong password.
		preferences.edit()
				.putString("login_username", ZENVAVELEncrypt.encodeString("mlrider", key))
				.putString("login_password", ZENVAVELEncrypt.encodeString("wrongPassword", key))
				.putString("login_encryptKey", key).putString("login_companyId", "2286").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = alertAfterLogin();
		assertEquals("The username or password is not correct.", shadowOf(dialog).getMessage().toString());
		assertFalse(main.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's queued work so the OK click's effect shows before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void companyWithoutCredentialsCantLogIn() throws Exception {
		// Restarts the server without its company| data; the final StandIn.start() puts the usual
		// server back for later tests.
		StandIn.startWithout("company|");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Can't log in at this time", shadowOf(alertAfterLogin()).getMessage().toString());
		assertFalse(StandIn.preferences().contains("login_username"));
		StandIn.start();
	}

	@Test
	public void registerOpensTheServersLinkAndNothingWhenItFails() throws Exception {
		StandIn.preferences().edit().remove("eula_1Accepted").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The server fails from here, so the first register call only shows and hides a spinner
		// and starts nothing.
		StandIn.startFailing();
		main.launchRegisterLink(null);
		Dialog spinner = ShadowDialog.getLatestDialog();
		StandIn.waitFor("the spinner hidden", () -> !spinner.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		StandIn.start();
		main.launchRegisterLink(null);
		StandIn.waitFor("browser", () -> {
			Intent next = shadowOf(main).peekNextStartedActivity();
			return next != null && Intent.ACTION_VIEW.equals(next.getAction());
		});
		assertEquals("http://localhost:18089/register?i=1", shadowOf(main).getNextStartedActivity().getDataString());
	}
}
