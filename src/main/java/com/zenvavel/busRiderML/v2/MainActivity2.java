/*
 * Gates app startup: on the first run of each app version it shows a license dialog and records
 * acceptance, then logs in and waits for vehicle and route data before opening
 * AllUnitsMapActivity. Login takes one of two paths. With an encrypted username, password and key
 * already in preferences, GetSessionTask decrypts them and posts JSON to a session endpoint.
 * Otherwise GetCredentialAndSessionTask first fetches credentials over SOAP, rewrites the key and
 * gets a session the same way, then saves the credentials. A session id above 9999 is stored on
 * MountainLineApplication and starts data-source refreshes, and the broadcast receiver sets two
 * ready flags that startUp checks before launching the map.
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
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Activity that owns the startup sequence: license dialog, login tasks, broadcast receiver and
 * hand-off to the map screen, sharing preferences, dialogs and ready flags across its inner tasks.
 */
public class MainActivity2 extends Activity {

    private static final String TAG = "MainActivity";

    public static final String UNITINDEX = "com.zenvavel.shadowTrackerMobile.unitindex";
    /**
     * Extra key under which startUp() passes MountainLineApplication.sessionId to the map
     * activity.
     */
    public static final String SESSIONIDKEY = "com.zenvavel.shadowTrackerMobile.sessionid";

    // Broadcast Actions
    public static final String VEHICLES_READY_ACTION = "com.zenvavel.shadowTrackerMobile.VEHICLES_READY";
    /**
     * Of these actions, the receiver in onCreate0 registers only the vehicles-ready, routes-ready
     * and routes-check-ready ones; the stops, schedules and groups actions are declared here but
     * not registered by this activity.
     */
    public static final String ROUTES_READY_ACTION = "com.zenvavel.shadowTrackerMobile.ROUTES_READY";
    public static final String STOPS_READY_ACTION = "com.zenvavel.shadowTrackerMobile.STOPS_READY";
    public static final String SCHEDULES_READY_ACTION = "com.zenvavel.shadowTrackerMobile.SCHEDULE_READY";
    public static final String GROUPS_READY_ACTION = "com.zenvavel.shadowTrackerMobile.GROUPS_READY";
    public static final String ROUTES_CHECK_READY_ACTION = "com.zenvavel.shadowTrackerMobile.ROUTES_CHECK_READY";

    /**
     * SOAP namespace for every request built here; each SOAP action string is this namespace plus
     * "/" plus the method name.
     */
    private static final String NAMESPACE = "atti.cc";
    /**
     * SOAP endpoint used by the registration-link, credential and SOAP session calls. The field
     * shares its name with java.net.URL, which the tasks use as a type; Java keeps field and type
     * names apart, so both resolve.
     */
    private static final String URL = "https://m2.service.example/mobileService1.asmx";
    private static final String URL2 = "https://gx2.service.example/service1.asmx";

    /**
     * Static, so it is shared across instances; assigned in onCreate and again in onCreate0, and
     * read by the license dialog and both login tasks.
     */
    private static SharedPreferences shadowTrackerSettings;

    /**
     * Dialog for the registration-link task only; the login tasks use progressDialog instead.
     */
    private ProgressDialog waitSpinner;

    /**
     * Filled in onCreate; eula() reads versionName from it for the dialog title.
     */
    private static PackageInfo packageInfo = null;
    /**
     * Built as EULA_PREFIX plus versionCode, e.g. versionCode 42 gives "eula_42" and the stored
     * flag "eula_42Accepted", so a new version code asks for acceptance again.
     */
    private static String eulaKey = null;
    private String EULA_PREFIX = "eula_";

    /**
     * Null for each new instance, so the first successful credential login in an instance always
     * clears the local vehicle, route, schedule and stop data.
     */
    private String lastUsername = null;

    /**
     * Both flags start false, are set only by the broadcast receiver, and are auto-unboxed in
     * startUp().
     */
    private Boolean vehiclesReady = false;
    private Boolean routesReady = false;

