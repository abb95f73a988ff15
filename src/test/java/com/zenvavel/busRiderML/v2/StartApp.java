/*
 * Each step waits on the last: the terms dialog exists only once MainActivity is set up, and
 * pressing its positive button lets the start go on. The map intent is taken only after waitFor
 * sees MainActivity request it. The printed counts are read from MountainLineApplication's static
 * lists after the map screen is set up.
 */
package com.zenvavel.busRiderML.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: the README's start command. Starts the stand-in server and the launcher under
 * Robolectric, accepts the terms as a user would, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandIn.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No accepted terms are stored yet, so the latest dialog is the terms dialog.
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("MainActivity shows: " + shadowOf(terms).getTitle());
		System.out.println(((TextView) shadowOf(terms).getView()).getText());
		System.out.println("Pressing OK");
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitFor("the map", () -> shadowOf(main).peekNextStartedActivity() != null);
		// An empty string is printed when no company id was stored.
		System.out.println("Stored login for company " + StandIn.preferences().getString("login_companyId", "")
				+ "; session " + MountainLineApplication.session2.getSessionId(true));
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("Next screen: " + next.getComponent().getClassName());
		Activity map = Robolectric.buildActivity(AllUnitsMapActivity.class, next).setup().get();
		System.out.println("Route button: " + ((Button) map.findViewById(R.id.switchRouteButton)).getText());
		System.out.println("Units: " + MountainLineApplication.vehicleList.size() + ", routes: "
				+ MountainLineApplication.routeList.size() + ", stops: " + MountainLineApplication.stopList.size());
	}
}
