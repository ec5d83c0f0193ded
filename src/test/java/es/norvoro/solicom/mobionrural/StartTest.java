/*
 * Finds the launcher activity the way a launcher does and checks its first screen. It opens that
 * activity with the launch intent, then checks the three controls, the location permission request
 * and a 36-character phone id. A second launch must find the same id.
 */
package es.norvoro.solicom.mobionrural;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start, as a launcher opens it; the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The activity is looked up through the package manager, so the test follows the manifest
        // instead of naming a class.
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one activity may answer the launcher intent.
        assertEquals(1, launchers.size());
        Class<? extends Activity> start = Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class);

        // setup() runs create, start and resume, which is when MainActivity makes the id and asks
        // for location.
        Activity main = Robolectric.buildActivity(start, launch).setup().get();

        assertNotNull(main.findViewById(R.id.button_configuration));
        assertNotNull(main.findViewById(R.id.button_start_trip));
        assertNotNull(main.findViewById(R.id.editText_passengers));
        // Robolectric grants nothing by default, so MainActivity must have asked for fine
        // location.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        String phoneId = main.getPreferences(Context.MODE_PRIVATE)
                .getString(main.getString(R.string.phone_uuid_key), null);
        // The standard UUID string form has 36 characters.
        assertEquals(36, phoneId.length());
        // The id is made once
        Activity again = Robolectric.buildActivity(start, launch).setup().get();
        assertEquals(phoneId, again.getPreferences(Context.MODE_PRIVATE)
                .getString(main.getString(R.string.phone_uuid_key), null));
    }
}
