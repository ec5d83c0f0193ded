/*
 * Shows the trip on an osmdroid map. loadMaps must run first: it loads osmdroid's configuration
 * from the default shared preferences, sets the user agent to the package name, enables
 * multi-touch and sets zoom 15. Each later updateCurrentPosition call moves one marker to the fix
 * and centres the map there.
 */
package es.norvoro.solicom.mobionrural;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

// The trip's map: centred on the vehicle, with one marker where it is
public class OSMMap {

    private static final double START_ZOOM = 15.0;

    private final MapView mMapView;
    private final Context mContext;
    private Marker mMarker;

    public OSMMap(MapView mapView, Context context, Activity activity) {
        mMapView = mapView;
        mContext = context;
    }

    public void loadMaps() {
        Configuration.getInstance().load(mContext, PreferenceManager.getDefaultSharedPreferences(mContext));
        Configuration.getInstance().setUserAgentValue(mContext.getPackageName());
        mMapView.setMultiTouchControls(true);
        mMapView.getController().setZoom(START_ZOOM);
    }

    public void updateCurrentPosition(Location location) {
        GeoPoint position = new GeoPoint(location.getLatitude(), location.getLongitude());
        // The marker is created lazily on the first fix and then reused, so the overlays hold at
        // most one marker.
        if (mMarker == null) {
            mMarker = new Marker(mMapView);
            mMapView.getOverlays().add(mMarker);
        }
        mMarker.setPosition(position);
        mMapView.getController().setCenter(position);
        // invalidate forces a redraw so the moved marker and centre appear at once.
        mMapView.invalidate();
    }
}