    /**
     * Created in onCreate0; stays null when onCreate0 never ran, such as while the license dialog
     * is pending, which is why onDestroy checks it.
     */
    protected BroadcastReceiver broadcastReceiver;

    /**
     * Null until onCreate0 runs, so the lifecycle methods check it before use.
     */
    protected VehicleDataSource datasource = null;
    /**
     * Shared by both login tasks; each creates a fresh dialog in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Decides between the license dialog and normal startup by reading a per-version acceptance
     * flag from the private preference file.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        shadowTrackerSettings = getSharedPreferences(MountainLineApplication.PREFERENCEFILE, Context.MODE_PRIVATE);

        try {
            // Only versionCode and versionName are read from the result, so the activities flag
            // adds nothing that is used here.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            eulaKey = EULA_PREFIX + packageInfo.versionCode;

            // Missing flag reads as false, so a fresh install or a new version code always reaches
            // eula().
            boolean hasAccepted = shadowTrackerSettings.getBoolean(eulaKey + "Accepted", false);
            if (hasAccepted) {
                onCreate0(savedInstanceState);
            } else {
                eula(savedInstanceState);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package failed, so the activity closes without logging in.
            Log.i(TAG, e.getMessage());
            finish();
        }
    }

    /**
     * Shows the update notes and license as HTML. OK persists acceptance and continues into
     * onCreate0 with the original bundle; Cancel ends the process, so no startup state is ever
     * built.
     */
    private void eula(final Bundle savedInstanceState) {
        String title = getString(R.string.app_name) + " v" + packageInfo.versionName;
        String message = getString(R.string.updates) + getString(R.string.eula);

        // A plain TextView is used as the dialog body so the HTML message can carry clickable
        // links.
        TextView htmlTextView = new TextView(MainActivity2.this);
        htmlTextView.setText(Html.fromHtml(message));
        htmlTextView.setLinksClickable(true);
        // Without LinkMovementMethod, anchors rendered by Html.fromHtml would show as links but
        // ignore taps.
        htmlTextView.setMovementMethod(LinkMovementMethod.getInstance());
        htmlTextView.setFocusable(false);
        htmlTextView.setPadding(10, 10, 10, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this)
                .setTitle(title)
                .setView(htmlTextView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {

                        // commit() writes synchronously, so the flag is on disk before startup
                        // continues and onCreate skips the dialog next time.
                        SharedPreferences.Editor editor = shadowTrackerSettings.edit();
                        editor.putBoolean(eulaKey + "Accepted", true);
                        editor.commit();

                        // dataChanged() asks Android's backup service to schedule a backup, so the
                        // acceptance flag can be included in it.
                        BackupManager backupManager = new BackupManager(MainActivity2.this);
                        // Notify backup manager that data has changed
                        backupManager.dataChanged();

                        // Runs the startup that onCreate skipped while waiting for acceptance.
                        onCreate0(savedInstanceState);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the whole process rather than just finishing this activity.
                        System.exit(0);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Second stage of startup: opens the data source, registers for data-ready broadcasts, starts
     * the login task that matches the stored credentials, then copies three list preferences into
     * MountainLineApplication.
     */
    private void onCreate0(Bundle savedInstanceState) {

        boolean wasLoggedOut = getIntent().getBooleanExtra("WASLOGGEDOUT", false);

        // Opened before the receiver is registered because every receiver branch calls into
        // datasource.
        datasource = new VehicleDataSource(this);
        datasource.open();

        // Register for broadcast events.
        // Create and set a receiver to get events when Vehicles and Routes are ready and when the route check is done.
        IntentFilter filter = new IntentFilter();
        filter.addAction(VEHICLES_READY_ACTION);
        filter.addAction(ROUTES_READY_ACTION);
        filter.addAction(ROUTES_CHECK_READY_ACTION);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sets one of the two flags; startUp() does nothing until routesReady is also
                // true.
                if (intent.getAction().equals(VEHICLES_READY_ACTION)) {
                    vehiclesReady = true;
                    startUp();
                } else if (intent.getAction().equals(ROUTES_CHECK_READY_ACTION)) {
                    // check this boolean to see if there's any change in routes
                    boolean routesChanged = intent.getBooleanExtra(context.getPackageName() + ".routesChanged", false);
                    // Changed routes are fully re-initialized; otherwise stops, schedules and
                    // routes are reloaded from the local database after reopening it.
                    if (routesChanged) {
                        // there's new routes, call initializing
                        datasource.initializeRoutes(context, true);
                    } else {
                        datasource.open();
                        datasource.getAllStopsFromDb0();
                        datasource.getAllSchedulesFromDb0();
                        datasource.getAllRoutesFromDb();
                    }
                } else if (intent.getAction().equals(ROUTES_READY_ACTION)) {
                    // Mirror of the vehicles branch; whichever ready broadcast arrives second
                    // triggers the launch.
                    routesReady = true;
                    startUp();
                }

            }
        };
        // Registered on the activity context, so onDestroy must unregister it.
        registerReceiver(broadcastReceiver, filter);
        // Done registering for broadcast events

        shadowTrackerSettings = getSharedPreferences(MountainLineApplication.PREFERENCEFILE, Context.MODE_PRIVATE);
        // Missing keys read as empty strings, which the check below treats as absent.
        String savedUsername = shadowTrackerSettings.getString("login_username", "");
        String savedPassword = shadowTrackerSettings.getString("login_password", "");
        String encryptKey = shadowTrackerSettings.getString("login_encryptKey", "");
        String companyId = shadowTrackerSettings.getString("login_companyId", "");

        // Username, password and key must all be non-empty; an empty company id still takes the
        // stored-credential path.
        if (!savedUsername.equals("") && !savedPassword.equals("") &&
                !encryptKey.equals("")) {
            // The task runs off the main thread. onPostExecute is posted to this thread, so it
            // runs only after onCreate0 has returned, which is after the preference values below
            // have been read.
            new GetSessionTask().execute(savedUsername, savedPassword, encryptKey, companyId);
        } else {
            // This task proceeds only when given exactly one parameter, which becomes its
            // companyId.
            new GetCredentialAndSessionTask().execute("2286");
        }

        // List preferences store their values as strings, so each is parsed to an int; defaults
        // are 0, 0 and 60. A stored value that is not numeric makes Integer.parseInt throw
        // NumberFormatException here.
        SharedPreferences configurableSettings = PreferenceManager.getDefaultSharedPreferences(this);
        MountainLineApplication.setConfiguredStartupActivity(Integer.parseInt(configurableSettings.getString("startup_activity_list", "0")));
        MountainLineApplication.setConfiguredSpeedUnit(Integer.parseInt(configurableSettings.getString("speed_unit_list", "0")));
        MountainLineApplication.setConfiguredStopDuration(Integer.parseInt(configurableSettings.getString("stop_duration_list", "60")));
    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * Reopens the data source on every resume; before onCreate0 has run it is still null and
     * skipped.
     */
    protected void onResume() {
        super.onResume();

        if (datasource != null)
            datasource.open();
    }

    /**
     * Dismisses the registration spinner so it is not left showing while the activity is paused.
     */
    protected void onPause() {
        super.onPause();

        if (datasource != null) {
        }

        hideSpinner();
    }

    protected void onStop() {

        if (datasource != null) {
        }

        super.onStop();
    }

    /**
     * The receiver is unregistered only if onCreate0 created it; unregistering a receiver that was
     * never registered throws IllegalArgumentException.
     */
    public void onDestroy() {

        // Unregister broadcastReceiver
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        super.onDestroy();
    }

    /**
     * Writes to the debug log under a fixed tag, separate from TAG.
     */
    public void showDebug(String debugText) {
        Log.d("MainActivityDebug", debugText);
    }



    // We start when both Vehicle and Route data is ready.
    public void startUp() {
        // Called after each ready broadcast; both flags must be true. The session id is read from
        // MountainLineApplication at launch time, after a login task has set it.
        if (vehiclesReady && routesReady) {
            Class<AllUnitsMapActivity> whatToStart = AllUnitsMapActivity.class;

            Intent startUpIntent = new Intent(this, whatToStart);
            startUpIntent.putExtra(SESSIONIDKEY, MountainLineApplication.sessionId);
            startActivity(startUpIntent);
        }
    }

    // We start when both Vehicle and Route data is ready.
    public void startUp(int intentVal) {
        // Same gate as startUp(), but passes the given int under "HAS_FILE" instead of the session
        // id.
        if (vehiclesReady && routesReady) {
            Class<AllUnitsMapActivity> whatToStart = AllUnitsMapActivity.class;

            Intent startUpIntent = new Intent(this, whatToStart);
            startUpIntent.putExtra("HAS_FILE", intentVal);
            startActivity(startUpIntent);
        }
    }

    /**
     * The View parameter gives this the signature Android requires of a layout onClick handler.
     */
    public void launchRegisterLink(View view) {
        new GetRegistrationLink().execute();
    }

    /**
     * Fetches a registration address from the SOAP service off the main thread and opens it in a
     * browser, with the wait spinner shown in between.
     */
    private class GetRegistrationLink extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the spinner is visible while the
            // request is in flight.
            showSpinner("Launching browser.");
        }

        protected String doInBackground(String... params) {
            String METHOD_NAME = "BA_regLink";
            String SOAP_ACTION = "atti.cc/BA_regLink";
            String rtn = null;
            String in = "1";
            try {
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                request.addProperty("i", in);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                // dotNet makes ksoap2 serialize the request in the form .NET ASMX services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE aTransport = new HttpTransportSE(URL);
                aTransport.call(SOAP_ACTION, envelope);
                // The response body is cast to SoapObject; a SOAP fault would fail this cast and
                // be caught by the last catch below.
                SoapObject bodyIn = (SoapObject) envelope.bodyIn;
                rtn = bodyIn.getPropertySafelyAsString("BA_regLinkResult");

            } catch (IOException e) {
                // Every failure is only printed, leaving rtn null so onPostExecute opens no
                // browser.
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return rtn;
        }

        /**
         * Runs on the main thread; the spinner is hidden even when no address came back.
         */
        protected void onPostExecute(String location) {
            hideSpinner();
            if (location != null) {
                // The string is parsed as given; an ACTION_VIEW intent for an http(s) address is
                // normally handled by a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
                startActivity(browserIntent);
            }
        }
    }

    /**
     * Creates a new dialog only when none is showing, so repeated calls do not stack spinners; the
     * final true makes it indeterminate.
     */
    private void showSpinner(String message) {
        if (waitSpinner == null || !waitSpinner.isShowing()) {
            waitSpinner = ProgressDialog.show(MainActivity2.this, message, "", true);
        }
    }

    /**
     * Can be called when nothing was ever shown, as onPause does on every pause.
     */
    private void hideSpinner() {
        if (waitSpinner != null && waitSpinner.isShowing()) {
            waitSpinner.dismiss();
        }
    }

    /*
       Result received from call:
       array[0] = session id, array[3] = error code (0 when there is no error),
       array[4] = error description for the error code.
     */
    private class GetSessionTask extends AsyncTask<String, Void, String[]> {

        /**
         * Set only when the server answers with a status other than 200; onPostExecute shows it in
         * the error dialog.
         */
        private String httpResponseMessage = null;

        /**
         * Runs on the main thread before the network work; the dialog is kept in the outer field
         * so onPostExecute can dismiss it.
         */
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity2.this);
            progressDialog.setMessage(getString(R.string.logging_in_message));
            progressDialog.show();
        }

