/*
 * Registers the device with Google Cloud Messaging off the main thread and returns the
 * registration id, or null. doInBackground first needs sender ids in params, then available Play
 * Services, then an active network, and only then calls register. Failures are logged rather than
 * thrown. The context is a static field shared by every instance and by the static
 * isNetworkConnected, so a task must be constructed before that method is called.
 */
package com.zenvavel.base.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMRegistrationTask extends AsyncTask<String, Void, String> {

  private static final String TAG = "RegistrationTask";
  private static Context context = null;

  public GCMRegistrationTask(Context context) {
    GCMRegistrationTask.context = context;
  }

  /**
   * Request code passed to the Play Services error dialog, so that an Activity can recognize the
   * result.
   */
  public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  @Override
  protected String doInBackground(String... params) {
    // Stays null when params are missing, Play Services are unavailable, there is no network, or
    // register throws an IOException.
    String msg = null;

    if(params == null || params.length == 0) {
      return msg;
    }
    
    if (checkPlayServices()) {

      if(isNetworkConnected()) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        try {
          msg = gcm.register(params);
        } catch (IOException ex) {
          Log.e(TAG, ex.getMessage());
        }
      }

    } else {
      Log.i(TAG, "No valid Google Play Services APK found.");
    }

    return msg;
  }

  @Override
  protected void onPostExecute(String msg) {
  }
  
  /**
   * Any result other than SUCCESS returns false. For a recoverable error, a resolution dialog is
   * shown only when the context is an Activity.
   */
  private boolean checkPlayServices() {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (resultCode != ConnectionResult.SUCCESS) {
      Log.w(TAG, "Google Play Services not available");
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        Log.w(TAG, "Google Play Services user recoverable error");
        if(context instanceof Activity) {
          GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
      } else {
        Log.i(TAG, "This device is not supported.");
        return false;
      }
      return false;
    }
    return true;
  }
  
  /**
   * Treats the network as connected whenever any active network info exists.
   */
  public static boolean isNetworkConnected() {
    boolean isNetworkConnected = true;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    if (ni == null) {
      Log.w(TAG, "no active network connection");
      isNetworkConnected = false;
    }
    return isNetworkConnected;
  }
}
