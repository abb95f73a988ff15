/*
 * Shows an about screen: a single padded TextView whose HTML text is the app name and version as a
 * heading, followed by the updates string.
 */
package com.zenvavel.busRiderML.v2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

/**
 * About the app: its name, version and release notes.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays "" if the lookup fails, so the heading then ends in " v".
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the app's own package is always found
		}
		TextView infoTextView = new TextView(this);
		infoTextView.setPadding(10, 10, 10, 10);
		infoTextView.setText(Html.fromHtml("<h2>" + getString(R.string.app_name) + " v" + versionName + "</h2>"
				+ getString(R.string.updates)));
		setContentView(infoTextView);
	}
}
