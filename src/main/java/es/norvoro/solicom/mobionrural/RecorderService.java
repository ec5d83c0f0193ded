/*
 * A started, unbound service that runs while a trip records. onStartCommand creates the
 * notification channel, goes to the foreground with an ongoing notification that reopens
 * TripActivity, and registers a GPS listener. The listener turns each fix into a LocationEvent on
 * the default EventBus, where the trip screen picks it up. onDestroy removes the listener, so
 * stopping the service stops the fixes.
 */
package es.norvoro.solicom.mobionrural;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

// Records the trip: posts each GPS fix on EventBus while TripActivity runs
public class RecorderService extends Service {

    private static final String TAG = RecorderService.class.getSimpleName();
    private static final int NOTIFICATION_ID = 1;

    private LocationManager mLocationManager;
    /**
     * The listener is kept in a field so the same instance can be passed to removeUpdates in
     * onDestroy.
     */
    private final LocationListener mLocationListener =
            location -> EventBus.getDefault().post(new LocationEvent(location));

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // The channel id also serves as its visible name, and low importance keeps the
        // notification silent.
        notificationManager.createNotificationChannel(new NotificationChannel(
                TripActivity.CHANNEL_STOPPED_VEHICLE, TripActivity.CHANNEL_STOPPED_VEHICLE,
                NotificationManager.IMPORTANCE_LOW));

        // Tapping the notification brings back the running trip
        Intent resumeIntent = new Intent(this, TripActivity.class)
                .setAction(TripActivity.RESUME_ACTION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Notification notification = new Notification.Builder(this, TripActivity.CHANNEL_STOPPED_VEHICLE)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_short_name))
                .setContentText(getString(R.string.recording_trip))
                .setContentIntent(PendingIntent.getActivity(this, 0, resumeIntent, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
        // Running in the foreground keeps the service and its GPS updates alive while the trip
        // screen is in the background.
        startForeground(NOTIFICATION_ID, notification);

        mLocationManager = getSystemService(LocationManager.class);
        // A minimum distance of 0 delivers fixes even when the phone does not move, which the
        // stopped-vehicle test depends on.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, Constants.GPS_UPDATE_INTERVAL, 0, mLocationListener);
        // START_STICKY asks Android to restart the service if it is killed; the intent argument is
        // not read, so a null intent on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The null check covers a service destroyed before onStartCommand ever ran.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
