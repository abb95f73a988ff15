/*
 * Shows the vehicles of one bus route, or of one vehicle group, on a map page that runs in a
 * WebView, and keeps the vehicles' positions current. The activity controls the page by loading
 * javascript: URLs, and the page calls back through the bridge object that is registered as
 * "Android". dataReady loads the map page, and onPageFinished then calls getMap. The page's
 * mapReady callback draws the route and its stops, and its routeReady callback sends the vehicles
 * to the page. Periodic refresh calls then move each vehicle's marker, using the vehicle's
 * position in visibleVehicles as its id on the page. A broadcast receiver reselects the route
 * after the routes are reloaded, and an optional location client shows the user's own position on
 * the map.
 */
package com.zenvavel.busRiderML.v2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.zenvavel.base.model.Route;
import com.zenvavel.base.model.Schedule;
import com.zenvavel.base.model.Stop2;
import com.zenvavel.base.model.Vehicle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays the map with all of the units on it.
 */

@SuppressLint("SetJavaScriptEnabled")
public class AllUnitsMapActivity
        extends
            LiveActivity
        implements
            GooglePlayServicesClient.ConnectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener,
            LocationListener {
    /**
     * Log tag for the activity; the bridge class has a tag of its own with the same field name.
     */
    private static final String        TAG                          = "AllUnitsMapActivity";
    /**
     * Every command to the map page is a javascript: URL loaded into this view, posted through
     * handler so that it runs on the UI thread.
     */
    protected MapWebView               webMapView;
    private Button                     switchRouteButton;
    protected Vehicle                  selectedVehicle;
    /**
     * Gates refresh. The page's unitsReady and routeReady callbacks set it, and a route or group
     * switch clears it so that no updateUnit call goes out with an index from the old vehicle
     * list. It is volatile because the bridge callbacks run on a WebView thread, not the UI
     * thread.
     */
    protected volatile boolean         vehiclesInitialized         = false;
    protected volatile boolean         mapInitialized               = false;
    protected volatile boolean         routeInitialized             = false;
    protected List<Route>              visibleRoutes                = new ArrayList<>();
    /**
     * Stops whose route id equals the selected route's id; drawRoute sends them to the page.
     */
    protected List<Stop2>              visibleStops                = new ArrayList<>();
    /**
     * Schedules of the selected route, rebuilt by setSelectedRoute; setVisibleVehicles picks its
     * vehicles from these.
     */
    protected List<Schedule>           visibleSchedules             = new ArrayList<>();
    /**
     * The position of a vehicle in this list is its key in setUnits and its first argument in
     * updateUnit, so the list must not be reordered between loadUnits and refresh.
     */
    protected List<Vehicle>            visibleVehicles = new ArrayList<>();
    /**
     * Created in dataReady together with the page load, and exposed to the page under the name
     * "Android".
     */
    protected MapJavaScriptInterface   jsInterface                 = null;
    /**
     * Cleared and refilled from the application's group list each time the group dialog opens.
     */
    protected ArrayList<String>        groupNames                   = new ArrayList<String>();
    private ImageButton                settingsImageButton          = null;
    /**
     * The route whose line and stops are drawn; it stays null while the route list is empty.
     */
    private Route                      selectedRoute                = null;
    /**
     * Index of selectedRoute in the application's route list; the broadcast receiver updates it
     * when the list is reloaded.
     */
    private int                        selectedRouteIndex           = 0;
    /**
     * True until the first onPause, so onResume can tell the first resume apart from later ones.
     */
    private boolean                    initialRun                   = true;
    /**
     * Stays null until the location toggle is first switched on; each switch-on replaces it with a
     * new client.
     */
    private LocationClient             locationClient               = null;
    /**
     * While true, the next usable location fix draws the user's marker instead of moving it.
     */
    private boolean                    initialLocationUpdate        = true;
    /**
     * The last non-zero fix; onLocationChanged compares new fixes with it so that an unchanged
     * position sends nothing to the page.
     */
    private Location                   currentLocation              = null;
    /**
     * Whether the user's location is shown; switchRoute resets it to false together with the
     * button background.
     */
    private boolean                    showCurrentLocationToggleState = false;
    private ImageButton                showCurrentLocationToggleButton = null;
    /**
     * Created while the activity is constructed, so posted runnables run on the UI thread;
     * onDestroy sets it to null.
     */
    private Handler                    handler                      = new Handler();
    /**
     * Registered in onCreate and unregistered in onDestroy, so it hears route broadcasts only
     * while the activity exists.
     */
    LocalBroadcastReceiver        localBroadcastReceiver = new LocalBroadcastReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below.
        setContentView(R.layout.activity_unit_map_all);

        switchRouteButton = (Button) findViewById(R.id.switchRouteButton);

        // the settings button opens the info screen
        settingsImageButton = (ImageButton) findViewById(R.id.settings_imagebutton);
        // Opens the info screen; the button is hidden just below, so this runs only if something
        // shows it again.
        settingsImageButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent infoIntent = new Intent(AllUnitsMapActivity.this,
                        InfoActivity.class);
                startActivity(infoIntent);

            } // end on click

        });

        // Hidden, but still laid out, because INVISIBLE keeps its space.
        settingsImageButton.setVisibility(View.INVISIBLE);

        webMapView = (MapWebView) this.findViewById(R.id.unitMap);
        // Each time a page finishes loading, ask it to build its map; the page answers through the
        // bridge's mapReady.
        webMapView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Posted so the call runs after onPageFinished returns; the null check covers a
                // view that is already gone.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webMapView != null) {
                            webMapView.loadUrl("javascript:getMap(1)");
                        }
                    }
                });

            } // end onPageFinished override

        });

        webMapView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Get the settings for the webView
        WebSettings webMapSettings = this.webMapView.getSettings();
        webMapSettings.setBuiltInZoomControls(true);
        // javascript: URLs and the "Android" bridge both need JavaScript to be enabled.
        webMapSettings.setJavaScriptEnabled(true);

        // Switches the user's location marker on and off; see toggleCurrentLocation.
        showCurrentLocationToggleButton = (ImageButton) findViewById(R.id.currentLocationImageButton);
        showCurrentLocationToggleButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                toggleCurrentLocation();
            }

        });

        // register a broadcast receiver to hear the route notifications
        IntentFilter localIntentFilter = new IntentFilter(
                MountainLineApplication.ROUTES_CHECK_READY_ACTION);
        localIntentFilter.addAction(MountainLineApplication.ROUTES_READY_ACTION);
        // The routes-check answer and the routes-ready notice both arrive here as broadcasts.
        registerReceiver(localBroadcastReceiver, localIntentFilter);

        // The data source has to be opened before initializeGroups and any later dataSource call.
        super.openDataSource();
        dataSource.initializeGroups(this);

        // Selects the first route, or does nothing if the route list is empty, and fills
        // visibleStops and visibleSchedules.
        setSelectedRoute(0);

        // Must run after setSelectedRoute, because it picks vehicles from the visibleSchedules
        // that setSelectedRoute just filled.
        setVisibleVehicles();

        Button stopinfo_close_button = (Button) findViewById(R.id.stopinfo_close_button);
        // Hides the stop detail panel that the bridge's showStopDetail shows.
        stopinfo_close_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.stopinfo_content_layout).setVisibility(
                        View.GONE);
            }
        });

    } // end onCreate method

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    } // end onStart Override

    /**
     * Called when this activity will become visible. Allows updates and, after
     * the first run, checks the routes for updates.
     * 
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // initialRun is cleared only in onPause. The first resume therefore enables updates only
        // when vehicles are visible, overriding the flag that LiveActivity.onResume set. Later
        // resumes ask for a route check, whose answer arrives as the ROUTES_CHECK_READY broadcast.
        if (!initialRun) {
            dataSource.checkRoutesForUpdates();
        }
        else {
            setCanUpdate(!visibleVehicles.isEmpty());
        }
    } // end onResume Override

    /**
     * Init options menu for this activity.
     * 
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    } // end onCreateOptionsMenu override

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A failed resolution is only logged; the location toggle keeps its state.
        if (requestCode == MountainLineApplication.LOCATION_CONNECTION_FAILURE_RESOLUTION_REQUEST) {
            Log.d(TAG,
                    "Unable to connect to location service. What are you going to do now?");
        }
    }

    /**
     * Called when this activity is no longer visible. Stops the updates.
     * 
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Clearing the flag here makes every later onResume request a route check.
        initialRun = false;
        // Updates stop before the superclass pauses; onResume enables them again.
        LiveActivity.setCanUpdate(false);

        super.onPause();
    } // end onPause Override

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Release the handler and the location client, and unregister the broadcast receiver.
     * 
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // With the handler gone, the location callbacks, which check it for null, post nothing
        // more to the dead WebView.
        if (handler != null) {
            handler = null;
        }

        // Location updates are removed before the client disconnects, and only when it is
        // connected.
        if (locationClient != null && locationClient.isConnected()) {
            locationClient.removeLocationUpdates(this);
            locationClient.disconnect();
        }

        // Matches the registration in onCreate.
        unregisterReceiver(localBroadcastReceiver);

        super.onDestroy();
    } // end onDestroy Override

    @Override
    protected void updateVisibleInfo() {
        // Maps each visible vehicle to its index in the global vehicle list. Example: with
        // vehicleList [A, B, C, D] and visibleVehicles [B, D], allIndexes becomes {1, 3}.
        if (!visibleVehicles.isEmpty()) {
            Log.d(TAG, "running update.");
            int[] allIndexes = new int[visibleVehicles.size()];
            // the calling object acts as the listener.
            for (int i = 0; i < allIndexes.length; ++i) {
                int foundAt;
                foundAt = MountainLineApplication.vehicleList
                        .indexOf(visibleVehicles.get(i));
                if (foundAt != -1) {
                    allIndexes[i] = foundAt;
                }
            }

            // The activity is passed as the listener for the location request.
            dataSource.getVehicleLocation(this, allIndexes);
        }
    } // end updateVisibleInfo

    /**
     * Update pushpin locations, speed, and course of moving vehicles.
     */
    @Override
    public void refresh() {
        // Runs only after the page has its units and there is something to move.
        if (this.vehiclesInitialized && visibleVehicles.size() > 0) {
            for (int i = 0; i < visibleVehicles.size(); i++) {
                // Builds updateUnit(i, lat, lon, speed, course), where i is the vehicle's index in
                // visibleVehicles and the course is cut to a whole number of degrees, for example
                // updateUnit(0, 42.1, -72.5, 30, 184).
                Vehicle vehicle = visibleVehicles.get(i);

                // update the units location on the map with the new location
                // information
                final String pushpinCall = "javascript:updateUnit("
                        + Integer.toString(i) + ", "
                        + Float.toString(vehicle.getLatitude()) + ", "
                        + Float.toString(vehicle.getLongitude()) + ", "
                        + Short.toString(vehicle.getSpeed()) + ", "
                        + (int) vehicle.getCourseInDegree() + ")";

                // run the javascript method
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // WebView methods have to be called on the UI thread, so each call is
                        // posted rather than made directly.
                        webMapView.loadUrl(pushpinCall);
                    }
                }); // end run
            } // end for loop

        } // end if

    } // end refresh method

    /**
     * the routes have been retrieved
     * 
     * {@inheritDoc}
     */
    @Override
    public void dataReady() {
        // Loads the map page from the app's assets; the receiver calls this again after the routes
        // reload, which rebuilds the whole page.
        try {
            // load the map page from the assets
            InputStream input = getAssets().open("leaflet_map.html");

            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();

            // The page's asset placeholder becomes the asset folder path, so that its scripts and
            // styles load from the APK; the bytes are decoded with the platform's default charset.
            final String pageToLoad = new String(buffer).replaceAll(
                    "~url_prefix~", "file:///android_asset/");

            // The page load and the bridge registration run together on the UI thread; once the
            // page finishes, onPageFinished asks it for the map.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webMapView.loadDataWithBaseURL("file:///android_assets/",
                            pageToLoad, "text/html", "UTF-8", null);

                    // Set the JavaScript Interface
                    jsInterface = new MapJavaScriptInterface(
                            AllUnitsMapActivity.this);
                    // The page reaches the bridge's annotated methods under the name "Android".
                    webMapView.addJavascriptInterface(jsInterface, "Android");
                }
            });

        }
        catch (IOException ioe) {
            // An unreadable asset is only logged: no page is loaded, but super.dataReady still
            // runs.
            Log.e("AllUnitsMapActivity", ioe.getMessage());
        }
        // The superclass runs after the page load has been posted, whether or not the asset was
        // read.
        super.dataReady();
    }

    /**
     * Change routes that are visible
     * 
     * @param view
     */
    public void switchRoute(View view) {
        // With no routes there is nothing to choose from, so no dialog opens.
        if (!MountainLineApplication.routeList.isEmpty()) {
            final CharSequence[] routeNames = new CharSequence[MountainLineApplication.routeList
                    .size()];

            // Names are listed in routeList order, so the dialog's 'which' is an index into
            // routeList.
            for (int i = 0; i < MountainLineApplication.routeList.size(); i++) {
                routeNames[i] = MountainLineApplication.routeList.get(i)
                        .getName();
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(routeNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Route Selected so reset location preference
                    initialLocationUpdate = true;
                    // Choosing a route turns the location display off: the button looks inactive,
                    // and the client below stops sending updates.
                    showCurrentLocationToggleState = false;
                    showCurrentLocationToggleButton
                            .setBackgroundResource(R.drawable.current_location_inactive_background);
                    // The client can be null if the toggle was never switched on.
                    if (locationClient != null && locationClient.isConnected()) {
                        locationClient.removeLocationUpdates(AllUnitsMapActivity.this);
                        locationClient.disconnect();
                    }
                    
                    // turn off update functions while we update the routes
                    vehiclesInitialized = false; 
                    
                    // The 'which' argument contains the index position
                    // of the selected item
                    setSelectedRoute(which);
                    // Order matters: the vehicles come from the schedules that setSelectedRoute
                    // just rebuilt, and drawRoute draws the stops that setSelectedRoute chose.
                    setVisibleVehicles();
                    hideStopInfo();
                    // Only the route is redrawn here; the vehicles are sent by loadUnits when the
                    // page answers with routeReady.
                    drawRoute();
                }
            });
            
            // The chosen item closes the dialog and runs the listener above.
            builder.show();

        }
    }

    public void switchGroup(View view) {
        // Rebuilt on every call, so the names follow the current group list.
        groupNames.clear();
        for (Group group : MountainLineApplication.groupList) {
            groupNames.add(group.name);
        }
        new AlertDialog.Builder(this)
                .setItems(
                        groupNames.toArray(new String[groupNames.size()]),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Stops refresh from sending updateUnit calls while
                                // visibleVehicles is replaced.
                                vehiclesInitialized = false;
                                // 'which' follows the order of groupList, because groupNames was
                                // filled in that order.
                                updateListForGroup(which);
                                // Sends the new vehicles to the page straight away; refresh
                                // resumes when the page calls unitsReady or routeReady.
                                loadUnits();
                            }
                        })
                .setPositiveButton("Done",
                        new DialogInterface.OnClickListener() {

                            // Done only closes the dialog; the groups are applied by tapping an
                            // item.
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {

                                // do nothing
                            }
                        }).show();
    }

    public void switchToList(View view) {

        // The configured startup activity is set to 0 before the switch to the list screen.
        MountainLineApplication.setConfiguredStartupActivity(0);

        // start a new instance of the UnitListActivity
        Intent startUpIntent = new Intent(this, UnitListActivity.class);

        // Starting the list screen, finishing this screen and then overriding the transition, in
        // that order, lets the custom animation replace the default one.
        startActivity(startUpIntent);

        // kill this activity
        this.finish();

        // set the animation for the two activities
        overridePendingTransition(R.anim.rotate_in_view, R.anim.rotate_out_view);
    }

    /**
     * Replaces the visible vehicles with those whose unit group id matches the chosen group, and
     * shows the group's name on the route button. An index outside groupList throws; enabling
     * updates is left to the caller.
     */
    public void updateListForGroup(int groupIndex) {
        visibleVehicles.clear();
        Group selectedGroup = MountainLineApplication.groupList.get(groupIndex);
        final int groupID = selectedGroup.groupId;
        // The route button's label now shows the group's name instead of a route's.
        switchRouteButton.setText(selectedGroup.name);
        for (int i = 0; i < MountainLineApplication.vehicleList.size(); i++) {
            if (MountainLineApplication.vehicleList.get(i).getUnitGroupId() == groupID) {
                visibleVehicles.add(MountainLineApplication.vehicleList
                        .get(i));
            }
        }
    }

    /**
     * An index at or past the end of routeList is ignored and leaves the old selection in place,
     * which also makes the call a no-op on an empty list. A negative index throws.
     */
    public void setSelectedRoute(int selectedRouteIndex) {
        
        if (selectedRouteIndex < MountainLineApplication.routeList.size()){
            this.selectedRouteIndex = selectedRouteIndex;
            this.selectedRoute = MountainLineApplication.routeList.get(selectedRouteIndex);
            switchRouteButton.setText(this.selectedRoute.getName());
            
            // Stops are matched by route id. Example: with the selected route's id 7, only stops
            // whose getRouteId() is 7 are kept.
            visibleStops.clear();
            for (int i = 0; i < MountainLineApplication.stopList.size(); i++) {
                Stop2 tmpStop = MountainLineApplication.stopList.get(i);
                if (tmpStop.getRouteId() == this.selectedRoute.getId()) {
                    visibleStops.add(tmpStop);
                }
            }

            // Schedules are filtered with the same route-id test as the stops.
            visibleSchedules.clear();

            Log.d(TAG, "selectedRoute=" + this.selectedRoute.getId());
            for (Schedule schedule : MountainLineApplication.scheduleList) {
                if (schedule.getRouteId() == this.selectedRoute.getId()) {
                    visibleSchedules.add(schedule);
                }
            }
            
        }
        
    }
    
    /**
     * Picks, for each active schedule of the selected route, the first vehicle with the schedule's
     * unit id. With no schedules the list is left empty and updates are switched off.
     */
    public void setVisibleVehicles() {
        //Filter based on fetched Schedules and Active vehicles
        visibleVehicles.clear();
        if (!visibleSchedules.isEmpty()) {
            for (Schedule schedule : visibleSchedules) {
                for (Vehicle vehicle : MountainLineApplication.vehicleList) {
                    // An inactive schedule adds no vehicle; two active schedules for the same unit
                    // add that vehicle twice.
                    if (vehicle.getUnitId() == schedule.getUnitId() && schedule.isUnitActive()) {
                        visibleVehicles.add(vehicle);
                        break;
                    }
                }
            }
        }
        
        // Periodic updates run only while at least one vehicle is shown.
        setCanUpdate(!visibleVehicles.isEmpty());
    }

    /**
     * Selects the route at the given index and rebuilds only its stop list, into a new list
     * object. selectedRouteIndex, the schedules and the vehicles stay as they were, and an index
     * out of range throws.
     */
    public void updateListForRoute(int routeIndex) {
        selectedRoute = MountainLineApplication.routeList.get(routeIndex);
        switchRouteButton.setText(selectedRoute.getName());
        visibleStops = new ArrayList<Stop2>();
        for (int i = 0; i < MountainLineApplication.stopList
                .size(); i++) {
            Stop2 tmpStop = MountainLineApplication.stopList.get(i);
            if (tmpStop.getRouteId() == selectedRoute
                    .getId()) {
                visibleStops.add(tmpStop);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
    
    @Override
    public void onLocationChanged(Location location) {
        // The location client calls this for each fix once the client is connected and updates
        // have been requested.
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            
            // A zero latitude or longitude counts as no fix: the fix is dropped and
            // currentLocation keeps its old value.
            if (latitude == 0 || longitude == 0) return;
            
            // The first fix after the toggle is switched on (or a route is chosen) draws the
            // marker with showUserLocation, but only if the toggle is on. Later fixes send
            // updateUserLocation only when the coordinates differ from the previous fix.
            if (initialLocationUpdate) {
                // If location is set from a toggle action, show location
                if (showCurrentLocationToggleState) {
                    final String showUserLocationCall = "javascript:showUserLocation(" + latitude + "," + longitude + ")";
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (webMapView != null) {
                                    webMapView.loadUrl(showUserLocationCall);
                                }
                            }
                        }); // end run override
                    }
                    // Cleared only once the marker has been drawn, so fixes that arrive while the
                    // toggle is off keep the next shown fix the first one.
                    initialLocationUpdate = false;
                }
            }
            else {
                // only update user location if the coordinates have changed
                if (currentLocation != null
                        && ((currentLocation.getLatitude() != latitude) || (currentLocation
                                .getLongitude() != longitude))) {
                    // Example: a previous fix of (42.1, -72.5) and a new one of (42.2, -72.5) send
                    // updateUserLocation(42.2,-72.5); a repeated (42.1, -72.5) sends nothing.
                    final String updateUserLocationCall = "javascript:updateUserLocation("
                            + latitude + "," + longitude + ")";
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (webMapView != null) {
                                    webMapView
                                            .loadUrl(updateUserLocationCall);
                                }
                            }
                        }); // end run override
                    }

                }
            }
            // Every non-zero fix is stored, including the first one, so that the next fix is
            // compared against it.
            currentLocation = location;
        }
    }
    
    /*
     * Called by Location Services if the attempt to Location Services fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w(TAG, "onConnectionFailed");
        // A resolvable error opens Google Play services' resolution screen, and its result comes
        // back to onActivityResult under this request code.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, MountainLineApplication.LOCATION_CONNECTION_FAILURE_RESOLUTION_REQUEST);
                /*
                 * Thrown if Google Play services canceled the original PendingIntent
                 */
            }
            catch (IntentSender.SendIntentException e) {
                // Log the error
                Log.e(TAG, e.getMessage());
            }
        }
        else {
            // Each error code is checked on its own and shows a short toast; a code not listed
            // here shows nothing.
            if (connectionResult.getErrorCode() == ConnectionResult.DEVELOPER_ERROR) {
                Toast.makeText(this, "developer error", Toast.LENGTH_SHORT).show();
            }
            if (connectionResult.getErrorCode() == ConnectionResult.INTERNAL_ERROR ) {
                Toast.makeText(this, "internal error", Toast.LENGTH_SHORT).show();
            }
            if (connectionResult.getErrorCode() == ConnectionResult.INVALID_ACCOUNT ) {
                Toast.makeText(this, "invalid account", Toast.LENGTH_SHORT).show();
            }
            if (connectionResult.getErrorCode() == ConnectionResult.LICENSE_CHECK_FAILED ) {
                Toast.makeText(this, "license check failed", Toast.LENGTH_SHORT).show();
            }
            if (connectionResult.getErrorCode() == ConnectionResult.NETWORK_ERROR ) {
                Toast.makeText(this, "network error", Toast.LENGTH_SHORT).show();
            }
            if (connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED ) {
                Toast.makeText(this, "resolution required", Toast.LENGTH_SHORT).show();
            }
            if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_DISABLED ) {
                Toast.makeText(this, "service disabled", Toast.LENGTH_SHORT).show();
            }
            if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_INVALID ) {
                Toast.makeText(this, "service invalid", Toast.LENGTH_SHORT).show();
            }
            if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_MISSING ) {
                Toast.makeText(this, "service missing", Toast.LENGTH_SHORT).show();
            }
            if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ) {
                Toast.makeText(this, "service version update required", Toast.LENGTH_SHORT).show();
            }
            if (connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ) {
                Toast.makeText(this, "sign in required", Toast.LENGTH_SHORT).show();
            }
            if (connectionResult.getErrorCode() == ConnectionResult.SUCCESS ) {
                Toast.makeText(this, "success", Toast.LENGTH_SHORT).show();
            }
        }
    }
  
    /*
     * Called by Location Services when the request to connect the client
     * finishes successfully. Starts periodic location updates.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Log the connection hint
        if (bundle != null)
            Log.d(TAG, bundle.toString());
            // The if above covers only the Log line, so the request is always made, whether or not
            // a bundle is given.
            LocationRequest locationRequest = LocationRequest.create();
            // Asks for a new fix every 5000 ms, that is every five seconds.
            locationRequest.setInterval(5000);
            // locationClient is the client that toggleCurrentLocation connected; fixes arrive at
            // onLocationChanged.
            locationClient.requestLocationUpdates(locationRequest, this);
    }

    /*
     * Called by Location Services if the connection to the
     * location client drops because of an error.
     */
    @Override
    public void onDisconnected() {
        // A drop leaves the toggle state as it is but removes the marker from the map.
        Log.d(TAG, "location service disconnected");
        // The callbacks are unregistered, so this client reports no further connection events to
        // the activity.
        locationClient.unregisterConnectionCallbacks(this);
        // The handler is null after onDestroy, and then nothing is posted.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (webMapView != null) {
                        webMapView
                                .loadUrl("javascript:clearUserLocation()");
                    }
                }
            }); // end run override
        }
    }

    private void toggleCurrentLocation() {

        // Switching on creates and connects a new location client; switching off disconnects it
        // and clears the marker.
        if (!showCurrentLocationToggleState) {
            showCurrentLocationToggleButton
                    .setBackgroundResource(R.drawable.current_location_active_background);
            showCurrentLocationToggleState = true;
            // The next fix draws the marker with showUserLocation instead of moving one.
            initialLocationUpdate = true;

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(5000);

            // Create a new location client to connect to Google Play Services
            locationClient = new LocationClient(this, this, this);
            // Connecting is asynchronous: onConnected requests updates, or onConnectionFailed
            // reports the error.
            locationClient.connect();
        } else {
            showCurrentLocationToggleButton
                    .setBackgroundResource(R.drawable.current_location_inactive_background);
            // From here on, onLocationChanged stores fixes but sends nothing to the map.
            showCurrentLocationToggleState = false;

            // locationClient is non-null here, because the only path that sets the toggle state to
            // true also assigns the client.
            if (locationClient.isConnected()) {
                locationClient.disconnect();
            }

            // Removes the user's marker from the map.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webMapView != null) {
                            webMapView
                                    .loadUrl("javascript:clearUserLocation()");
                        }
                    }
                }); // end run override
            }
        }
    }

    /**
     * hide the StopInfo view
     */
    private void hideStopInfo() {
        // Posted, because it is also reached from code that is not on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.stopinfo_content_layout).setVisibility(
                        View.GONE);
            }
        });
    }

    /**
     * display the selected route and its stops on the map
     */
    private void drawRoute() {
        // With no route selected, as after an empty route list, nothing is drawn.
        if (this.selectedRoute != null){
        
        // The route's own JSON form goes to the page as the first argument.
        final String coordinatesString = this.selectedRoute.toJSON2();
        
        // build a JSON array of the visible stops
        final StringBuilder stopsStringBuilder = new StringBuilder();
        
        // Builds a JSON array of the stops' JSON. Example: two stops give "[s1,s2]"; no stops give
        // "[]", which still draws the route line.
        stopsStringBuilder.append("[");
        
        if (!visibleStops.isEmpty()) {
            for (int i = 0; i < visibleStops.size(); i++) {
                stopsStringBuilder.append(visibleStops.get(i)
                        .toJSON());
                // this is not the last item so add
                // a comma
                if (i < visibleStops.size() - 1) {
                    stopsStringBuilder.append(",");
                }
            }
        } else {
            Log.i(TAG, "calling drawRoute while no stops found...");
        }
        
        stopsStringBuilder.append("]");
        
        // drawRoute is also called from the bridge's mapReady on a WebView thread, so the page
        // call is posted to the UI thread.
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                webMapView.loadUrl("javascript:addRouteWithStops("
                        + coordinatesString + ","
                        + stopsStringBuilder.toString() + ")");
            }
        });
       }
    } //End of drawRoute method

    /**
     * Updates all the units and redraws them
     */
    public void loadUnits() {
         // Builds an object literal keyed by list index, for example {0:{unitName:'Bus
         // 1',latitude:42.1,longitude:-72.5,speed:30},1:{...}}; the keys match the index that
         // refresh passes to updateUnit.
         StringBuilder json = new StringBuilder("{");
      
         // Apostrophes in a unit name are replaced by an HTML entity so that they cannot close the
         // single-quoted string in the literal.
         for (int i = 0; i < visibleVehicles.size(); i++) {
             json.append(Integer.toString(i))
                 .append(":{unitName:'")
                 .append(visibleVehicles.get(i).getUnitName().replace("'", "&lsquo;"))
                 .append("',")
                 .append("latitude:")
                 .append(Float.toString(visibleVehicles.get(i).getLatitude()))
                 .append(",longitude:")
                 .append(Float.toString(visibleVehicles.get(i).getLongitude()))
                 .append(",speed:")
                 .append(Short.toString(visibleVehicles.get(i).getSpeed()));
            
             json.append("}");
             
             // Commas go between entries only, so the last entry has none; an empty list gives
             // "{}".
             if (i < visibleVehicles.size() - 1) {
                 json.append(",");
             }
         }
         
         
        json.append("}");
        
        // The object is passed to the page's setUnits together with the flag false.
        final String loadUnitsCall = "javascript:setUnits(" + json.toString() + ", false)";

        // loadUnits is called from the bridge's routeReady on a WebView thread, so the page call
        // is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                webMapView.loadUrl(loadUnitsCall);
            }
        });
    } // end loadUnits method

    private void loadStops() {
        if (!visibleStops.isEmpty()) {
            // Store stop info as JSON data within string
            final StringBuilder loadStopsCall = new StringBuilder();
            loadStopsCall.append("[");
            for (int i = 0; i < visibleStops.size(); i++) {
                if (i > 0) {
                    loadStopsCall.append(",");
                }
                loadStopsCall.append(visibleStops.get(i).toJSON());
            }
            loadStopsCall.append("]");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    webMapView.loadUrl("javascript:setStops(" + loadStopsCall.toString()
                            + ")");
                    Log.d(TAG, "setting stops" + String.valueOf(loadStopsCall));
                }
            });
            
        }

    }

    public class MapJavaScriptInterface {
        private static final String TAG = "MapJavaScriptInterface";
        Context mContext;

        /** Instantiate the interface and set the context */
        MapJavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Lets the page write lines to the Android log.
         */
        @JavascriptInterface
        public void logger(String logline) {

            Log.d(TAG, logline);

        } // end logger

        @JavascriptInterface
        public void showUnitDetail(final String extra) {
            // no unit detail is shown

        }

        /**
         * Reads the stop id from the second comma-separated field. Example: "a,42" shows stop 42.
         * An empty or one-field string is ignored, and a non-numeric id throws
         * NumberFormatException.
         */
        @JavascriptInterface
        public void showStopDetail(final String extra) {
            String showIds[];
            int indexId = 0;

            if (TextUtils.isEmpty(extra)) {
                return;
            }

            // the second value is the stop id
            showIds = extra.split(",");

            if (showIds.length >= 2) {
                indexId = Integer.parseInt(showIds[1]);
            } else {
                return;
            }

            // Only the first stop with that id is shown; an id with no match changes nothing.
            for (final Stop2 stop : MountainLineApplication.stopList) {
                if (stop.getId() == indexId) {

                    // The detail views have to be filled on the UI thread.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.stopinfo_displayname_value_textview))
                                    .setText(String.valueOf(stop.getDisplayNumber()));
                            ((TextView) findViewById(R.id.stopinfo_name_value_textview))
                                    .setText(stop.getName());
                            ((TextView) findViewById(R.id.stopinfo_address_value_textview))
                                    .setText(stop.getAddress());

                            findViewById(R.id.stopinfo_content_layout).setVisibility(
                                    View.VISIBLE);
                        }
                    });

                    break;
                }
            }

        } // end showStopDetail

        /**
         * Passes the page's zoom level to the MapWebView; a non-numeric level throws when the
         * posted runnable runs on the UI thread.
         */
        @JavascriptInterface
        public void zoomLevelChanged(final String newLevel) {


            if (webMapView == null) {
                Log.e(AllUnitsMapActivity.TAG, "webMapView is null");
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    webMapView.setZoomLevel(Integer.parseInt(newLevel));
                    Log.d(TAG, "zoom level set to: " + newLevel);
                }
            });

        } // end zoomLevelChanged method

        /**
         * The page reports that its map exists; only now can the route be drawn onto it.
         */
        @JavascriptInterface
        public void mapReady() {

            Log.d(TAG, "map is ready.");
            // Only set here; nothing in this activity reads it.
            mapInitialized = true;
            // Runs on the bridge thread; drawRoute posts its page call to the UI thread.
            drawRoute();
        } // end mapReady method

        /**
         * The page reports that its units are placed; updates resume if there are vehicles to
         * track.
         */
        @JavascriptInterface
        public void unitsReady() {

            Log.d(TAG, "units are ready.");
            // From here on, refresh may send updateUnit calls.
            vehiclesInitialized = true;
            if (!visibleVehicles.isEmpty()) {
                setCanUpdate(true);
            }
        } // end unitsReady method

        /**
         * The page reports that the route is drawn; next the vehicles are sent.
         */
        @JavascriptInterface
        public void routeReady() {
            Log.d(TAG, "route is ready");
            // Route Initialized
            routeInitialized = true;

            // Must come before the flag is set, so that the page has its units before refresh can
            // address them by index.
            loadUnits();

            // Set right after setUnits is posted, so refresh is allowed before the page calls
            // unitsReady.
            vehiclesInitialized = true;
        } // end routeReady

    } // end MapJavaScriptInterface class

    /**
     * Reacts to two broadcasts: a finished route check, which may start a reload, and finished
     * route loading, which reselects the route and rebuilds the map.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    MountainLineApplication.ROUTES_CHECK_READY_ACTION)) {
                // The extra's key carries the package name as its prefix; a missing extra counts
                // as no change.
                boolean routesChanged = intent.getBooleanExtra(
                        context.getPackageName() + ".routesChanged", false);

                // Only changed routes are reloaded, and updates stay off while that happens.
                if (routesChanged) {
                    LiveActivity.setCanUpdate(false);
                    dataSource.initializeRoutes(context, false);
                } 
            } else if (intent.getAction().equals(
                        MountainLineApplication.ROUTES_READY_ACTION)) {
                // The route is searched for by id, because the reloaded list can hold different
                // objects in a different order.
                boolean selectedRouteStillExists = false;
                
                if (selectedRoute != null) {
                    for (Route route : MountainLineApplication.routeList) {
                        if (route.getId() == selectedRoute.getId()) {
                            selectedRouteStillExists = true;
                            // Remembers where the route now sits, so the selection below keeps it.
                            selectedRouteIndex = MountainLineApplication.routeList.indexOf(route);
                            break;
                        }
                    }
                }
                
                // The selected route stays selected, at its new index, when its id is still
                // present. Otherwise selection falls back to the first route.
                setSelectedRoute(selectedRouteStillExists ? selectedRouteIndex : 0);
                // The vehicles are chosen again from the schedules of the route that was just
                // selected.
                setVisibleVehicles();
                
                // Reloads the map page, which runs the chain again: getMap, mapReady and
                // drawRoute, then routeReady and loadUnits.
                dataReady();
                
                
            }
        }
    } // end LocalBroadcastReceiver
    
} // end Class
