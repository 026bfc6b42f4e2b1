/*
 * Builds a settings command from stored preferences and writes it to the laser over the
 * application's shared UpdateCommunication link, on a background thread. An optional listener
 * hears when saving starts, finishes or is interrupted. The constructor reports the start on the
 * caller's thread. run() then picks one of three payloads: a save command taken from string
 * resources, a fixed parking-only command, or an eight-field "*M" command built from preferences.
 * Each write is tagged SET_SETTINGS with update and service modes off.
 */
package co.taltevio.threads;

import android.content.Context;

import co.taltevio.laser.LaserApplication;
import co.taltevio.laser.R;
import co.taltevio.laser.custom.Constants;
import co.taltevio.laser.custom.PreferencesHelper;
import co.taltevio.laser.interfaces.SaveSettingsListener;

public class SaveSettings extends Thread {

    /**
     * When true, run() sends only the save-settings command string and skips every preference
     * lookup.
     */
    private boolean simpleSave = false;
    private Context context;
    private LaserApplication application;
    private SaveSettingsListener listener;

    /**
     * The listener fires here, before start() is called, so onStartSaving runs on the constructing
     * thread while the save itself runs later in run().
     */
    public SaveSettings(Context context, SaveSettingsListener listener) {
        this.context = context;
        this.listener = listener;
        if (listener != null) {
            listener.onStartSaving();
        }
    }

    public SaveSettings(Context context, boolean simpleSave, SaveSettingsListener listener) {
        this.context = context;
        this.listener = listener;
        this.simpleSave = simpleSave;
        if (listener != null) {
            listener.onStartSaving();
        }
    }

    @Override
    public void run() {
        super.run();

        // The open link is held by the application object; if there is none, the listener gets
        // onSavingInterupted and nothing is written.
        application = (LaserApplication) context.getApplicationContext();
        UpdateCommunication comm = application.getComm();
        if (comm == null) {
            if (listener != null) {
                listener.onSavingInterupted();
            }
            return;
        }

        if (simpleSave) {
            comm.write((context.getString(R.string.command_save_settings)+"\r").getBytes(), Constants.SET_SETTINGS, false, false);

            if (listener != null) {
                listener.onSavingDone();
            }
        } else {
            // Parking-only mode sends a fixed command with the same eight-field shape, whose last
            // field is the sum of the other seven (5+10+10000+15+3+0+0 = 10033), just as X is
            // computed for the full command below.
            if (PreferencesHelper.getBooleanFromPreferences(context, "parkingModeOnly", false)) {
                //parkingmode only
                comm.write("*M5,10,10000,15,3,0,0,10033\r".getBytes(), Constants.SET_SETTINGS, false, false);

                if (listener != null) {
                    listener.onSavingDone();
                }
            } else {
                //all modes
                int A = PreferencesHelper.getIntFromPreferences(context, "sunInterferenceAlert", 0);
                int B = PreferencesHelper.getIntFromPreferences(context, "sunInterferenceRecycle", 0);
                int C = PreferencesHelper.getIntFromPreferences(context, "parkingSensorDuration", 0);
                // k collects band flags as bit values: front/rear 32, X 8, Ka 4, K 2, high 1; with
                // only X and K on, k = 10.
                int k = 0; //detected bands
                if (PreferencesHelper.getBooleanFromPreferences(context, "front_rear_alert", false))
                    k += 32;
                if (PreferencesHelper.getBooleanFromPreferences(context, "xBand", false))
                    k += 8;
                if (PreferencesHelper.getBooleanFromPreferences(context, "kaBand", false))
                    k += 4;
                if (PreferencesHelper.getBooleanFromPreferences(context, "kBand", false))
                    k += 2;
                if (PreferencesHelper.getBooleanFromPreferences(context, "high", false))
                    k += 1;

                // Saved before the switch-control step can add 16, so the stored value holds only
                // the band bits.
                PreferencesHelper.saveIntToPreferences(context, k, Constants.K);

                // Bit 64 is set when unknownGunAlert is off, the reverse of the other flags; then
                // one bit is set for the jammer block and one for each enabled sensor.
                int L = 0;
                if (!PreferencesHelper.getBooleanFromPreferences(context, "unknownGunAlert", false))
                    L += 64;
                if (PreferencesHelper.getBooleanFromPreferences(context, "jamerBlocked", false))
                    L += 16;
                if (PreferencesHelper.getBooleanFromPreferences(context, "sensor4", false))
                    L += 8;
                if (PreferencesHelper.getBooleanFromPreferences(context, "sensor3", false))
                    L += 4;
                if (PreferencesHelper.getBooleanFromPreferences(context, "sensor2", false))
                    L += 2;
                if (PreferencesHelper.getBooleanFromPreferences(context, "sensor1", false))
                    L += 1;

                // N_jmer packs n above jamDuration: n = 2 and jamDuration = 5 give 2*32+5 = 69.
                int n = PreferencesHelper.getIntFromPreferences(context, "n", 0);
                int N2 = n * 32;
                int jamDuration = PreferencesHelper.getIntFromPreferences(context, "jamDuration", 0);
                int N_jmer = N2 + jamDuration;
                // A high bit is set for each of the four brands that is turned off, and the
                // sensitivity value (default 2) is then added in the low bits.
                int Y = 0;
                if (!PreferencesHelper.getBooleanFromPreferences(context, "levitec", false))
                    Y += 128;
                if (!PreferencesHelper.getBooleanFromPreferences(context, "laserAlly", false))
                    Y += 64;
                if (!PreferencesHelper.getBooleanFromPreferences(context, "riegl", false))
                    Y += 32;
                if (!PreferencesHelper.getBooleanFromPreferences(context, "traffi", false))
                    Y += 16;
                int Q = PreferencesHelper.getIntFromPreferences(context, "sensorSensitivity", 2);
                Y = Y + Q;

                // onlyLaserDetect takes precedence over both switch-control options; open contacts
                // set L bit 128 and k bit 16, while closed contacts set only L bit 128.
                if (PreferencesHelper.getBooleanFromPreferences(context, "onlyLaserDetect", false)) {
                    L += 32;
                } else {
                    if (PreferencesHelper.getBooleanFromPreferences(context, "switchControlOpenContacts", false)) {
                        L += 128;
                        k += 16;
                    } else if (PreferencesHelper.getBooleanFromPreferences(context, "switchControlCloseContacts", false)) {
                        L += 128;
                    }
                }
                // X is the plain sum of the seven fields and is sent last: A=5, B=10, C=15, k=10,
                // L=64, N_jmer=69, Y=2 give X=175 and the command "*M5,10,15,10,64,69,2,175\r".
                int X = A + B + C + k + L + N_jmer + Y;
                comm.write(("*M" + A + "," + B + "," + C + "," + k + "," + L + "," + N_jmer + "," + Y +
                        "," + X + "\r").getBytes(), Constants.SET_SETTINGS, false, false);

                if (listener != null) {
                    listener.onSavingDone();
                }
            }
        }
    }
}
