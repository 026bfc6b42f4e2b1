/*
 * One entry of the device's voice table, built from resource arrays by FetchData.getVoices: its
 * position, its display text, and whether it counts as a gun alert.
 */
package co.taltevio.models;

public class VoicesFromLaser {

    /**
     * Zero-based index into the voice_gun resource array.
     */
    private int voiceNumber;
    private String voiceString;
    private boolean voiceGunAlert;


    public boolean isVoiceGunAlert() {
        return voiceGunAlert;
    }

    public void setVoiceGunAlert(boolean voiceGunAlert) {
        this.voiceGunAlert = voiceGunAlert;
    }

    public String getVoiceString() {
        return voiceString;
    }

    public void setVoiceString(String voiceString) {
        this.voiceString = voiceString;
    }

    public int getVoiceNumber() {
        return voiceNumber;
    }

    public void setVoiceNumber(int voiceNumber) {
        this.voiceNumber = voiceNumber;
    }


}
