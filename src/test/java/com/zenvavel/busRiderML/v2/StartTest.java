/*
 * Launches MainActivity twice on one fresh preference file. Declining the terms on the first
 * launch finishes the screen and stores nothing, so the second launch shows the dialog again.
 * Accepting it there stores eula_1Accepted as true. Each click is followed by idling the main
 * looper, so the click's work is done before the checks.
 */
package com.zenvavel.busRiderML.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start and licence terms. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTermsOnceAccepted() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MountainLineApplication);

		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The title is the app name with " v1.0" appended.
		assertEquals(app.getString(R.string.app_name) + " v1.0", shadowOf(dialog).getTitle().toString());
		TextView terms = (TextView) shadowOf(dialog).getView();
		assertTrue(terms.getText().toString().contains("Terms of use"));

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining finishes the launcher instead of moving on to another screen.
		assertTrue(first.get().isFinishing());
		SharedPreferences preferences = app.getSharedPreferences(app.getString(R.string.preference_file), Context.MODE_PRIVATE);
		assertFalse(preferences.getBoolean("eula_1Accepted", false));

		Robolectric.buildActivity(MainActivity.class).setup();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(preferences.getBoolean("eula_1Accepted", false));
	}
}