        /**
         * Expects the stored encrypted username, password and key; the fourth value, the company
         * id, is not used. With fewer than three values or any failure it returns null, which
         * onPostExecute reports as a generic login problem.
         */
        @Override
        protected String[] doInBackground(String... credential) {
            String[] output = null;

            HttpURLConnection urlConnection = null;
            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;
            String spec = "https://gx2.service.example/service1.asmx/xCord1";

            if (credential != null && credential.length >= 3) {
                String encryptedUsername = credential[0];
                String encryptedPassword = credential[1];
                String encryptKey = credential[2];
                // The stored values are encrypted, so they are decrypted with the stored key
                // before being placed in the request.
                Map<String, Object> decryptedValues = ZENVAVELEncrypt.decodeUsernameAndPasswordWithKey(encryptedUsername, encryptedPassword, encryptKey);
                String decryptedUsername = (String) decryptedValues.get("username");
                String decryptedPassword = (String) decryptedValues.get("password");
                String appId = getString(R.string.app_id);
                String appVersion = ((MountainLineApplication) getApplication()).getAppVersion();

                // Bundles the decrypted login with the app id resource and the application's
                // version string; its getters supply the s, a and v JSON fields below.
                AuthParam2 authParam = new AuthParam2(decryptedUsername, decryptedPassword, appId, appVersion);

                try {
                    URL url = new URL(spec);

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);
                    // Five-second connect and read limits; a timeout raises an IOException
                    // subclass, caught below, and the task returns null.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("connection", "close");
                    // The connection is opened before the body is written; getOutputStream() would
                    // also connect if it were not.
                    urlConnection.connect();

                    JSONObject json = new JSONObject();
                    json.put("s", authParam.getProfile());
                    json.put("a", authParam.getAppId());
                    json.put("v", authParam.getAppVersion());

                    bos = new BufferedOutputStream(urlConnection.getOutputStream());

                    // getBytes() uses the platform default charset, which on Android is UTF-8.
                    bos.write(json.toString().getBytes());
                    bos.flush();

                    // Reading the response code sends the request and waits for the status line.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        bis = new BufferedInputStream(urlConnection.getInputStream());

                        ByteArrayOutputStream readContent = new ByteArrayOutputStream();
                        int readBytes = 0;
                        byte[] buffer = new byte[256];

                        // Copies the body in 256-byte chunks until read() returns -1 at end of
                        // stream.
                        while ((readBytes = bis.read(buffer)) != -1) {
                            readContent.write(buffer, 0, readBytes);
                        }

                        if (!TextUtils.isEmpty(readContent.toString())) {
                            JSONObject response = new JSONObject(readContent.toString());
                            // The pipe-separated "d" field of the JSON body becomes the result
                            // array. For example "12345|a|b|0" splits into four fields with
                            // "12345" first; String.split drops trailing empty fields, so
                            // "12345|a|b|0|" gives the same four.
                            output = response.optString("d").split("\\|");
                        }
                    } else {
                        // Non-200 path: output stays null and only the status message is kept.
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
                    // The connection is released first, then both streams are closed; close errors
                    // are logged and ignored.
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

                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }

            return output;
        }

