/*
 * Runs a trip screen that shows the current coordinates and passenger count on a map, starts a
 * background GPS recorder service, and receives its fixes as LocationEvent posts on the default
 * EventBus. onCreate reads the phone id and passenger count from the launching intent, creates the
 * communication channel, a random trip id and the map, registers on the bus and starts the
 * service; onDestroy stops the service and unregisters. Each accepted fix is stored as a
 * seven-value record, drawn on the map, sent to the server as a "C" message, and then checked by
 * isPhoneStopped, which may send an "E" message and close the screen. The record list and its
 * counter are shared by the storing path and the stop check.
 */
package es.norvoro.solicom.mobionrural;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;

/**
 * The screen's lifetime is the trip's lifetime: the End button, the back key and stop detection
 * all finish it, and onDestroy then stops RecorderService.
 */
public class TripActivity extends AppCompatActivity  {

    // For debugging
    private static final String TAG = TripActivity.class.getSimpleName();

    public static final String CHANNEL_STOPPED_VEHICLE = "Stopped Vehicle";

    // Actions
    public static final String RESUME_ACTION = "es.norvoro.solicom.mobion.RESUME_ACTION";

    /**
     * Shared by every send thread started from updatePositionServer and isPhoneStopped, so
     * SendDatagram runs on those background threads, not on the UI thread.
     */
    Communication mCommunicationChannel;

    private MapView mMapViewOnScreen;
    /**
     * Stays null if the launching intent lacks the extra; it is placed right after the type letter
     * in every message.
     */
    private String mPhoneIdStr = null;
    /**
     * Defaults to 0 when the extra is missing; it is sent as "0" followed by its decimal digits,
     * so 3 becomes 03 and 12 becomes 012.
     */
    private int mPhonePassangers;

