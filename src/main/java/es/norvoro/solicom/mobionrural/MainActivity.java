/*
 * On first start this screen stores a random UUID in its private preferences, and it asks for fine
 * and coarse location unless fine is already granted. The configuration button sends the stored
 * id, e-mail and phone number to ConfigurationActivity and waits for its result. onActivityResult
 * writes the returned e-mail and phone number back into the same preferences. The trip button
 * sends the id and the passenger count to TripActivity. Each preference key string also serves as
 * the extra's name, so both sides must read the same string resources.
 */
package es.norvoro.solicom.mobionrural;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.UUID;

// The start: keeps the phone's id and registration, opens the configuration and starts trips
public class MainActivity extends AppCompatActivity {

    /**
     * Request codes let onActivityResult tell the configuration result apart from other results.
     */
    private static final int REQUEST_CONFIGURATION = 1;
    private static final int REQUEST_LOCATION = 2;

    private SharedPreferences mPreferences;
    private EditText mEditTextPassengers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // getPreferences gives a private file of this activity's own, and the tests read that same
        // file through main.getPreferences.
        mPreferences = getPreferences(MODE_PRIVATE);
        // The contains check means the id is made only on the first launch, and every later launch
        // reuses it.
        if (!mPreferences.contains(getString(R.string.phone_uuid_key))) {
            mPreferences.edit().putString(getString(R.string.phone_uuid_key), UUID.randomUUID().toString()).apply();
        }

        // Only the fine permission is checked, but coarse is requested alongside it in the same
        // dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION);
        }

        mEditTextPassengers = findViewById(R.id.editText_passengers);

        findViewById(R.id.button_configuration).setOnClickListener(v -> {
            Intent intent = new Intent(this, ConfigurationActivity.class);
            putPreference(intent, R.string.phone_uuid_key);
            putPreference(intent, R.string.user_email_key);
            putPreference(intent, R.string.phone_number_key);
            startActivityForResult(intent, REQUEST_CONFIGURATION);
        });

        findViewById(R.id.button_start_trip).setOnClickListener(v -> {
            String passengers = mEditTextPassengers.getText().toString();
            Intent intent = new Intent(this, TripActivity.class);
            putPreference(intent, R.string.phone_uuid_key);
            // An empty field gives 0 passengers and "2" gives 2, so the extra is always an int.
            intent.putExtra(getString(R.string.phone_passangers_key),
                    passengers.isEmpty() ? 0 : Integer.parseInt(passengers));
            startActivity(intent);
        });
    }

    /**
     * Copies a stored string into the intent under the same key; it is null when nothing is stored
     * yet, for example the e-mail before any registration.
     */
    private void putPreference(Intent intent, int keyId) {
        String key = getString(keyId);
        intent.putExtra(key, mPreferences.getString(key, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An unregistration brings null extras, which remove the e-mail and phone number
        if (requestCode == REQUEST_CONFIGURATION && resultCode == RESULT_OK && data != null) {
            String emailKey = getString(R.string.user_email_key);
            String phoneKey = getString(R.string.phone_number_key);
            mPreferences.edit()
                    .putString(emailKey, data.getStringExtra(emailKey))
                    .putString(phoneKey, data.getStringExtra(phoneKey))
                    .apply();
        }
    }
}
