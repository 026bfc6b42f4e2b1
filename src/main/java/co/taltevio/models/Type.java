/*
 * Groups the server's release entries, mapped from the JSON arrays named firmware and voice.
 */
package co.taltevio.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Type {

    /**
     * Each list stays null when its key is absent; FetchData passes whatever it holds to the
     * LaserHelper selectors.
     */
    @SerializedName("firmware")
    ArrayList<Firmware> firmwares;
    @SerializedName("voice")
    ArrayList<Voice> voices;

    public ArrayList<Firmware> getFirmwares() {
        return firmwares;
    }

    public void setFirmwares(final ArrayList<Firmware> firmwares) {
        this.firmwares = firmwares;
    }

    public ArrayList<Voice> getVoices() {
        return voices;
    }

    public void setVoices(final ArrayList<Voice> voices) {
        this.voices = voices;
    }
}
