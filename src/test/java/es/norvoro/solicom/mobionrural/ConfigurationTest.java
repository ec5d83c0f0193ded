/*
 * Runs registration, unregistration and the conditions link end to end under Robolectric. Each
 * test clicks the main screen's button, builds ConfigurationActivity from the intent it started
 * and fills in the form. The configuration's result code and intent are handed back to
 * MainActivity through receiveResult, which runs its onActivityResult. A LoopbackServer receives
 * the UDP messages and, by default, answers with the request's first 52 characters plus "OK".
 */
package es.norvoro.solicom.mobionrural;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Registration, unregistration and the conditions, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private LoopbackServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Answers as the real server does: the request's kind, id and timestamp come back
        server = new LoopbackServer(message -> message.substring(0, 52) + "OK");
        // setup() runs the main screen through create, start and resume, so its phone id already
        // exists before any test clicks.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Returns the intent and request code that MainActivity passed to startActivityForResult.
     */
    private IntentForResult openConfiguration() {
        main.findViewById(R.id.button_configuration).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Opens the configuration screen from the main screen, fills it in and submits it. */
    private ConfigurationActivity submit(String email, String phone) throws InterruptedException {
        IntentForResult started = openConfiguration();
        ConfigurationActivity configuration =
                Robolectric.buildActivity(ConfigurationActivity.class, started.intent).setup().get();
        ((EditText) configuration.findViewById(R.id.editText_email)).setText(email);
        ((EditText) configuration.findViewById(R.id.editText_phone_number)).setText(phone);
        configuration.findViewById(R.id.button_submit_conf).performClick();
        // A full form is sent off the main thread: the tap returns before the answer closes the screen
        assertEquals(email.isEmpty() || phone.isEmpty(), configuration.isFinishing());
        // Waits up to 1000 × 10 ms = 10 s, idling the main looper each time so the answer posted
        // back from the network thread can finish the screen.
        for (int i = 0; i < 1000 && !configuration.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(configuration.isFinishing());
        // Without this hand-off, MainActivity would never see the result and would store nothing.
        shadowOf(main).receiveResult(started.intent, shadowOf(configuration).getResultCode(),
                shadowOf(configuration).getResultIntent());
        return configuration;
    }

    /**
     * Reads MainActivity's own preference file, the one its onActivityResult writes to.
     */
    private String kept(int key) {
        return main.getPreferences(Context.MODE_PRIVATE).getString(main.getString(key), null);
    }

    @Test
    public void registerSendsTheUserAndTheMainScreenKeepsIt() throws Exception {
        submit("ana@example.org", "600111222");

        String phoneId = kept(R.string.phone_uuid_key);
        // Waits up to 5 s for the message, since it is sent off the main thread.
        String sent = server.next(5000);
        // 195 characters is 52 for kind, id and timestamp, plus 15 for the phone number and 128
        // for the e-mail.
        assertEquals(195, sent.length());
        assertTrue(sent.startsWith("A" + phoneId));
        assertTrue(sent.substring(37, 52).matches("\\d{8}T\\d{6}"));
        // The phone number is padded on the left with spaces to 15 characters: 6 spaces plus 9
        // digits.
        assertEquals("      600111222", sent.substring(52, 67));
        // The e-mail is padded the same way to 128 characters: 113 spaces plus 15 characters.
        assertEquals(" ".repeat(113) + "ana@example.org", sent.substring(67));
        assertEquals("ana@example.org", kept(R.string.user_email_key));
        assertEquals("600111222", kept(R.string.phone_number_key));

        // The configuration screen gets it back next time, and offers to unregister
        ConfigurationActivity again =
                Robolectric.buildActivity(ConfigurationActivity.class, openConfiguration().intent).setup().get();
        // The reopened screen shows the stored id and e-mail, which it gets from the extras
        // MainActivity fills from its preferences.
        assertEquals(phoneId, ((TextView) again.findViewById(R.id.textview_uuid)).getText().toString());
        assertEquals("ana@example.org", ((EditText) again.findViewById(R.id.editText_email)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.button_unregister).getVisibility());
    }

    @Test
    public void emptyEmailSendsAndKeepsNothing() throws Exception {
        // An empty e-mail finishes the screen at once, so submit's synchronous check passes.
        ConfigurationActivity configuration = submit("", "600111222");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(configuration).getResultCode());
        // Nothing may reach the server within 500 ms when a field is empty.
        assertNull(server.next(500));
        assertNull(kept(R.string.phone_number_key));
        // With no registration stored, the unregister button stays hidden.
        assertEquals(View.INVISIBLE, configuration.findViewById(R.id.button_unregister).getVisibility());
    }

    @Test
    public void noAnswerKeepsNothing() throws Exception {
        // Closing the server first makes every send go unanswered.
        server.close();

        submit("ana@example.org", "600111222");

        // The screen still finishes, but without a usable answer the main screen keeps no e-mail.
        assertNull(kept(R.string.user_email_key));
    }

    /**
     * Clicks unregister, lets the main looper show the confirmation, then returns that dialog.
     */
    private AlertDialog unregister(ConfigurationActivity configuration) {
        configuration.findViewById(R.id.button_unregister).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void unregisterForgetsTheUserOnlyOnYes() throws Exception {
        submit("ana@example.org", "600111222");
        IntentForResult started = openConfiguration();
        ConfigurationActivity configuration =
                Robolectric.buildActivity(ConfigurationActivity.class, started.intent).setup().get();

        // "No" only closes the dialog: the screen stays open and the e-mail stays stored.
        unregister(configuration).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(configuration.isFinishing());
        assertEquals("ana@example.org", kept(R.string.user_email_key));

        // "Yes" finishes the screen with a result whose null extras make putString drop both keys
        // from MainActivity's preferences.
        unregister(configuration).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(configuration.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(configuration).getResultCode(),
                shadowOf(configuration).getResultIntent());
        SharedPreferences preferences = main.getPreferences(Context.MODE_PRIVATE);
        assertFalse(preferences.contains(main.getString(R.string.user_email_key)));
        assertFalse(preferences.contains(main.getString(R.string.phone_number_key)));
        // The phone id survives unregistration, and as a UUID string it is 36 characters long.
        assertEquals(36, kept(R.string.phone_uuid_key).length());
    }

    @Test
    public void conditionsOpenTheirScreen() {
        ConfigurationActivity configuration =
                Robolectric.buildActivity(ConfigurationActivity.class, openConfiguration().intent).setup().get();

        // The conditions text view acts as a link that starts ConditionsActivity.
        configuration.findViewById(R.id.textview_conditions).performClick();

        Intent started = shadowOf(configuration).getNextStartedActivity();
        assertEquals(ConditionsActivity.class.getName(), started.getComponent().getClassName());
        ConditionsActivity conditions =
                Robolectric.buildActivity(ConditionsActivity.class, started).setup().get();
        // The conditions screen's text view must show the conditions_text resource unchanged.
        assertEquals(conditions.getString(R.string.conditions_text),
                ((TextView) conditions.findViewById(R.id.textview_conditions_text)).getText().toString());
    }
}