        /**
         * SOAP login variant that sends username, password, key and company id as x, y, z and t.
         * It needs at least four parameters, and it returns only the first pipe field of the
         * result as the session id, or null after a parse or I/O failure.
         */
        protected String doInBackgroundOld(String... params) {
            String sessionId = null;
            String METHOD_NAME = "BA_uCrd3";
            String SOAP_ACTION = "atti.cc/BA_uCrd3";

            String username = params[0];
            String password = params[1];
            String encryptKey = params[2];
            String companyId = params[3];
            try {
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                request.addProperty("x", username);
                request.addProperty("y", password);
                request.addProperty("z", encryptKey);
                request.addProperty("t", companyId);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE aTransport = new HttpTransportSE(URL);
                aTransport.call(SOAP_ACTION, envelope);
                SoapObject bodyIn = (SoapObject) envelope.bodyIn;
                String result = bodyIn.getPropertyAsString("BA_uCrd3Result");
                sessionId = StringUtils.pipePattern.split(result)[0];
            } catch (XmlPullParserException e) {
                Log.i(TAG, e.getMessage());
            } catch (IOException e) {
                Log.i(TAG, e.getMessage());
            }
            return sessionId;
        }

        /**
         * Runs on the main thread. A first field above 9999 is taken as a session id; any smaller
         * value means the server refused, and fields 3 and 4 carry the error code and text. For
         * example "0|||5|msg" splits to ["0","","","5","msg"]: session 0 fails the check, code 5
         * is non-zero, and "msg" is shown.
         */
        @Override
        protected void onPostExecute(String[] result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result != null) {
                long sessionId = Long.parseLong(result[0]);
                if (sessionId > 9999) {
                    // The session id and time of this call are stored on the application class for
                    // the rest of the app.
                    MountainLineApplication.sessionId = sessionId;
                    MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

                    SharedPreferences.Editor preferenceEditor = shadowTrackerSettings.edit();
                    // Only the session id is saved here; the credentials that produced it were
                    // stored by an earlier credential login.
                    preferenceEditor.putLong("sessionId", MountainLineApplication.sessionId);
                    preferenceEditor.commit();

                    // Reopens the data source and asks it to check routes and vehicles; launching
                    // the map happens only through the broadcast receiver, not from here.
                    datasource.open();
                    datasource.checkRoutesForUpdates();
                    datasource.checkVehiclesForUpdates();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this);
                    int errorCode = Integer.parseInt(result[3]);
                    // With error code 0 the dialog shows no message, only the OK button.
                    if (errorCode != 0) {
                        builder.setMessage(result[4]);
                    }

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // Dismissing any login error finishes the activity, so the user cannot
                        // stay on this screen without a session.
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.show();
                }
            } else {
                // Null result: the HTTP status message is shown if the server replied with a
                // non-200 status, otherwise a generic message.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this);
                builder.setTitle("There is a problem");
                if (httpResponseMessage != null) {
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


    /*
    Result received from call:
    array[0] = session id
    array[3] = error code (0 when there is no error)
    array[4] = error description for the error code
   */
    private class GetCredentialAndSessionTask extends AsyncTask<String, Integer, String[]> {

        /**
         * Filled on the background thread and read in onPostExecute to save the credentials;
         * AsyncTask guarantees that values set in doInBackground are visible in onPostExecute.
         */
        private String username = null;
        private String password = null;
        private String encryptKey = null;
        private String companyId = null;
        private String httpResponseMessage = null;

        /**
         * The dialog starts with no message; onProgressUpdate fills it in as the steps advance.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity2.this);
            progressDialog.show();
        }

        /**
         * Two network steps: fetch encrypted credentials for the company id over SOAP, then
         * decrypt them and request a session as JSON. Anything other than exactly one parameter
         * returns null.
         */
        @Override
        protected String[] doInBackground(String... params) {
            String[] output = null;

            try {
                if (params.length == 1) {
                    publishProgress(1);
                    companyId = params[0];
                    publishProgress(1);
                    output = getCredential(companyId);

                    // Fewer than three fields means no usable credentials, for example an empty
                    // response splits into one empty field, and the task returns null.
                    if (output.length < 3) {
                        output = null;
                    } else {
                        publishProgress(3);

                        username = output[0];
                        password = output[1];
                        // The key is rewritten before decryption, and this rewritten key is what
                        // onPostExecute stores, so a later GetSessionTask uses it unchanged.
                        encryptKey = modifyEncryptKey(output[2]);

                        publishProgress(4);

                        Map<String, Object> decryptedValues = ZENVAVELEncrypt.decodeUsernameAndPasswordWithKey(username, password, encryptKey);
                        String decryptedUsername = (String) decryptedValues.get("username");
                        String decryptedPassword = (String) decryptedValues.get("password");
                        String appId = getString(R.string.app_id);
                        String appVersion = ((MountainLineApplication) getApplication()).getAppVersion();

                        AuthParam2 authParam = new AuthParam2(decryptedUsername, decryptedPassword, appId, appVersion);
                        // The session response replaces the credential array as the task result.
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

            if (values[0] == 1) {
                progressDialog.setMessage(getString(R.string.credential_retrieving_message));
            } else if (values[0] == 2) {
                progressDialog.setMessage(getString(R.string.logged_in_message));
            } else if (values[0] == 3) {
                progressDialog.setMessage(getString(R.string.credential_retrieved_message));
            } else if (values[0] == 4) {
                progressDialog.setMessage(getString(R.string.logging_in_message));
            }
        }

        /**
         * Same session check and error handling as GetSessionTask, but on success it also persists
         * the fetched credentials, clears local data when the user changed, and forces a full
         * route initialization.
         */
        @Override
        protected void onPostExecute(String[] result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result != null) {
                // The boxed Long is unboxed for the comparison; 9999 or below takes the
                // server-error branch.
                Long sessionId = Long.valueOf(result[0]);
                if (sessionId > 9999) {
                    MountainLineApplication.sessionId = sessionId;
                    MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

                    SharedPreferences.Editor preferenceEditor = shadowTrackerSettings.edit();
                    // The encrypted username and password and the rewritten key are stored, so the
                    // next startup takes the GetSessionTask path in onCreate0.
                    preferenceEditor.putString("login_username", username);
                    preferenceEditor.putString("login_password", password);
                    preferenceEditor.putString("login_encryptKey", encryptKey);
                    preferenceEditor.putString("login_companyId", companyId);
                    preferenceEditor.commit();

                    // Asks Android's backup service to schedule a backup that can include the new
                    // credentials.
                    BackupManager backupManager = new BackupManager(MainActivity2.this);
                    // Notify backup manager that data has changed
                    backupManager.dataChanged();

                    // Compares the encrypted usernames; lastUsername is null on a new instance, so
                    // the clearing always runs on the first login here.
                    if (lastUsername == null || lastUsername.compareTo(username) != 0) {

                        Log.d("New User!", "Clearing old databases");

                        // Removes vehicles, routes, schedules and stops from the database and
                        // empties the in-memory vehicle list before new data is loaded.
                        datasource.deleteAllVehicles();
                        datasource.deleteAllRoutes();
                        datasource.deleteAllSchedules();
                        datasource.deleteAllStops();
                        MountainLineApplication.vehicleList.clear();
                    }
                    lastUsername = username;

                    datasource.open();
                    // Unlike GetSessionTask, which only checks routes for updates, this forces
                    // route initialization, as the route data was just cleared or belongs to a new
                    // login.
                    datasource.initializeRoutes(MainActivity2.this, true);
                    datasource.checkVehiclesForUpdates();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this);
                    int errorCode = Integer.parseInt(result[3]);
                    if (errorCode != 0) {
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
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this);
                builder.setTitle("There is a problem");
                if (httpResponseMessage != null) {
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

        // Replaces the last three characters of the key with "013".
        private String modifyEncryptKey(String key) {
            // For example "abcdefgh" becomes "abcde013"; keys shorter than three characters are
            // returned unchanged, and null stays null.
            String result = null;
            if (key != null) {
                if (key.length() >= 3) {
                    result = key.substring(0, key.length() - 3) + "013";
                } else {
                    result = key;
                }
            }

            return result;
        }

        /**
         * Like onPostExecute, except a session value of 9999 or below is read as an error code:
         * codes 1 to 7 pick a description from AuthenticationCode, e.g. 5 gives the retry-limit
         * text, and any other value leaves the dialog with a title only.
         */
        protected void onPostExecute2(String[] result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result != null) {
                Long sessionId = Long.valueOf(result[0]);
                if (sessionId > 9999) {
                    MountainLineApplication.sessionId = sessionId;
                    MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

                    SharedPreferences.Editor preferenceEditor = shadowTrackerSettings.edit();
                    preferenceEditor.putString("login_username", username);
                    preferenceEditor.putString("login_password", password);
                    preferenceEditor.putString("login_encryptKey", encryptKey);
                    preferenceEditor.putString("login_companyId", companyId);
                    preferenceEditor.commit();

                    BackupManager backupManager = new BackupManager(MainActivity2.this);
                    // Notify backup manager that data has changed
                    backupManager.dataChanged();

                    if (lastUsername == null || lastUsername.compareTo(username) != 0) {

                        Log.d("New User!", "Clearing old databases");

                        datasource.deleteAllVehicles();
                        datasource.deleteAllRoutes();
                        datasource.deleteAllSchedules();
                        datasource.deleteAllStops();
                        BaseApplication.vehicleList.clear();
                    }
                    lastUsername = username;

                    datasource.open();
                    datasource.initializeRoutes(MainActivity2.this, true);
                    datasource.checkVehiclesForUpdates();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this);
                    builder.setTitle("There is a problem");
                    int errorCode = sessionId.intValue();
                    switch (errorCode) {
                        case 7:
                            builder.setMessage(AuthenticationCode.FAILED_APP_EXPIRED.getDescription());
                            break;
                        case 6:
                            builder.setMessage(AuthenticationCode.FAILED_ACCESS_DENIED.getDescription());
                            break;
                        case 5:
                            builder.setMessage(AuthenticationCode.FAILED_RETRY_LIMIT_REACHED.getDescription());
                            break;
                        case 4:
                            builder.setMessage(AuthenticationCode.FAILED_UNABLE_TO_LOGIN_ERROR.getDescription());
                            break;
                        case 3:
                            builder.setMessage(AuthenticationCode.FAILED_UNABLE_TO_LOGIN.getDescription());
                            break;
                        case 2:
                            builder.setMessage(AuthenticationCode.FAILED_CONNECTION_LIMIT_REACHED.getDescription());
                            break;
                        case 1:
                            builder.setMessage(AuthenticationCode.FAILED_CURRENT_LOCKOUT.getDescription());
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
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this);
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
         * Sends the company id as the "iz" property and returns the pipe-split result. Parse and
         * I/O exceptions propagate to doInBackground, which logs them.
         */
        private String[] getCredential(String companyId) throws XmlPullParserException, IOException {
            String METHOD_NAME = "BA_gI";
            String SOAP_ACTION = "atti.cc/BA_gI";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("iz", companyId);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE aTransport = new HttpTransportSE(URL);
            aTransport.call(SOAP_ACTION, envelope);
            SoapObject bodyIn = (SoapObject) envelope.bodyIn;
            String result = bodyIn.getPropertyAsString("BA_gIResult");
            return StringUtils.pipePattern.split(result);
        }

        /**
         * Same JSON POST as GetSessionTask.doInBackground, but it first returns null when
         * authParam is missing or fails validate(). Network and JSON errors are caught here, so
         * the declared exceptions are not thrown by this body.
         */
        private String[] getSession2(AuthParam2 authParam) throws XmlPullParserException, IOException {
            String[] output = null;

            HttpURLConnection urlConnection = null;
            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;
            String spec = "https://gx2.service.example/service1.asmx/xCord1";

            if (authParam == null) {
                output = null;
            } else if (!authParam.validate()) {
                Log.e(TAG, "credential missing info");
                output = null;
            } else {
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

                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        bis = new BufferedInputStream(urlConnection.getInputStream());

                        ByteArrayOutputStream readContent = new ByteArrayOutputStream();
                        int readBytes = 0;
                        byte[] buffer = new byte[256];

                        while ((readBytes = bis.read(buffer)) != -1) {
                            readContent.write(buffer, 0, readBytes);
                        }

                        if (!TextUtils.isEmpty(readContent.toString())) {
                            JSONObject response = new JSONObject(readContent.toString());
                            output = response.optString("d").split("\\|");
                        }
                    } else {
                        // Sets the task's field, which onPostExecute shows when the result is
                        // null.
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

                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }

            return output;
        }

        /**
         * SOAP session request with the four values under x, y, z and t; it returns every
         * pipe-separated field of the result, and parse and I/O exceptions propagate to the
         * caller.
         */
        private String[] getSession(String username, String password, String encryptKey, String companyId) throws XmlPullParserException, IOException {
            String METHOD_NAME = "BA_uCrd3";
            String SOAP_ACTION = "atti.cc/BA_uCrd3";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("x", username);
            request.addProperty("y", password);
            request.addProperty("z", encryptKey);
            request.addProperty("t", companyId);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE aTransport = new HttpTransportSE(URL);
            aTransport.call(SOAP_ACTION, envelope);
            SoapObject bodyIn = (SoapObject) envelope.bodyIn;
            String result = bodyIn.getPropertyAsString("BA_uCrd3Result");
            return StringUtils.pipePattern.split(result);
        }
    }
}
