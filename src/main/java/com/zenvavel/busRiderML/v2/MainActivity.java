/*
 * Runs the app's launch screen: it makes sure the license text for the installed version code was
 * accepted, logs in, and then waits for vehicle and route data before opening AllUnitsMapActivity.
 * Login takes one of two paths. If encoded credentials are stored, GetSessionTask decodes them and
 * posts them as JSON to the url2 endpoint. If not, GetCredentialAndSessionTask first fetches
 * credentials from a SOAP service, then does the same post and saves the credentials. On success
 * either path asks the data source to check routes and vehicles. A receiver registered in onStart
 * sets two ready flags, and startUp() only moves on once both are true. The tasks share the static
 * settings, the data source and one progress dialog with the activity.
 */
package com.zenvavel.busRiderML.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenvavel.base.model.BaseApplication;
import com.zenvavel.base.param.AuthParam;
import com.zenvavel.base.param.AuthResult;
import com.zenvavel.busRiderML.v2.param.AuthParam2;
import com.zenvavel.busRiderML.v2.util.AuthenticationCode;
import com.zenvavel.busRiderML.v2.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity's fields hold the login and start-up state that the AsyncTask inner classes read
 * and write. AsyncTask delivers onPreExecute, onProgressUpdate and onPostExecute on the main
 * thread, so those callbacks can safely touch the dialogs and the data source.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    /**
     * Static, so it stays set across activity instances. It is assigned in onCreate before
     * authenticate(), eula() or any task reads it, and it holds the license flag and the stored
     * login values.
     */
    private static SharedPreferences mountainLineSettings = null;
    /**
     * Combined with the version code to give a per-version key. For example, version code 42 gives
     * "eula_42", and the acceptance flag is stored under "eula_42Accepted".
     */
    private String EULA_PREFIX = "eula_";

    /**
     * Static, set in onCreate; eula() reads versionName from it for the dialog title.
     */
    private static PackageInfo packageInfo = null;
    /**
     * Set in onCreate and read again by the OK handler of the license dialog. It must be assigned
     * before eula() is shown.
     */
    private static String eulaKey = null;

    public static final String SESSIONIDKEY = "com.zenvavel.shadowTrackerMobile.sessionid";
    public static final String UNITINDEX = "com.zenvavel.shadowTrackerMobile.unitindex";

    /**
     * Stays null until the first onStart. onStart checks it as its "already set up" marker, so the
     * data source and the receiver are built only once per instance.
     */
    protected BroadcastReceiver broadcastReceiver;
    /**
     * Starts null in each new activity instance, so the first successful credential fetch in an
     * instance always counts as a new user and clears the cached tables.
     */
    private String lastUsername = null;
    /**
     * Each flag is set by its own broadcast, and neither is ever reset. startUp() needs both
     * flags, so the two broadcasts may arrive in either order.
     */
    private Boolean vehiclesReady = false;
    private Boolean routesReady = false;

    /**
     * Made in the first onStart and closed in onDestroy. The receiver and every login task's
     * onPostExecute call into it, so both rely on onStart having run first.
     */
    MountainLineDBDataSource dataSource = null;

    /**
     * A single dialog shared by all login tasks. Each task's onPreExecute replaces it, and its
     * onPostExecute dismisses it if it is showing.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The named, app-private preference file that holds the license flags and the stored
        // login. It is separate from the default preferences read at the end of onCreate.
        mountainLineSettings = getSharedPreferences(getString(R.string.preference_file), MODE_PRIVATE);

        try {
            // A failure here is logged and ends the activity. finish() does not return from
            // onCreate, so the preference reads below still run.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            // The key depends on the version code, so each new version code shows the license
            // dialog again even if an earlier one was accepted.
            eulaKey = EULA_PREFIX + packageInfo.versionCode;
            // Defaults to false, so a fresh install or a new version code takes the eula() branch.
            boolean hasAccepted = mountainLineSettings.getBoolean(eulaKey + "Accepted", false);

            // If the license was accepted, login starts at once. Otherwise it starts only from the
            // dialog's OK button.
            if(hasAccepted) {
                authenticate();
            } else {
                eula(savedInstanceState);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, e.getMessage());
            finish();
        }


        // get values set by user from SharedPreferences
        SharedPreferences configurableSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // These list preferences are stored as strings and parsed here, with defaults of "0", "0"
        // and "60" when unset. A stored value that is not an integer would make parseInt throw.
        // The statics are set before any login result is handled, because task results are posted
        // to the main thread after onCreate returns.
        MountainLineApplication.setConfiguredStartupActivity(Integer.parseInt(configurableSettings.getString("startup_activity_list", "0")));
        MountainLineApplication.setConfiguredSpeedUnit(Integer.parseInt(configurableSettings.getString("speed_unit_list", "0")));
        MountainLineApplication.setConfiguredStopDuration(Integer.parseInt(configurableSettings.getString("stop_duration_list", "60")));
    }



    /**
     * Chooses the login path from what is saved in the settings. The values are kept in encoded
     * form together with the key that decodes them.
     */
    private void authenticate() {
        String encrypted_username = mountainLineSettings.getString("login_username", "");
        String encrypted_password = mountainLineSettings.getString("login_password", "");
        String encryptKey = mountainLineSettings.getString("login_encryptKey", "");
        String companyId = mountainLineSettings.getString("login_companyId", "");

        // If any of username, password or key is blank, stored login is not possible. The company
        // id is not checked here.
        if(encrypted_username.equals("") || encrypted_password.equals("") || encryptKey.equals("")) {
            // The single argument becomes the task's companyId and is sent as the "iz" property of
            // the credential request.
            new GetCredentialAndSessionTask().execute("2286");
        } else {
            // The order of arguments matters: GetSessionTask reads username, password and key from
            // positions 0 to 2 and does not use the fourth value.
            new GetSessionTask().execute(encrypted_username, encrypted_password, encryptKey, companyId);
        }
    }

    /**
     * Shows the update notes and license as HTML in a dialog. OK saves acceptance for this version
     * code and logs in; Cancel closes the activity.
     */
    private void eula(Bundle savedInstanceState) {
        // The title joins the app name, " v" and the versionName string from packageInfo.
        String title = getString(R.string.app_name) + " v" + packageInfo.versionName;
        // The update notes come first, followed directly by the license text, and both are read as
        // HTML.
        String message = getString(R.string.updates) + getString(R.string.eula);

        TextView htmlTextView = new TextView(this);
        // Html.fromHtml turns the markup into styled text. LinkMovementMethod is what makes the
        // anchors in it open when tapped.
        htmlTextView.setText(Html.fromHtml(message));
        htmlTextView.setLinksClickable(true);
        htmlTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Not focusable, so the dialog's buttons keep focus while the links stay tappable.
        htmlTextView.setFocusable(false);
        htmlTextView.setPadding(10, 10, 10, 0);

        AlertDialog.Builder builder = new AlertDialog
                .Builder(this)
                .setTitle(title)
                .setView(htmlTextView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit() writes synchronously, so the acceptance flag is on disk before
                        // the backup request and before authenticate() starts. dataChanged() asks
                        // the backup service to schedule a backup; res/xml/backup_rules.xml leaves
                        // this preference file, which holds the login, out of it.
                        SharedPreferences.Editor editor = mountainLineSettings.edit();
                        editor.putBoolean(eulaKey + "Accepted", true);
                        editor.commit();
                        BackupManager backupManager = new BackupManager(MainActivity.this);
                        backupManager.dataChanged();
                        dialog.dismiss();

                        authenticate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaves without saving the flag, so the same dialog is shown on the next
                        // launch.
                        finish();
                    }
                });
        builder.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The data source and the receiver are made on the first start and kept until onDestroy,
        // so a login that ends while the activity is stopped still reaches startUp().
        if (broadcastReceiver != null) {
            return;
        }

        dataSource = new MountainLineDBDataSource(this);

        // The shared session object is cast to MLSession and given the same data source the
        // receiver and tasks use.
        MLSession session2 = (MLSession) BaseApplication.session2;
        session2.setDataSource(dataSource);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MountainLineApplication.VEHICLES_READY_ACTION);
        intentFilter.addAction(MountainLineApplication.ROUTES_READY_ACTION);
        intentFilter.addAction(MountainLineApplication.ROUTES_CHECK_READY_ACTION);

        // onReceive runs on the main thread, so it can call startUp(), which starts an activity.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sets one of the two flags and tries to start. startUp() does nothing until
                // routesReady has also been set.
                if (intent.getAction().equals(MountainLineApplication.VEHICLES_READY_ACTION)) {
                    vehiclesReady = true;
                    startUp();
                } else if(intent.getAction().equals(MountainLineApplication.ROUTES_CHECK_READY_ACTION)) {
                    // The extra's key is the runtime package name plus ".routesChanged". It
                    // defaults to false when absent, which takes the load-from-database branch.
                    boolean routesChanged = intent.getBooleanExtra(context.getPackageName() + ".routesChanged", false);

                    if(routesChanged) {
                        // If the routes changed, they are initialized again. If not, stops,
                        // schedules and routes are loaded from the local database instead.
                        dataSource.initializeRoutes(context, true);
                    } else {
                        dataSource.getAllStopsFromDb0();
                        dataSource.getAllSchedulesFromDb0();
                        dataSource.getAllRoutesFromDb();
                    }
                } else if (intent.getAction().equals(MountainLineApplication.ROUTES_READY_ACTION)) {
                    // The second flag. Whichever of the two broadcasts arrives last is the one
                    // that actually opens the map.
                    routesReady = true;
                    startUp();
                }
            }
        };
        // Registered here and unregistered in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the registration-link spinner is closed here. The login progress dialog is managed
        // by the login tasks.
        hideSpinner();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the data source is closed, so no late broadcast can
        // reach a closed data source.
        unregisterReceiver(broadcastReceiver);
        dataSource.close();
        super.onDestroy();
    }

    public void showDebug(String debugText) {
        Log.d("MainActivityDebug", debugText);
    }

    /**
     * Starts the map screen once both data sets are ready. finish() takes this screen off the back
     * stack, so pressing back from the map does not come back to it.
     */
    public void startUp() {
        if(vehiclesReady && routesReady) {
            Class whatToStart = AllUnitsMapActivity.class;
            Intent startUpIntent = new Intent(this, whatToStart);
            startActivity(startUpIntent);
            finish();
        }
    }

    /**
     * Same check as startUp(), but it passes an int under "HAS_FILE" and does not finish this
     * activity.
     */
    public void startUp(int intentVal) {
        if(vehiclesReady && routesReady) {
            Class whatToStart = AllUnitsMapActivity.class;
            Intent startUpIntent = new Intent(this, whatToStart);
            startUpIntent.putExtra("HAS_FILE", intentVal);
            startActivity(startUpIntent);
        }
    }

    /**
     * Its View parameter matches a click handler. It starts a task that asks the service for a
     * registration URL and opens it in a browser.
     */
    public void launchRegisterLink(View view) {
        new GetRegistrationLink().execute();
    }



    /**
     * A dialog is only created when none is showing, so repeated taps do not stack spinners. The
     * text is passed as the dialog's title, with an empty message.
     */
    private void showSpinner(String message) {
        if(waitSpinner == null || !waitSpinner.isShowing()) {
            waitSpinner = ProgressDialog.show(this, message, "", true);
        }
    }

    /**
     * Safe to call when no spinner was ever shown, because the null check comes first.
     */
    private void hideSpinner() {
        if(waitSpinner != null && waitSpinner.isShowing()) {
            waitSpinner.dismiss();
        }
    }

    /**
     * Shared by showSpinner, hideSpinner and onPause. It remains null until the first registration
     * request.
     */
    private ProgressDialog waitSpinner;
    /**
     * Fetches the registration link through a SOAP call in the background. It returns the link
     * string, or null on any failure.
     */
    private class GetRegistrationLink extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            showSpinner("Launching browser.");
        }

        @Override
        protected String doInBackground(String... params) {
            // The SOAP action is the namespace-qualified method name that HttpTransportSE sends
            // with the call.
            String METHOD_NAME = "BA_regLink";
            String SOAP_ACTION = "atti.cc/BA_regLink";

            // Stays null when the SOAP call fails, so nothing is opened.
            String rtn = null;

            try{
                SoapObject request;
                SoapSerializationEnvelope envelope;
                HttpTransportSE aTransport;

                //This is the request that we will send
                request = new SoapObject(getString(R.string.namespace), METHOD_NAME);
                // The request carries one fixed property, "i", with the value "1".
                request.addProperty("i", "1");

                //This is the envelope that we today will rely on
                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // The dotNet flag makes ksoap2 write the envelope in the form .NET web services
                // expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                //Here we are specifying which URL that is hosted the dataservice
                aTransport = new HttpTransportSE(getString(R.string.url));


                //Here we call our dataservice and received the answer from it
                aTransport.call(SOAP_ACTION, envelope);

                //Here we set the response of the webservice to this object (Instead of Property)
                SoapObject resultString = (SoapObject) envelope.bodyIn;
                // The link is read from the BA_regLinkResult property of the response body.
                rtn = resultString.getPropertySafelyAsString("BA_regLinkResult");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return rtn;
        }

        @Override
        protected void onPostExecute(String result) {
            hideSpinner();
            // When result is null the spinner simply closes. Otherwise the string is parsed as a
            // URI and handed to whichever app handles ACTION_VIEW.
            if(result != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
                startActivity(browserIntent);
            }
        }
    }

    /**
     * Logs in with the stored credentials. The reply's "d" field is split on pipes and returned as
     * an array, in which index 0 is a session number and indexes 3 and 4 hold a code and a
     * message.
     */
    private class GetSessionTaskOld extends AsyncTask<String, Void, String[]> {
        /**
         * Written on the worker thread only when the HTTP status is not 200. onPostExecute shows
         * it instead of the generic text; AsyncTask makes that write visible on the main thread.
         */
        private String httpResponseMessage = null;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.logging_in_message));
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(String... params) {
            String[] output = null;

            HttpURLConnection urlConnection = null;
            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;
            // Every JSON login in this file posts to the url2 resource followed by "/xCord1".
            String spec = getString(R.string.url2) + "/xCord1";

            // At least three values are needed: encoded username, encoded password and key. Fewer
            // returns null, which the UI reports as "Can't log in at this time".
            if(params == null || params.length < 3) {
                return null;
            }

            String encryptedUsername = params[0];
            String encryptedPassword = params[1];
            String encryptKey = params[2];
            // The stored values are decoded here with their key. The returned map holds the plain
            // username and password under "username" and "password".
            Map<String, Object> decryptedValues = ZENVAVELEncrypt.decodeUsernameAndPasswordWithKey(encryptedUsername, encryptedPassword, encryptKey);
            String decryptedUsername = (String) decryptedValues.get("username");
            String decryptedPassword = (String) decryptedValues.get("password");

            String appId = getString(R.string.app_id);
            String appVersion = ((MountainLineApplication) getApplication()).getAppVersion();
            AuthParam2 authParam = new AuthParam2(decryptedUsername, decryptedPassword, appId, appVersion);

            try {
                URL url = new URL(spec);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                // Both connecting and reading are limited to 5000 ms. A timeout raises an
                // IOException, which is logged and leaves output null.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);

                urlConnection.setRequestProperty("Content-Type", "application/json");
                // Asks the server to close the connection after this single request.
                urlConnection.setRequestProperty("connection", "close");

                urlConnection.connect();

                JSONObject json = new JSONObject();
                // The body is a JSON object with three keys: "s" for the profile, "a" for the app
                // id and "v" for the app version.
                json.put("s", authParam.getProfile());
                json.put("a", authParam.getAppId());
                json.put("v", authParam.getAppVersion());
                bos = new BufferedOutputStream(urlConnection.getOutputStream());
                // Encoded with the platform default charset, which on Android is UTF-8. flush()
                // pushes the buffered bytes out before the response is read.
                bos.write(json.toString().getBytes());

			    bos.flush();

	    		// Asking for the response code sends the request and waits for the reply. Any
	    		// status other than 200 keeps the server's reason phrase for the error dialog.
	    		if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			        bis = new BufferedInputStream(urlConnection.getInputStream());

                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
	    			byte[] buffer = new byte[256];
			        int b;
			        // The whole body is read in 256-byte chunks into memory, and read returns -1
			        // at the end of the stream.
			        while((b = bis.read(buffer)) != -1) {
			            sb.write(buffer, 0, b);
			        }

                    // An empty body leaves output null, which leads to the generic failure dialog.
                    if(!TextUtils.isEmpty(sb.toString())) {
                        JSONObject json2 = new JSONObject(sb.toString());
                        // For example, "d" = "12345|a|b|0|ok" splits into five parts: index 0 is
                        // "12345", index 3 is "0" and index 4 is "ok". String.split drops trailing
                        // empty parts.
                        String[] data = json2.optString("d").split("\\|");
                        output = data;
                    }
                } else {
                    httpResponseMessage = urlConnection.getResponseMessage();
                }
		   } catch (IllegalStateException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (NullPointerException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (MalformedURLException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (JSONException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (IOException e) {
		       Log.e(TAG, e.getMessage());
		   } finally {
		       if (urlConnection != null) {
		           urlConnection.disconnect();
               }
	           if (bos != null) {
	               try {
	                   bos.close();
	               } catch (IOException e) {
	                  Log.e(TAG, e.getMessage());
	               }
	           }
		       if(bis != null) {
		           try {
		               bis.close();
		           } catch (IOException e) {
	                   Log.e(TAG, e.getMessage());
		           }
		       }
		   }


            return output;
        }

        /**
         * A SOAP form of the same login. It sends username, password, key and company id as x, y,
         * z and t, and returns the first pipe-separated field of BA_uCrd3Result as the session id.
         */
        protected String doInBackgroundOld(String... params) {
            String METHOD_NAME = "BA_uCrd3";
            String SOAP_ACTION = "atti.cc/BA_uCrd3";

            String sessionId = null;

            String username = params[0];
            String password = params[1];
            String encryptKey = params[2];
            String companyId = params[3];

            try{
                SoapObject request;
                SoapSerializationEnvelope envelope;
                HttpTransportSE aTransport;

                //This is the request that we will send
                request = new SoapObject(getString(R.string.namespace), METHOD_NAME);
                request.addProperty("x", username);
                request.addProperty("y", password);
                request.addProperty("z", encryptKey);
                request.addProperty("t", companyId);

                //This is the envelope that we today will rely on
                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                //Here we are specifying which URL that is hosted the dataservice
                aTransport = new HttpTransportSE(getString(R.string.url));

                //Here we call our dataservice and received the answer from it
                aTransport.call(SOAP_ACTION, envelope);

                //Here we set the response of the webservice to this object (Instead of Property)
                SoapObject resultString = (SoapObject) envelope.bodyIn;

                String result = resultString.getPropertyAsString("BA_uCrd3Result");
                // The result string is split with the shared pattern from StringUtils, and only
                // element 0 is kept.
                String[] data = StringUtils.pipePattern.split(result);

                sessionId = data[0];

            } catch (XmlPullParserException e) {
                Log.i(TAG, e.getMessage());
            } catch (IOException e) {
                Log.i(TAG, e.getMessage());
            }

            return sessionId;
        }

        @Override
        protected void onPostExecute(String[] result) {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if(result != null) {
                // A session number above 9999 counts as success. Any other number leads to the
                // error branch, which reads the code and message fields.
                Long sessionId = Long.parseLong(result[0]);
                if(sessionId > 9999) {
                    MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

                    SharedPreferences.Editor preferenceEditor = mountainLineSettings.edit();
                    // Commits an editor that has had no changes made to it.
                    preferenceEditor.commit();

                    // Both checks are requested. The map only opens after both ready broadcasts
                    // have reached the receiver and startUp() sees both flags.
                    dataSource.checkRoutesForUpdates();
                    dataSource.checkVehiclesForUpdates();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    // Index 3 is parsed as an integer code, and the message at index 4 is shown
                    // only when that code is non-zero. A zero code gives a dialog with just the OK
                    // button.
                    int code = Integer.parseInt(result[3]);
                    if(code != 0) {
                        builder.setMessage(result[4]);
                    }

                    // Acknowledging the error closes the activity, so a failed login never reaches
                    // the map screen.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.show();
                }
            } else {
                // A null result means there was no usable reply: a network failure, a status other
                // than 200, or an empty body.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("There is a problem");
                if(httpResponseMessage != null) {
                    builder.setMessage(httpResponseMessage);
                } else {
                    builder.setMessage("Can't log in at this time");
                }
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.show();
            }
        }

        /**
         * Handles a single session-id string. Values up to 9999 are read as failure codes 1 to 7
         * and mapped to AuthenticationCode descriptions. Any other value leaves the dialog with
         * only its title.
         */
        protected void onPostExecuteOld(String sessionId) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss ();
            }

            if(sessionId != null) {
                Long sessionIdLong = Long.valueOf(sessionId);

                if(sessionIdLong > 9999) {
                    MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

                    SharedPreferences.Editor preferenceEditor = mountainLineSettings.edit();
                    preferenceEditor.commit();

                    dataSource.checkRoutesForUpdates();
                    dataSource.checkVehiclesForUpdates();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("There is a problem");
                    // The string is boxed into an Integer and unboxed for the switch. Values
                    // outside 1 to 7 match no case, so no message is set.
                    switch(Integer.valueOf(sessionId)) {
                        case 1:
                            builder.setMessage(AuthenticationCode.FAILED_CURRENT_LOCKOUT.getDescription());
                            break;
                        case 2:
                            builder.setMessage(AuthenticationCode.FAILED_CONNECTION_LIMIT_REACHED.getDescription());
                            break;
                        case 3:
                            builder.setMessage(AuthenticationCode.FAILED_UNABLE_TO_LOGIN.getDescription());
                            break;
                        case 4:
                            builder.setMessage(AuthenticationCode.FAILED_UNABLE_TO_LOGIN_ERROR.getDescription());
                            break;
                        case 5:
                            builder.setMessage(AuthenticationCode.FAILED_RETRY_LIMIT_REACHED.getDescription());
                            break;
                        case 6:
                            builder.setMessage(AuthenticationCode.FAILED_ACCESS_DENIED.getDescription());
                            break;
                        case 7:
                            builder.setMessage(AuthenticationCode.FAILED_APP_EXPIRED.getDescription());
                            break;
                    }
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.create().show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("There is a problem");
                builder.setMessage("Can't log in at this time");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Logs in with the stored credentials and parses the whole reply into an AuthResult. Success
     * is decided by its auth code, not by a session number.
     */
    private class GetSessionTask extends AsyncTask<String, Void, AuthResult> {
        private String httpResponseMessage = null;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.logging_in_message));
            progressDialog.show();
        }

        @Override
        protected AuthResult doInBackground(String... params) {
            AuthResult output = null;

            HttpURLConnection urlConnection = null;
            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;
            String spec = getString(R.string.url2) + "/xCord1";

            if(params == null || params.length < 3) {
                return null;
            }

            String encryptedUsername = params[0];
            String encryptedPassword = params[1];
            String encryptKey = params[2];
            Map<String, Object> decryptedValues = ZENVAVELEncrypt.decodeUsernameAndPasswordWithKey(encryptedUsername, encryptedPassword, encryptKey);
            String decryptedUsername = (String) decryptedValues.get("username");
            String decryptedPassword = (String) decryptedValues.get("password");

            String appId = getString(R.string.app_id);
            String appVersion = ((MountainLineApplication) getApplication()).getAppVersion();
            AuthParam authParam = new AuthParam(decryptedUsername, decryptedPassword, appId, appVersion);

            // The plain-text AuthParam is put on the shared session before the request is made, so
            // it stays set even if the login fails.
            BaseApplication.session2.setAuthParam(authParam);

            try {
                URL url = new URL(spec);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);

                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("connection", "close");

                urlConnection.connect();

                JSONObject json = new JSONObject();
                json.put("s", authParam.getProfile());
                json.put("a", authParam.getAppId());
                json.put("v", authParam.getAppVersion());
                bos = new BufferedOutputStream(urlConnection.getOutputStream());
                bos.write(json.toString().getBytes());

			    bos.flush();

	    		if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			        bis = new BufferedInputStream(urlConnection.getInputStream());

                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
	    			byte[] buffer = new byte[256];
			        int b;
			        while((b = bis.read(buffer)) != -1) {
			            sb.write(buffer, 0, b);
			        }

                    if(!TextUtils.isEmpty(sb.toString())) {
                        // AuthResult is built from the raw body text. An empty body leaves output
                        // null, which gives the generic failure dialog.
                        output = new AuthResult(sb.toString());
                    }
                } else {
                    httpResponseMessage = urlConnection.getResponseMessage();
                }
		   } catch (IllegalStateException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (NullPointerException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (MalformedURLException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (JSONException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (IOException e) {
		       Log.e(TAG, e.getMessage());
		   } finally {
		       if (urlConnection != null) {
		           urlConnection.disconnect();
               }
	           if (bos != null) {
	               try {
	                   bos.close();
	               } catch (IOException e) {
	                  Log.e(TAG, e.getMessage());
	               }
	           }
		       if(bis != null) {
		           try {
		               bis.close();
		           } catch (IOException e) {
	                   Log.e(TAG, e.getMessage());
		           }
		       }
		   }

            return output;
        }

        @Override
        protected void onPostExecute(AuthResult result) {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if(result != null) {
                // An auth code of 0 is the only success value. The result is then stored on the
                // session, the call time is recorded, and the route and vehicle checks start.
                if(result.getAuthCode() == 0) {
                    BaseApplication.session2.setAuthResult(result);
                    MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

                    dataSource.checkRoutesForUpdates();
                    dataSource.checkVehiclesForUpdates();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    // The server's error text becomes the dialog message. Closing the dialog ends
                    // the activity.
                    builder.setMessage(result.getErrorMessage());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("There is a problem");
                if(httpResponseMessage != null) {
                    builder.setMessage(httpResponseMessage);
                } else {
                    builder.setMessage("Can't log in at this time");
                }
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.show();
            }
        }
    }




    /**
     * Fetches credentials for a company over SOAP, then logs in with them using the JSON endpoint.
     * The values it fetches are the ones saved for later stored logins.
     */
    private class GetCredentialAndSessionTaskOld extends AsyncTask<String, Integer, String[]> {
        /**
         * These are filled on the worker thread in doInBackground and read in onPostExecute.
         * AsyncTask makes those writes visible on the main thread.
         */
        private String username = null;
        private String password = null;
        private String encryptKey = null;
        private String companyId = null;
        private String httpResponseMessage = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute ();

            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.show ();
        }

        @Override
        protected String[] doInBackground(String... params) {
            String[] output = null;

            try {
                // Only exactly one argument, the company id, is handled. Any other count returns
                // null.
                if(params.length == 1) {
                    // Progress value 1 is published twice; both calls show the same "retrieving"
                    // text.
                    publishProgress(1);
                    companyId = params[0];
                    publishProgress(1);
                    output = getCredential(companyId);

                    // A credential reply needs at least three fields: username, password and key.
                    // Anything shorter counts as failure.
                    if(output.length < 3) {
                        output = null;
                    } else {
                        publishProgress(3);
                        username = output[0];
                        password = output[1];
                        // The key is changed before it is used to decode, and it is saved in this
                        // changed form, so later stored logins decode with the same key.
                        encryptKey = modifyEncryptKey(output[2]);
                        publishProgress(4);
                        Map<String, Object> decryptedValues = ZENVAVELEncrypt.decodeUsernameAndPasswordWithKey(username, password, encryptKey);
                        String decryptedUsername = (String) decryptedValues.get("username");
                        String decryptedPassword = (String) decryptedValues.get("password");
                        String appId = getString(R.string.app_id);
                        String appVersion = ((MountainLineApplication) getApplication()).getAppVersion();
                        AuthParam2 authParam = new AuthParam2(decryptedUsername, decryptedPassword, appId, appVersion);

                        // The array this returns replaces the credential array, so onPostExecute
                        // only sees the login reply.
                        output = getSession2(authParam);
                    }
                }
            } catch (XmlPullParserException e) {
                Log.i(TAG, e.getMessage());
            } catch (IOException e) {
                Log.i(TAG, e.getMessage());
            }

            return output;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Each progress value maps to one string: 1 means retrieving, 2 means logged in, 3
            // means retrieved and 4 means logging in. Other values leave the message unchanged.
            if(values[0] == 1) {
                progressDialog.setMessage(getString(R.string.credential_retrieving_message));
            } else if(values[0] == 2) {
                progressDialog.setMessage(getString(R.string.logged_in_message));
            } else if(values[0] == 3) {
                progressDialog.setMessage(getString(R.string.credential_retrieved_message));
            } else if(values[0] == 4) {
                progressDialog.setMessage(getString(R.string.logging_in_message));
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if(result != null) {
                // The same rule applies here: a number above 9999 counts as success.
                Long sessionId = Long.valueOf(result[0]);

                if(sessionId > 9999) {
                    MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

                    SharedPreferences.Editor preferenceEditor = mountainLineSettings.edit();
                    // The encoded username and password are saved as received from the service,
                    // together with the changed key and the company id. authenticate() reads
                    // exactly these four keys on the next launch.
                    preferenceEditor.putString("login_username", username);
                    preferenceEditor.putString("login_password", password);
                    preferenceEditor.putString("login_encryptKey", encryptKey);
                    preferenceEditor.putString("login_companyId", companyId);
                    // Committed before dataChanged(). Backups leave this file out (backup_rules.xml).
                    preferenceEditor.commit();
                    BackupManager backupManager = new BackupManager(MainActivity.this);
                    backupManager.dataChanged();

                    // A different username, or no previous username in this instance, clears the
                    // cached vehicles, routes, schedules and stops, and the in-memory vehicle list
                    // as well.
                    if(lastUsername == null || lastUsername.compareTo(username) != 0) {
                        Log.d("New User!", "Clearing old databases");
                        dataSource.deleteAllVehicles();
                        dataSource.deleteAllRoutes();

                        dataSource.deleteAllSchedules();
                        dataSource.deleteAllStops();

                        BaseApplication.vehicleList.clear();
                    }
                    lastUsername = username;

                    // Routes are rebuilt from scratch (the true argument), and vehicles are then
                    // checked for updates.
                    dataSource.initializeRoutes(MainActivity.this, true);
                    dataSource.checkVehiclesForUpdates();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    // The same code and message layout as the stored-login reply: the message is
                    // shown only for a non-zero code.
                    int code = Integer.parseInt(result[3]);
                    if(code != 0) {
                        builder.setMessage(result[4]);
                    }
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("There is a problem");
                if(httpResponseMessage != null) {
                    builder.setMessage(httpResponseMessage);
                } else {
                    builder.setMessage("Can't log in at this time");
                }
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.show();
            }
        }

        /**
         * Does the same as onPostExecute, except that failure numbers 1 to 7 are mapped to
         * AuthenticationCode descriptions instead of a server message.
         */
        protected void onPostExecute2(String[] result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss ();
            }

            if(result != null) {
                Long sessionId = Long.valueOf(result[0]);

                if(sessionId > 9999) {
                    MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

                    SharedPreferences.Editor preferenceEditor = mountainLineSettings.edit();
                    preferenceEditor.putString("login_username", username);
                    preferenceEditor.putString("login_password", password);
                    preferenceEditor.putString("login_encryptKey", encryptKey);
                    preferenceEditor.putString("login_companyId", companyId);
                    preferenceEditor.commit();
                    BackupManager backupManager = new BackupManager(MainActivity.this);
                    backupManager.dataChanged();

                    if(lastUsername == null || lastUsername.compareTo(username) != 0) {
                        Log.d("New User!", "Clearing old databases");
                        dataSource.deleteAllVehicles();
                        dataSource.deleteAllRoutes();

                        dataSource.deleteAllSchedules();
                        dataSource.deleteAllStops();

                        BaseApplication.vehicleList.clear();
                    }
                    lastUsername = username;

                    dataSource.initializeRoutes(MainActivity.this, true);
                    dataSource.checkVehiclesForUpdates();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("There is a problem");
                    // The switch uses the session number's int value. Values outside 1 to 7 leave
                    // only the title.
                    switch(sessionId.intValue()) {
                        case 1:
                            builder.setMessage(AuthenticationCode.FAILED_CURRENT_LOCKOUT.getDescription());
                            break;
                        case 2:
                            builder.setMessage(AuthenticationCode.FAILED_CONNECTION_LIMIT_REACHED.getDescription());
                            break;
                        case 3:
                            builder.setMessage(AuthenticationCode.FAILED_UNABLE_TO_LOGIN.getDescription());
                            break;
                        case 4:
                            builder.setMessage(AuthenticationCode.FAILED_UNABLE_TO_LOGIN_ERROR.getDescription());
                            break;
                        case 5:
                            builder.setMessage(AuthenticationCode.FAILED_RETRY_LIMIT_REACHED.getDescription());
                            break;
                        case 6:
                            builder.setMessage(AuthenticationCode.FAILED_ACCESS_DENIED.getDescription());
                            break;
                        case 7:
                            builder.setMessage(AuthenticationCode.FAILED_APP_EXPIRED.getDescription());
                            break;
                    }
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.create().show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("There is a problem");
                builder.setMessage("Can't log in at this time");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.create().show();
            }
        }

        /**
         * Calls BA_gI with the company id as "iz" and returns BA_gIResult split into fields. SOAP
         * and transport errors are passed on to doInBackground, which logs them.
         */
        private String[] getCredential(String companyId) throws XmlPullParserException, IOException {
            String[] output = null;

            String METHOD_NAME = "BA_gI";
            String SOAP_ACTION = "atti.cc/BA_gI";

            SoapObject request;
            SoapSerializationEnvelope envelope;
            HttpTransportSE aTransport;

            //This is the request that we will send
            request = new SoapObject(getString(R.string.namespace), METHOD_NAME);
            request.addProperty("iz", companyId);

            //This is the envelope that we today will rely on
            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            //Here we are specifying which URL that is hosting the dataservice
            aTransport = new HttpTransportSE(getString(R.string.url));

            //Here we call our dataservice and received the answer from it
            aTransport.call(SOAP_ACTION, envelope);

            //Here we set the response of the webservice to this object (Instead of Property)
            SoapObject resultString = (SoapObject) envelope.bodyIn;

            String result = resultString.getPropertyAsString("BA_gIResult");
            String[] data = StringUtils.pipePattern.split(result);

            output = data;

            return output;
        }


        /**
         * Posts the decoded credentials as JSON and returns the reply's "d" field split on pipes.
         * It returns null if the parameter is missing or invalid, if the status is not 200, if the
         * body is empty, or on any caught error.
         */
        private String[] getSession2(AuthParam2 authParam) throws XmlPullParserException, IOException {
            String[] output = null;

            HttpURLConnection urlConnection = null;
            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;
            String spec = getString(R.string.url2) + "/xCord1";

            // A null param, or one whose validate() returns false, ends the call before any
            // connection is opened.
            if(authParam == null) {
                return null;
            } else if(!authParam.validate()) {
                Log.e(TAG, "credential missing info");
                return null;
            }

            try {
                URL url = new URL(spec);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);

                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("connection", "close");

                urlConnection.connect();

                JSONObject json = new JSONObject();
                json.put("s", authParam.getProfile());
                json.put("a", authParam.getAppId());
                json.put("v", authParam.getAppVersion());
                bos = new BufferedOutputStream(urlConnection.getOutputStream());
                bos.write(json.toString().getBytes());

			    bos.flush();

	    		if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			        bis = new BufferedInputStream(urlConnection.getInputStream());

                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
	    			byte[] buffer = new byte[256];
			        int b;
			        while((b = bis.read(buffer)) != -1) {
			            sb.write(buffer, 0, b);
			        }

                    if(!TextUtils.isEmpty(sb.toString())) {
                        JSONObject json2 = new JSONObject(sb.toString());
                        String[] data = json2.optString("d").split("\\|");
                        output = data;
                    }
                } else {
                    // Recorded on the task so that onPostExecute can show the server's reason
                    // phrase.
                    httpResponseMessage = urlConnection.getResponseMessage();
                }
		   } catch (IllegalStateException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (NullPointerException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (MalformedURLException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (JSONException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (IOException e) {
		       Log.e(TAG, e.getMessage());
		   } finally {
		       if (urlConnection != null) {
		           urlConnection.disconnect();
               }
	           if (bos != null) {
	               try {
	                   bos.close();
	               } catch (IOException e) {
	                  Log.e(TAG, e.getMessage());
	               }
	           }
		       if(bis != null) {
		           try {
		               bis.close();
		           } catch (IOException e) {
	                   Log.e(TAG, e.getMessage());
		           }
		       }
		   }

            return output;
        }

        /**
         * A SOAP login that sends x, y, z and t to BA_uCrd3 and returns the whole split result
         * rather than just element 0.
         */
        private String[] getSession(String username, String password, String encryptKey, String companyId) throws XmlPullParserException, IOException {
            String METHOD_NAME = "BA_uCrd3";
            String SOAP_ACTION = "atti.cc/BA_uCrd3";

            SoapObject request;
            SoapSerializationEnvelope envelope;
            HttpTransportSE aTransport;

            //This is the request that we will send
            request = new SoapObject(getString(R.string.namespace), METHOD_NAME);
            request.addProperty("x", username);
            request.addProperty("y", password);
            request.addProperty("z", encryptKey);
            request.addProperty("t", companyId);

            //This is the envelope that we today will rely on
            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            //Here we are specifying which URL that is hosted the dataservice
            aTransport = new HttpTransportSE(getString(R.string.url));

            //Here we call our dataservice and received the answer from it
            aTransport.call(SOAP_ACTION, envelope);

            //Here we set the response of the webservice to this object (Instead of Property)
            SoapObject resultString = (SoapObject) envelope.bodyIn;

            String result = resultString.getPropertyAsString("BA_uCrd3Result");
            String[] data = StringUtils.pipePattern.split(result);

            String[] output = data;

            return output;
        }


        // Replaces the last three characters of the key with "013"
        private String modifyEncryptKey(String encryptKey) {
            // For example, "abcdef" becomes "abc013" and "abc" becomes "013". A key of one or two
            // characters is returned unchanged, and null stays null.
            String modifiedEncryptKey = null;

            if(encryptKey != null) {
                if(encryptKey.length() >= 3) {
                    modifiedEncryptKey = encryptKey.substring(0, encryptKey.length()-3);
                    modifiedEncryptKey += "013";
                } else {
                    modifiedEncryptKey = encryptKey;
                }
            }

            return modifiedEncryptKey;
        }



    }





    /**
     * Fetches a company's credentials over SOAP, decodes them, and logs in through the JSON
     * endpoint with the result parsed into an AuthResult. On success it saves the credentials so
     * that authenticate() can use them on later launches.
     */
    private class GetCredentialAndSessionTask extends AsyncTask<String, Integer, AuthResult> {
        private String username = null;
        private String password = null;
        private String encryptKey = null;
        private String companyId = null;
        private String httpResponseMessage = null;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.logging_in_message));
            progressDialog.show();
        }

        @Override
        protected AuthResult doInBackground(String... params) {
            AuthResult output = null;

            // With no arguments, or an empty company id, the task returns null at once and the
            // generic failure dialog appears.
            if(params == null || params.length == 0) {
                return output;
            }

            companyId = params[0];
            if(TextUtils.isEmpty(companyId)) {
                return output;
            }

            try {
                // Only the values 1, 3 and 4 are published by this task.
                publishProgress(1);
                // Any SOAP or I/O failure jumps to the catches below, which leave output null.
                String[] credential = getCredential(companyId);

                // A reply with fewer than three fields cannot give username, password and key, so
                // it counts as failure.
                if(credential.length < 3) {
                    output = null;
                } else {
                    publishProgress(3);
                    username = credential[0];
                    password = credential[1];
                    encryptKey = modifyEncryptKey(credential[2]);
                    publishProgress(4);
                    // The fetched values are decoded with the changed key. The undecoded values
                    // stay in the fields to be saved later.
                    Map<String, Object> decryptedValues = ZENVAVELEncrypt.decodeUsernameAndPasswordWithKey(username, password, encryptKey);

                    String decryptedUsername = (String) decryptedValues.get("username");
                    String decryptedPassword = (String) decryptedValues.get("password");
                    String appId = getString(R.string.app_id);
                    String appVersion = ((MountainLineApplication) getApplication()).getAppVersion();
                    AuthParam authParam = new AuthParam(decryptedUsername, decryptedPassword, appId, appVersion);
                    // The plain credentials are put on the shared session before the request, just
                    // as in GetSessionTask.
                    BaseApplication.session2.setAuthParam(authParam);

                    // Returns null for an invalid parameter or a failed request. A non-200 status
                    // also sets httpResponseMessage for the dialog.
                    output = getSession(authParam);
                }
            } catch (XmlPullParserException e) {
                Log.i(TAG, e.getMessage());
            } catch (IOException e) {
                Log.i(TAG, e.getMessage());
            }

            return output;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if(values[0] == 1) {
                progressDialog.setMessage(getString(R.string.credential_retrieving_message));
            } else if(values[0] == 2) {
                progressDialog.setMessage(getString(R.string.logged_in_message));
            } else if(values[0] == 3) {
                progressDialog.setMessage(getString(R.string.credential_retrieved_message));
            } else if(values[0] == 4) {
                progressDialog.setMessage(getString(R.string.logging_in_message));
            }
        }

        @Override
        protected void onPostExecute(AuthResult result) {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if(result != null) {
                // An auth code of 0 is success. The AuthResult is kept on the session and the call
                // time is recorded before anything is saved.
                if(result.getAuthCode() == 0) {
                    BaseApplication.session2.setAuthResult(result);
                    MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

                    SharedPreferences.Editor preferenceEditor = mountainLineSettings.edit();
                    // The encoded values are stored under the same four keys that authenticate()
                    // reads, which is what lets the next launch skip the credential fetch.
                    preferenceEditor.putString("login_username", username);
                    preferenceEditor.putString("login_password", password);
                    preferenceEditor.putString("login_encryptKey", encryptKey);
                    preferenceEditor.putString("login_companyId", companyId);
                    // Committed before dataChanged(). Backups leave this file out (backup_rules.xml).
                    preferenceEditor.commit();
                    BackupManager backupManager = new BackupManager(MainActivity.this);
                    backupManager.dataChanged();

                    // Because lastUsername starts null in each instance, the first successful
                    // login here always clears the cached data.
                    if(lastUsername == null || lastUsername.compareTo(username) != 0) {
                        Log.d("New User!", "Clearing old databases");
                        // All four tables are cleared in one call, so data cached for another user
                        // cannot be shown.
                        dataSource.deleteTable("vehicles", "routes", "schedules", "stops");

                        BaseApplication.vehicleList.clear();
                    }
                    lastUsername = username;

                    // Rebuilds routes and checks vehicles. The map opens only after the receiver
                    // has seen both ready broadcasts.
                    dataSource.initializeRoutes(MainActivity.this, true);
                    dataSource.checkVehiclesForUpdates();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    // The server's error text is shown, and closing the dialog ends the activity.
                    builder.setMessage(result.getErrorMessage());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("There is a problem");
                if(httpResponseMessage != null) {
                    builder.setMessage(httpResponseMessage);
                } else {
                    builder.setMessage("Can't log in at this time");
                }
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.show();
            }
        }

        /**
         * Sends the company id as "iz" to BA_gI and returns BA_gIResult split into fields. Callers
         * need at least three: username, password and key.
         */
        private String[] getCredential(String companyId) throws XmlPullParserException, IOException {
            String METHOD_NAME = "BA_gI";
            String SOAP_ACTION = "atti.cc/BA_gI";

            SoapObject request;
            SoapSerializationEnvelope envelope;
            HttpTransportSE aTransport;

            //This is the request that we will send
            request = new SoapObject(getString(R.string.namespace), METHOD_NAME);
            request.addProperty("iz", companyId);

            //This is the envelope that we today will rely on
            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            //Here we are specifying which URL that is hosting the dataservice
            aTransport = new HttpTransportSE(getString(R.string.url));

            //Here we call our dataservice and received the answer from it
            aTransport.call(SOAP_ACTION, envelope);

            //Here we set the response of the webservice to this object (Instead of Property)
            SoapObject resultString = (SoapObject) envelope.bodyIn;

            String result = resultString.getPropertyAsString("BA_gIResult");
            String[] data = StringUtils.pipePattern.split(result);

            return data;
        }


        /**
         * Posts the credentials as JSON to the url2 endpoint and turns a non-empty 200 reply into
         * an AuthResult. Failures are logged and return null.
         */
        private AuthResult getSession(AuthParam authParam) throws XmlPullParserException, IOException {
            AuthResult output = null;

            HttpURLConnection urlConnection = null;
            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;
            String spec = getString(R.string.url2) + "/xCord1";

            // The parameter is checked before any connection is opened, so an incomplete one costs
            // no network call.
            if(authParam == null) {
                return null;
            } else if(!authParam.validate()) {
                Log.e(TAG, "credential missing info");
                return null;
            }

            try {
                URL url = new URL(spec);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);

                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("connection", "close");

                urlConnection.connect();

                JSONObject json = new JSONObject();
                json.put("s", authParam.getProfile());
                json.put("a", authParam.getAppId());
                json.put("v", authParam.getAppVersion());
                bos = new BufferedOutputStream(urlConnection.getOutputStream());
                bos.write(json.toString().getBytes());

			    bos.flush();

	    		if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			        bis = new BufferedInputStream(urlConnection.getInputStream());

                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
	    			byte[] buffer = new byte[256];
			        int b;
			        while((b = bis.read(buffer)) != -1) {
			            sb.write(buffer, 0, b);
			        }

                    // An empty body leaves output null, and the caller then shows the generic
                    // failure text.
                    if(!TextUtils.isEmpty(sb.toString())) {
                        output = new AuthResult(sb.toString());
                    }
                } else {
                    // Only set when the status is not 200, and shown in place of the generic text.
                    httpResponseMessage = urlConnection.getResponseMessage();
                }
		   } catch (IllegalStateException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (NullPointerException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (MalformedURLException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (JSONException e) {
		       Log.e(TAG, e.getMessage());
		   } catch (IOException e) {
		       Log.e(TAG, e.getMessage());
		   } finally {
		       if (urlConnection != null) {
		           urlConnection.disconnect();
               }
	           if (bos != null) {
	               try {
	                   bos.close();
	               } catch (IOException e) {
	                  Log.e(TAG, e.getMessage());
	               }
	           }
		       if(bis != null) {
		           try {
		               bis.close();
		           } catch (IOException e) {
	                   Log.e(TAG, e.getMessage());
		           }
		       }
		   }

            return output;
        }

        // Replaces the last three characters of the key with "013"
        private String modifyEncryptKey(String encryptKey) {
            // For example, "key123" becomes "key013", "ab" stays "ab", and a null key stays null.
            String modifiedEncryptKey = null;

            if(encryptKey != null) {
                if(encryptKey.length() >= 3) {
                    modifiedEncryptKey = encryptKey.substring(0, encryptKey.length()-3);
                    modifiedEncryptKey += "013";
                } else {
                    modifiedEncryptKey = encryptKey;
                }
            }

            return modifiedEncryptKey;
        }
    }
}
