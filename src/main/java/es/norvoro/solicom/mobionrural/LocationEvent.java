/*
 * Wraps one Location in a mutable public field.
 */
package es.norvoro.solicom.mobionrural;

import android.location.Location;

public class LocationEvent {

    public Location location;

    public LocationEvent(Location loc) {
        this.location = loc;
    }

}
