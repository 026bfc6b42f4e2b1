/*
 * Runnable that rebuilds the device voice table from resources, then downloads the server JSON
 * listing firmware and voice releases and stores the newest of each kind in LaserApplication. run
 * calls getVoices first, then reads the stream from the API URL kept in preferences, or
 * Constants.API_URL when none is saved. It parses that stream with Gson into LaserResponse and
 * hands the firmware and voice lists, possibly null, to the LaserHelper selectors. The listener's
 * onDownloadComplete fires at the end whether or not the download or the parse succeeded.
 */
package co.taltevio.threads;

import android.content.Context;

import co.taltevio.laser.LaserApplication;
import co.taltevio.laser.R;
import co.taltevio.laser.custom.Constants;
import co.taltevio.laser.custom.LaserHelper;
import co.taltevio.laser.custom.PreferencesHelper;
import co.taltevio.laser.interfaces.DownloadLatestFirmwareListner;
import co.taltevio.models.Firmware;
import co.taltevio.models.LaserResponse;
import co.taltevio.models.Type;
import co.taltevio.models.Voice;
import co.taltevio.models.VoicesFromLaser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

public class FetchData implements Runnable {

    private DownloadLatestFirmwareListner listener;
    /**
     * Static so the static getVoices can use it; a FetchData must be constructed before getVoices
     * is called, and each new instance replaces the stored context.
     */
    private static Context context;

    public FetchData(Context context, DownloadLatestFirmwareListner listener) {
        FetchData.context = context;

        this.listener = listener;
    }

    @Override
    public void run() {
        getVoices();


        InputStream is = LaserHelper.retrieveStream(PreferencesHelper.getStringFromPreferences(context, "apiUrl", Constants.API_URL));
        ArrayList<Firmware> firmwares = null;
        ArrayList<Voice> voices = null;
        Gson gson = new Gson();
        // A null stream means no data, so both lists stay null and the selectors receive null.
        if (is != null) {
            Reader reader = new InputStreamReader(is);

            LaserResponse response = null;
            try {
                // Parse errors are caught and leave response null, which the check below treats as
                // no data.
                response = gson.fromJson(reader, LaserResponse.class);
                reader.close();
            } catch (JsonParseException | IOException e) {
                e.printStackTrace();
            }

            if (response != null && response.getType() != null) {
                Type type = response.getType();
                firmwares = type.getFirmwares();
                voices = type.getVoices();
            }
        }

        ((LaserApplication) context.getApplicationContext()).setLatestLaserFirmware(LaserHelper.getLatestLaserFirmware(context, firmwares));
        ((LaserApplication) context.getApplicationContext()).setLatestSpeedomFirmware(LaserHelper.getLatestSpeedomFirmware(context, firmwares));
        ((LaserApplication) context.getApplicationContext()).setLatestLaserVoices(LaserHelper.getLatestLaserVoice(context, voices));
        ((LaserApplication) context.getApplicationContext()).setLatestSpeedomVoices(LaserHelper.getLatestSpeedomVoice(context, voices));


        // Called on this worker thread, not on the main thread.
        listener.onDownloadComplete();

    }

    /**
     * Pairs each voice_gun string with the value at the same index in voice_gun_alert: 1 marks a
     * gun alert, and any other value does not. For example, alert values 0,1 flag only entry 1.
     * The alert array must be at least as long as the string array, or the loop throws.
     */
    public static ArrayList<VoicesFromLaser> getVoices() {
        String[] allVoices = context.getResources().getStringArray(R.array.voice_gun);

        int[] gunVoices = context.getResources().getIntArray(R.array.voice_gun_alert);


        ArrayList<VoicesFromLaser> voicesFromLaser = new ArrayList<VoicesFromLaser>();
        for (int i = 0; i < allVoices.length; i++) {
            VoicesFromLaser vfl = new VoicesFromLaser();

            vfl.setVoiceNumber(i);
            vfl.setVoiceString(allVoices[i]);

            if (gunVoices[i] == 1) {
                vfl.setVoiceGunAlert(true);
            } else {
                vfl.setVoiceGunAlert(false);
            }
            voicesFromLaser.add(vfl);


        }
        ((LaserApplication) context.getApplicationContext()).setVoices(voicesFromLaser);
        // The same list has already been stored in LaserApplication, so callers may ignore the
        // return value.
        return voicesFromLaser;
    }

}
