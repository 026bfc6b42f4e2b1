/*
 * Robolectric tests of the settings round trip, of saving without a link and of gun name parsing.
 * For each switch mode, the round-trip test resets the defaults, writes a fixed set of preferences
 * and runs SaveSettings against a FakeDevice through the application's UpdateCommunication. It
 * then clears the preferences and feeds the sent M command back to parseSettingsResponse as a
 * reply, and the preferences must come back equal.
 */
package co.taltevio.laser.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import co.taltevio.FakeDevice;
import co.taltevio.laser.LaserApplication;
import co.taltevio.laser.interfaces.SaveSettingsListener;
import co.taltevio.models.VoicesFromLaser;
import co.taltevio.threads.FetchData;
import co.taltevio.threads.SaveSettings;
import co.taltevio.threads.UpdateCommunication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaserHelperTest {

    /**
     * Preference keys of the exclusive switch modes; each pass sets exactly one of them to true.
     */
    private static final String[] SWITCH_MODES = {"switchControlDisabled", "onlyLaserDetect",
            "switchControlOpenContacts", "switchControlCloseContacts"};

    /** What SaveSettings sends the device, read back as its settings reply, gives the same settings. */
    @Test
    public void settingsSentToTheDeviceReadBackTheSame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = context.getSharedPreferences(PreferencesHelper.USER_PREFERENCES, 0);
        FakeDevice device = new FakeDevice();
        ((LaserApplication) context).setComm(new UpdateCommunication(device.socket, null, null, context));
        for (String mode : SWITCH_MODES) {
            // Defaults are restored on each pass so values from the previous pass don't carry
            // over.
            LaserHelper.setDefaultValues(context);
            for (String other : SWITCH_MODES) {
                PreferencesHelper.saveBooleanToPreferences(context, other.equals(mode), other);
            }
            PreferencesHelper.saveBooleanToPreferences(context, true, "front_rear_alert");
            PreferencesHelper.saveBooleanToPreferences(context, false, "kaBand");
            PreferencesHelper.saveBooleanToPreferences(context, true, "unknownGunAlert");
            PreferencesHelper.saveBooleanToPreferences(context, true, "sensor4");
            PreferencesHelper.saveBooleanToPreferences(context, false, "riegl");
            PreferencesHelper.saveIntToPreferences(context, 5, "sensorSensitivity");
            PreferencesHelper.saveIntToPreferences(context, 3, "n");
            PreferencesHelper.saveIntToPreferences(context, 7, "jamDuration");
            // This is 53, written from the n of 3 and the jamDuration of 7 set just above; the
            // round trip must give it back unchanged.
            PreferencesHelper.saveIntToPreferences(context, 15 + 3 * 15 - 7, "jamRestartTime");
            // Copied into a HashMap so the later clear and parse can't change the expected values.
            Map<String, ?> saved = new HashMap<>(preferences.getAll());

            new SaveSettings(context, null).run();
            String sent = device.expect("\r");
            // Clearing first means every value checked afterwards came from the reply.
            preferences.edit().clear().commit();
            // The sent command, from its last *M up to the trailing \r, becomes a reply by gaining
            // a leading m; for example, *M5,10\r becomes m5,10.
            LaserHelper.parseSettingsResponse(context, "m" + sent.substring(sent.lastIndexOf("*M") + 2, sent.length() - 1));

            saved.remove("parking"); // neither is in the settings reply
            saved.remove("jamerBlocked");
            // The mode is the failure message, which names the pass that broke.
            assertEquals(mode, saved, preferences.getAll());
        }
        LaserHelper.parseSettingsResponse(context, "m255,120,30,15,67,0,2,489"); // front/rear bit off
        // Reading with a default of true means a false here shows the parse wrote it.
        assertFalse(PreferencesHelper.getBooleanFromPreferences(context, "front_rear_alert", true));
    }

    @Test
    public void savingWithoutALinkIsInterrupted() {
        // An array lets the anonymous listener set the flag.
        final boolean[] interrupted = {false};
        // This test's application has no comm set, so SaveSettings has no link.
        new SaveSettings(RuntimeEnvironment.getApplication(), true, new SaveSettingsListener() {
            public void onStartSaving() {
            }

            public void onSavingDone() {
            }

            public void onSavingInterupted() {
                interrupted[0] = true;
            }
        }).run();
        assertTrue(interrupted[0]);
    }

    @Test
    public void aGunAlertNamesTheFirstGunAmongItsCodes() {
        // The instance is dropped; only the static voices list read next is used.
        new FetchData(RuntimeEnvironment.getApplication(), null);
        ArrayList<VoicesFromLaser> voices = FetchData.getVoices();
        assertEquals("Riegl", ParseHelper.parseVoices("*t,6,3,1*", voices));
        // A set of codes with no gun among them, a code that is not a number and a message with no
        // closing * each give an empty name.
        assertEquals("", ParseHelper.parseVoices("*t,6,7*", voices));
        assertEquals("", ParseHelper.parseVoices("*t,x*", voices));
        assertEquals("", ParseHelper.parseVoices("*t,6,3", voices)); // cut short
    }
}
