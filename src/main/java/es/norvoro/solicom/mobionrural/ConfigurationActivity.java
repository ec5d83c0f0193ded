/*
 * Shows the phone's identifier and lets the user enter an email and phone number, then registers
 * or unregisters them with the server. Submitting with both fields filled builds a request and
 * sends it through Communication.sendAndReceive on a worker thread. Back on the UI thread, the
 * values are returned to the caller as the activity result before the screen closes. Unregistering
 * asks for confirmation and returns null values. The channel is created in onCreate and its socket
 * is closed in onDestroy.
 */
package es.norvoro.solicom.mobionrural;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ConfigurationActivity extends AppCompatActivity {
    private static final String TAG = ConfigurationActivity.class.getSimpleName();
    private TextView mTextViewUuid;
    private TextView mTextViewConditions;
    EditText mEditTextEmail;
    EditText mEditTextPhoneNumber;
    Button mButtonSubmitConf, mButtonUnregister;
    Communication mCommunicationChannel;
    private byte[] buffer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        mTextViewUuid = findViewById(R.id.textview_uuid);
        mTextViewConditions = findViewById(R.id.textview_conditions);
        mEditTextEmail = findViewById(R.id.editText_email);
        mEditTextPhoneNumber = findViewById(R.id.editText_phone_number);

        mButtonSubmitConf = findViewById(R.id.button_submit_conf);

        // Initial values come from the launching intent and any of them may be null; null or empty
        // email and phone together hide the unregister button below.
        final String phone_uuid = getIntent().getStringExtra(getString(R.string.phone_uuid_key));
        final String user_email = getIntent().getStringExtra(getString(R.string.user_email_key));
        final String phone_number = getIntent().getStringExtra(getString(R.string.phone_number_key));

        mTextViewUuid.setText(phone_uuid);
        mEditTextEmail.setText(user_email);
        mEditTextPhoneNumber.setText(phone_number);

        mButtonUnregister = findViewById(R.id.button_unregister);

        // Unregister is offered only when something is registered: with email "" and phone null
        // the button is hidden, but either field being non-empty keeps it visible.
        if ((user_email == null || user_email.equals("")) && (phone_number == null || phone_number.equals(""))) {
            mButtonUnregister.setVisibility(View.INVISIBLE);
        }

        // Three attempts, each with the 900 ms default receive timeout of the four-argument
        // constructor.
        mCommunicationChannel = new Communication(Constants.SERVERIP, Constants.SERVERPORT, 3, 2000);

        mButtonUnregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Unregister");
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigurationActivity.this);
                builder.setTitle(R.string.app_short_name);
                builder.setMessage(R.string.sure_unregister);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        dialog.dismiss();
                        Intent intent = new Intent();
                        // Casting null to Bundle selects a putExtra overload; the caller then
                        // reads each key back as null, which marks the registration as cleared.
                        intent.putExtra(getString(R.string.phone_uuid_key), (Bundle) null);
                        intent.putExtra(getString(R.string.user_email_key), (Bundle) null);
                        intent.putExtra(getString(R.string.phone_number_key), (Bundle) null);
                        mEditTextEmail.setText("");
                        mEditTextPhoneNumber.setText("");

                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        mButtonSubmitConf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Setting");


                String user_email = mEditTextEmail.getText().toString();
                String phone_number = mEditTextPhoneNumber.getText().toString();
                Log.d(TAG, "Setting" + user_email);
                Log.d(TAG, "Setting" + phone_number);

                // Both fields must be non-empty before the server is contacted; otherwise the
                // screen closes with no result set.
                if (user_email != null && !user_email.equals("") && (phone_number != null && !phone_number.equals(""))) {
                    // Request text is 'A', the phone identifier, a timestamp, then the phone and
                    // email passed through Utils.padLeft with widths 15 and 128. sendAndReceive
                    // compares bytes 37 to 51 of this text with the reply, so the lengths of the
                    // fields before the timestamp decide what gets checked.
                    final String mensaje = 'A' + phone_uuid + Utils.getISO8601Timestamp() + Utils.padLeft(phone_number, ' ', 15) + Utils.padLeft(user_email, ' ', 128);
                    // The network is not used on the main thread; the answer closes the screen
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String res = mCommunicationChannel.sendAndReceive(mensaje);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null answer (a send error, timeouts, or only mismatched
                                    // replies) still closes the screen, with the result left
                                    // unset.
                                    if (res != null) {
                                        Intent intent = new Intent();
                                        intent.putExtra(getString(R.string.phone_uuid_key), phone_uuid);
                                        intent.putExtra(getString(R.string.user_email_key), user_email);
                                        intent.putExtra(getString(R.string.phone_number_key), phone_number);
                                        setResult(RESULT_OK, intent);
                                    }
                                    finish();
                                }
                            });
                        }
                    }).start();
                    // Returns so that the finish below does not close the screen before the reply
                    // arrives.
                    return;
                }
                finish();
            }

        });


        mTextViewConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Conditions");
                // Opened from the view's context as a separate screen; no result is expected back.
                Intent intent = new Intent(v.getContext(), ConditionsActivity.class);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closing the socket also ends a receive still blocking on the worker thread, which then
        // gets an IOException and a null answer.
        mCommunicationChannel.socket.close();
        super.onDestroy();
    }
}
