/*
 * Runs a whole trip under Robolectric. Each test starts TripActivity from the main screen, starts
 * the RecorderService the activity asked for, and feeds GPS fixes through the shadow
 * LocationManager. The recorder posts those fixes to the trip screen, which sends them to a
 * LoopbackServer that never answers. The tests check the screen, the map, the messages sent, the
 * stopped-vehicle alert and the shutdown. Robolectric's clock is moved forward between fixes, so
 * minutes of driving take no real time.
 */
package es.norvoro.solicom.mobionrural;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A trip from the main screen: the recorder, the map, the positions sent, the stop alert and the end.
 * The app's classes are instrumented so that System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "es.norvoro.solicom.mobionrural")
public class TripTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager is where fixes are injected and where the recorder's listeners
     * are counted.
     */
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    private LoopbackServer server;
    private MainActivity main;
    private ActivityController<TripActivity> tripController;
    private ServiceController<RecorderService> serviceController;

    @Before
    public void setUp() throws Exception {
        // A null answer means the server only records what it gets, and every send goes
        // unanswered.
        server = new LoopbackServer(message -> null);
        // Granting both permissions up front means MainActivity asks for nothing when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        if (tripController != null) {
            // Takes a trip still open through pause, stop and destroy; tests that end it
            // themselves set the controller to null first.
            tripController.pause().stop().destroy();
        }
        if (serviceController != null) {
            serviceController.destroy();
        }
        server.close();
    }

    private TripActivity startTrip(String passengers) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editText_passengers)).setText(passengers);
        main.findViewById(R.id.button_start_trip).performClick();
        // The trip is built from the exact intent MainActivity started, extras included.
        tripController = Robolectric.buildActivity(TripActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return tripController.get();
    }

    /** Starts the service that TripActivity asked for, as Android would. */
    private RecorderService startRecorder() {
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(RecorderService.class.getName(), asked.getComponent().getClassName());
        // Robolectric does not run services on its own, so the test creates the service and
        // delivers onStartCommand.
        serviceController = Robolectric.buildService(RecorderService.class, asked).create().startCommand(0, 1);
        return serviceController.get();
    }

    /** A GPS fix, the given seconds after the previous one. */
    private void fix(long seconds, double lat, double lon) {
        // Robolectric's SystemClock.sleep moves its clock forward instead of waiting, so the fix's
        // times lie the given seconds after the previous fix.
        SystemClock.sleep(Duration.ofSeconds(seconds).toMillis());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Idling the main looper delivers the fix and lets the trip screen react before the test
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String phoneId() {
        return main.getPreferences(Context.MODE_PRIVATE).getString(main.getString(R.string.phone_uuid_key), null);
    }

    private static String text(TripActivity trip, int id) {
        return ((TextView) trip.findViewById(id)).getText().toString();
    }

    /**
     * Collects messages until 300 ms pass without one, allowing up to 1 s for the first.
     */
    private List<String> received() throws InterruptedException {
        List<String> messages = new ArrayList<>();
        for (String message = server.next(1000); message != null; message = server.next(300)) {
            messages.add(message);
        }
        return messages;
    }

    @Test
    public void startTripShowsPassengersMapAndStartsTheRecorder() {
        TripActivity trip = startTrip("2");

        Intent started = trip.getIntent();
        assertEquals(phoneId(), started.getStringExtra(trip.getString(R.string.phone_uuid_key)));
        // The passenger field's "2" arrives as the int 2, while -1 would show a missing extra.
        assertEquals(2, started.getIntExtra(trip.getString(R.string.phone_passangers_key), -1));
        assertEquals("2 passengers", text(trip, R.id.textview_passengers));
        // The trip screen also asks for background location, so fixes keep coming while it is
        // hidden.
        assertTrue(Arrays.asList(shadowOf(trip).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        MapView map = trip.findViewById(R.id.mapview_trip_map);
        // 15.0 is OSMMap's starting zoom.
        assertEquals(15.0, map.getZoomLevelDouble(), 0.0);
        // No alert appears while GPS is on.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        startRecorder();
    }

    @Test
    public void gpsOffOffersTheLocationSettings() {
        // With GPS disabled, the trip screen must offer the location settings in an alert.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TripActivity trip = startTrip("");

        // An empty passenger field reaches the screen as 0.
        assertEquals("0 passengers", text(trip, R.id.textview_passengers));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(trip).getNextStartedActivity().getAction());
    }

    @Test
    public void recordShowsStoresAndSendsPositions() throws Exception {
        TripActivity trip = startTrip("2");
        RecorderService recorder = startRecorder();
        // The recorder's foreground notification uses the trip screen's channel.
        Notification notification = shadowOf(recorder).getLastForegroundNotification();
        assertEquals(TripActivity.CHANNEL_STOPPED_VEHICLE, notification.getChannelId());
        MapView map = trip.findViewById(R.id.mapview_trip_map);

        fix(0, 39.98, -0.05);
        assertEquals("39.98", text(trip, R.id.textview_lat));
        assertEquals("-0.05", text(trip, R.id.textview_lon));
        IGeoPoint centre = map.getMapCenter();
        assertEquals(39.98, centre.getLatitude(), 1e-4);
        String sent = server.next(2000);
        assertEquals("C" + phoneId(), sent.substring(0, 37));
        assertTrue(sent.substring(37, 52).matches("\\d{8}T\\d{6}"));
        // Latitude and longitude each take 11 characters: sign, three integer digits and six
        // decimals, so 39.98 becomes +039.980000. They are followed by an 11-character field.
        assertEquals("+039.980000-000.050000+000000.000", sent.substring(52, 85));
        // The message ends with a 36-character id and the passenger count as two digits, "02" for
        // 2.
        assertTrue(sent.substring(85).matches("[0-9a-f-]{36}02"));

        // Within 20 s of the stored one: shown, neither stored nor sent
        fix(10, 40.5, -0.05);
        assertEquals("40.5", text(trip, R.id.textview_lat));
        assertNull(server.next(500));
        // The map centre did not follow the unstored fix.
        assertEquals(39.98, map.getMapCenter().getLatitude(), 1e-4);

        // This fix comes 21 s after the stored one, so it is stored, centred on and sent.
        fix(11, 40.5, 0.25);
        assertEquals(40.5, map.getMapCenter().getLatitude(), 1e-4);
        String next = server.next(2000);
        assertEquals("+040.500000+000.250000", next.substring(52, 74));
        // The id at the end stays the same for every message of one trip.
        assertEquals(sent.substring(85), next.substring(85));
    }

    @Test
    public void stoppedVehicleWarnsTheServerAndEnds() throws Exception {
        TripActivity trip = startTrip("1");
        startRecorder();

        // 31 still fixes, 21 s apart, span 630 s from the first fix to the last and leave the trip
        // running.
        for (int i = 0; i < 31; i++) {
            fix(21, 39.98, -0.05);
        }
        assertFalse(trip.isFinishing());
        // The 32nd still fix, 651 s after the first, ends the trip.
        fix(21, 39.98, -0.05);

        assertTrue(trip.isFinishing());
        assertEquals(trip.getString(R.string.stopped_phone_detected), ShadowToast.getTextOfLatestToast());
        List<String> alerts = new ArrayList<>();
        for (String message : received()) {
            if (message.startsWith("E")) {
                alerts.add(message);
            }
        }
        // Exactly one "E" alert, made of kind, phone id and timestamp with no payload, must reach
        // the server among the position messages.
        assertEquals(1, alerts.size());
        assertTrue(alerts.get(0).matches("E" + phoneId() + "\\d{8}T\\d{6}"));
    }

    @Test
    public void movingVehicleIsNotStopped() throws Exception {
        TripActivity trip = startTrip("1");
        startRecorder();

        // 0.005 degrees of latitude in 21 s is about 26 m/s
        for (int i = 0; i < 32; i++) {
            fix(21, 39.98 + i * 0.005, -0.05);
        }

        assertFalse(trip.isFinishing());
        List<String> messages = received();
        // Every fix lies 21 s after the previous one, so all 32 are sent, and none of them is an
        // alert.
        assertEquals(32, messages.size());
        for (String message : messages) {
            assertTrue(message.startsWith("C"));
        }
    }

    @Test
    public void endStopsTheRecorder() {
        TripActivity trip = startTrip("1");
        startRecorder();
        // The recorder registered exactly one GPS listener.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());

        trip.findViewById(R.id.button_end).performClick();
        assertTrue(trip.isFinishing());
        // Destroying the finished screen is what makes it stop the service and leave EventBus; the
        // controller is then set to null so tearDown skips it.
        tripController.pause().stop().destroy();
        tripController = null;

        assertEquals(RecorderService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(EventBus.getDefault().isRegistered(trip));
        // Destroying the service, as Android would after the stop request, must remove its GPS
        // listener.
        serviceController.destroy();
        serviceController = null;
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