    private TextView mTextViewPassengers;
    private TextView mLat, mLon;
    private Button mButtonEnd;
    private OSMMap mOSMMap;
    /**
     * One random id per activity creation, appended to each C message.
     */
    private UUID mTripId;
    /**
     * Wall-clock millis of the last stored record; -1 means nothing is stored yet, so the first
     * event is always stored.
     */
    private long mLastLocationTimeStored;
    /**
     * Each inner list holds lat, lon, alt, accuracy, bearing, speed and fix time in ms, in that
     * order; isPhoneStopped reads indexes 0, 1, 5 and 6.
     */
    private List<List<Double>> mLocationList  = new ArrayList<List<Double>>();
    /**
     * Incremented together with each add in onLocationChange, so it always equals
     * mLocationList.size().
     */
    private int mNLocs = 0;

    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Request those of the given permissions that are not granted yet.
     */
    private void requestPermissionsIfNecessary(String[] permissions) {
        // Only permissions not yet granted are collected, so the system dialog is skipped entirely
        // when nothing is missing.
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                permissionsToRequest.add(permission);
                Log.i(TAG, permission);
            } 
        }
        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[0]),
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Orientation is fixed before super.onCreate so the screen stays portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);


        // Background location access needs its own permission.

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

                // Create dialog
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setCancelable(true);
                alertBuilder.setTitle(R.string.bacckground_access_needed_tit);
                alertBuilder.setMessage(R.string.bacckground_access_needed_expl);
                // Only the positive button requests the permission; cancelling the dialog leaves
                // background location ungranted, and onCreate continues either way.
                alertBuilder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissionsIfNecessary(new String[] {
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION});
                            }
                        });

                AlertDialog alert = alertBuilder.create();
                // show it
                alert.show();
            }
            else {
                // No explanation needed, we can request the permission.
                requestPermissionsIfNecessary(new String[] {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION});
            }
        }

        // Both extras are looked up by string-resource keys, so the launching code must use the
        // same resource strings.
        mPhoneIdStr = getIntent().getStringExtra(
                getString(R.string.phone_uuid_key));

        mPhonePassangers = getIntent().getIntExtra(
                getString(R.string.phone_passangers_key),0);

        mButtonEnd = findViewById(R.id.button_end);
        mTextViewPassengers = findViewById(R.id.textview_passengers);
        String translatedpassa = getString(R.string.passengers);
        mTextViewPassengers.setText(String.valueOf(mPhonePassangers) + " " +
                translatedpassa);
        mLat = findViewById(R.id.textview_lat);
        mLon = findViewById(R.id.textview_lon);

        // Reset so the first location event is stored regardless of the clock.
        mLastLocationTimeStored = -1;

        // Communications
        mCommunicationChannel = new Communication(
                Constants.SERVERIP, Constants.SERVERPORT, 10, 5000, 4800);

        // Trip ID
        mTripId = UUID.randomUUID();

        mButtonEnd.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.d(TAG, "End pressed");
                        // Routing End through onBackPressed gives ending the trip the same path as
                        // the back key, finishing the activity and reaching onDestroy.
                        onBackPressed();
                    }
                }
        );

        // Check if GPS locations are enabled. If not ask for locations
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked. The dialog does not block, so the map setup and the
        // service start below still run, and Cancel later finishes the activity.
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gps_enabled) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.gps_needed)
                    .setMessage(R.string.gps_must_be_enabled)
                    .setPositiveButton(R.string.enable_gps,
                            (dialog, which) -> enableLocationSettings())
                    .setNegativeButton(R.string.cancel,
                            (dialog, which) -> finish())
                    .show();

        }

        mMapViewOnScreen = findViewById(R.id.mapview_trip_map);
        mMapViewOnScreen.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mOSMMap = new OSMMap(mMapViewOnScreen, getApplicationContext(),this);
        mOSMMap.loadMaps();


        // EventBus throws if an object registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Start GPS recorder service
        startRecorderService();

    }

    /*
        Global
            Method invoked when kill Activity
    */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "OnDestroy");
        super.onDestroy();

        // Kill GPS Recorder Service
        Intent serviceIntent = new Intent(this, RecorderService.class);
        // Stopping the service ends the location stream, and unregistering afterwards stops
        // onLocationChange calls on this destroyed instance.
        stopService(serviceIntent);
        // Unregister EventBus subscription
        EventBus.getDefault().unregister(this);
    }


    /*
        Global
            Enable location settings
    */
    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }


    /*
        Global
            Check if service already running
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // On newer Android versions this list is limited to the caller's own services, which is
        // enough here because only RecorderService is looked for, matched by class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Log.d(TAG, "Service running foud: " + service.service.getClassName());
            if (service.service.getClassName().equals(serviceClass.getName())) {
                Log.d(TAG, "Service already running .................");
                return true;
            }
        }
        Log.d(TAG, "Service not running");
        return false;
    }


    /*
        Global
            Start GPS recorder
     */
    private void startRecorderService() {

        Log.d(TAG,"startRecorderService");
        if (!isServiceRunning(RecorderService.class)) {
            Intent serviceIntent = new Intent(this, RecorderService.class);
            // ContextCompat uses startForegroundService on API 26 and above, where the service
            // must promptly call startForeground, and plain startService below that.
            ContextCompat.startForegroundService(this,serviceIntent);
        } else {
            Log.d(TAG,"Service Already Running");

        }
    }

    // Receiving GPS Event
    @Subscribe
    public void onLocationChange(LocationEvent e) {

        // With no threadMode given, EventBus calls this on the thread that posted the event.
        double lat, lon;
        List<Double> locs = new ArrayList<>();

        // Update GPS information
        lat = e.location.getLatitude();
        lon = e.location.getLongitude();

        DecimalFormat df = new DecimalFormat("###.######");

        // The labels update on every event; only the branch below is throttled.
        mLat.setText(String.valueOf(df.format(lat)));
        mLon.setText(String.valueOf(df.format(lon)));

        Log.d(TAG,"Location: " + String.valueOf(lat) + " " + String.valueOf(lon));

        // Only store location in intervals of 20 sec
        if ((mLastLocationTimeStored == -1) || (System.currentTimeMillis() > mLastLocationTimeStored + Constants.UPDATE_STORE_INTERVAL)) {

            // lat, lon, alt, accuracy, bearing, speed, time
            locs.add(e.location.getLatitude());
            locs.add(e.location.getLongitude());
            locs.add(e.location.getAltitude());
            locs.add((double) e.location.getAccuracy());
            locs.add((double) e.location.getBearing());
            locs.add((double) e.location.getSpeed());
            locs.add((double) e.location.getTime());

            // A record is kept only when the last one is more than Constants.UPDATE_STORE_INTERVAL
            // ms old, so the map, the server update and the stop check all run at that rate rather
            // than once per fix.
            mLocationList.add(locs);
            mNLocs++;

            Log.i(TAG,String.valueOf(lat) + " " + String.valueOf(lon) + "stored");
            // The throttle uses the device clock at storing time, not the fix time saved at index
            // 6.
            mLastLocationTimeStored = System.currentTimeMillis();

            mOSMMap.updateCurrentPosition(e.location);
            Log.d(TAG,"Location updated: " + String.valueOf(lat) + " " + String.valueOf(lon));

            // Update Server
            updatePositionServer(e);

            // Called after the add, so the newest record is part of the window.
            isPhoneStopped();

        }
    }

    /**
     * Compares the last 30 stored records, each against its predecessor, so more than 31 records
     * are needed; with mNLocs=40 the base is record 9 and the steps cover records 10 to 39. A step
     * counts as stopped when its computed speed is below 1.5 m/s, and the phone counts as stopped
     * when more than 25.5 steps, so at least 26, are stopped.
     */
    public void isPhoneStopped(){

        double vstop = 1.5;
        int npos = 30;
        double percpos = 0.85;
        double dist,vel,storedspeed,timelapse,nextlat,nextlon,nexttime, prevlat, prevlon, prevtime;
        int nposstopped = 0;

        if (mNLocs > npos + 1){
            // Position before the objective interval
            prevlat = mLocationList.get(mNLocs - npos - 1).get(0);
            prevlon = mLocationList.get(mNLocs - npos - 1).get(1);
            prevtime = mLocationList.get(mNLocs - npos - 1).get(6);

            for (int i = mNLocs - npos; i < mNLocs; i++){

                nextlat = mLocationList.get(i).get(0);
                nextlon = mLocationList.get(i).get(1);
                nexttime = mLocationList.get(i).get(6);

                Log.i(TAG, String.valueOf(prevlat) + " " + String.valueOf(prevlon) + " " + String.valueOf(nextlat) + " " + String.valueOf(nextlon) + " ");

                dist = findDistance(prevlat,prevlon,nextlat, nextlon);

                // Time is in milisecond. Time lapse in seconds
                timelapse = (nexttime-prevtime)/1000.0;

                // For example, 12 m between fixes 20 s apart gives 0.6 m/s, which counts as
                // stopped. Equal fix times give Infinity, or NaN for zero distance, and neither
                // compares below 1.5.
                vel = dist/timelapse;

                // Only logged; the decision uses the computed speed.
                storedspeed = mLocationList.get(i).get(5);

                Log.i(TAG,"Computed Speed, stored speed and time lapse " + String.valueOf(vel) + " - " + String.valueOf(storedspeed) + " - " + String.valueOf(timelapse));


                // Count positions whose speed is below the stop threshold
                if (vel < vstop){
                    nposstopped++;
                }

                prevlat = nextlat;
                prevlon = nextlon;
                prevtime = nexttime;
            }

            Log.i(TAG, "Positions considered stopped " + String.valueOf(nposstopped) + " -" + String.valueOf(npos*percpos));

            if (nposstopped>npos*percpos) {

                Log.i(TAG, "Phone stopped");

                Toast.makeText(this, R.string.stopped_phone_detected, Toast.LENGTH_LONG).show();

                // Warn server

                String mensajeStop = "E" + mPhoneIdStr + Utils.getISO8601Timestamp();

                // The E message carries the type letter, the phone id and a timestamp, with no
                // coordinates.
                class SendMessageThread implements Runnable {
                    String mMensaje;
                    public SendMessageThread(String mensaje) {
                        mMensaje = mensaje;
                    }

                    @Override
                    public void run() {
                        Log.i(TAG, "..........." + mMensaje);
                        mCommunicationChannel.SendDatagram(mMensaje);
                    }
                }

                SendMessageThread sendTask = new SendMessageThread(mensajeStop);
                Thread thread = new Thread(sendTask);
                thread.start();

                // Called right after the thread starts, so the send runs independently of the
                // closing activity, and onDestroy then stops the recorder.
                finish();

            }

        }
    }

    /**
     * Haversine distance on a 6371 km sphere, returned in metres. For two points 0.001 degrees of
     * latitude apart on one meridian, dLat is about 1.745e-5 rad, c is about the same, and d is
     * about 111.2 m.
     */
    public double findDistance(double latitude0, double longitude0,
                                  double latitude1, double longitude1 ){
        double dLat, dLon, lat0, lon0, lat1, lon1, sindLat, sindLon, a, c, d;
        double earthRadius = 6371; // KM

        // Convert to radians
        lat0 = Math.toRadians(latitude0);
        lon0 = Math.toRadians(longitude0);

        lat1 = Math.toRadians(latitude1);
        lon1 = Math.toRadians(longitude1);

        dLat = lat1-lat0;
        dLon = lon1-lon0;

        sindLat = Math.pow(Math.sin(dLat / 2),2);
        sindLon = Math.pow(Math.sin(dLon/ 2) ,2);

        a = sindLat + Math.cos(lat0) * Math.cos(lat1) * (sindLon);
        c = 2 * Math.asin(Math.sqrt(a));

        d = earthRadius * c * 1000.0; // Distance in m

        return d;
    }

    public void updatePositionServer(LocationEvent e) {

        String mensaje;
        double lat, lon;

        lat = e.location.getLatitude();
        lon = e.location.getLongitude();

        // The pattern pads to three integer digits and six decimals: 40.4167754 becomes 040.416775
        // and -3.7037902 becomes -003.703790, and the replace turns a locale's comma separator
        // into a dot.
        DecimalFormat format3digits = new DecimalFormat("000.000000");
        String slat  = format3digits.format(lat).replace(",",".");
        String slon  = format3digits.format(lon).replace(",",".");

        // Create message
        mensaje  = "C" + mPhoneIdStr + Utils.getISO8601Timestamp();
        // Non-negative values get an explicit plus sign, so each coordinate field is a sign plus
        // ten characters, for example +040.416775.
        mensaje += (slat.contains("-"))? slat: "+" + slat;
        mensaje += (slon.contains("-"))? slon: "+" + slon;
        // A constant field follows the coordinates; the stored altitude is not sent.
        mensaje += "+000000.000";
        // The UUID is appended in its 36-character text form.
        mensaje += mTripId;
        mensaje += "0" + String.valueOf(mPhonePassangers);

        Log.i(TAG, "Sending .........................................");

        // Each message gets its own short-lived thread, and nothing orders successive sends.
        class SendMessageThread implements Runnable {
            String mMensaje;
            public SendMessageThread(String mensaje) {
                mMensaje = mensaje;
            }

            @Override
            public void run() {
                Log.i(TAG, "..........." + mMensaje);
                mCommunicationChannel.SendDatagram(mMensaje);
            }
        }

        SendMessageThread sendTask = new SendMessageThread(mensaje);
        Thread thread = new Thread(sendTask);
        thread.start();

    }


}
