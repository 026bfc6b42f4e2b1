/*
 * Callbacks for the start, the end and an interruption of a settings save.
 */
package co.taltevio.laser.interfaces;

public interface SaveSettingsListener {

    public void onStartSaving();
    public void onSavingDone();
    public void onSavingInterupted();
}
