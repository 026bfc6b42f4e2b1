/*
 * Runnable that sends selected mode commands to the device over the shared link. setWhatToSave
 * chooses which of the three commands to send and must be called before run; run writes the chosen
 * ones in the order sendP, sendZ, sendO, each tagged SET_SETTINGS. When the application has no
 * link, run does nothing.
 */
package co.taltevio.threads;

import android.content.Context;

import co.taltevio.laser.LaserApplication;
import co.taltevio.laser.custom.Constants;

public class SaveModes implements Runnable {

    private LaserApplication app;
    private Context context;
    /**
     * Flags default to false, so without a setWhatToSave call run sends nothing.
     */
    boolean sendP;
    boolean sendO;
    boolean sendZ;

    public void setWhatToSave(boolean sendP, boolean sendO, boolean sendZ) {
        this.sendP = sendP;
        this.sendO = sendO;
        this.sendZ = sendZ;
    }

    public SaveModes(Context c) {
        this.context = c;

    }

    @Override
    public void run() {
        // The application is resolved when run executes, so the link current at that moment is
        // used.
        app = (LaserApplication) context.getApplicationContext();
        UpdateCommunication mainComm = app.getComm();
        if (mainComm != null) {
            if (sendP) {
                mainComm.write(Constants.CPU_SET_PARKING_MODE.getBytes(), Constants.SET_SETTINGS, false, false);
            }
            if (sendZ) {
                mainComm.write(Constants.CPU_SET_DEFENCE_MODE.getBytes(), Constants.SET_SETTINGS, false, false);
            }
            if (sendO) {
                mainComm.write(Constants.CPU_SET_LASER_DETECTOR_MODE.getBytes(), Constants.SET_SETTINGS, false, false);
            }
        }
    }
}
