package co.taltevio.threads;

import android.content.Context;

import co.taltevio.laser.LaserApplication;

public class SaveModes implements Runnable {

    private LaserApplication app;
    private Context context;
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
        app = (LaserApplication) (context.getApplicationContext());
        UpdateCommunication mainComm = app.getComm();
        if (mainComm != null) {
            if (sendP) {
                String pModeCommand = "*P" + '\r';
                byte buffer[] = pModeCommand.getBytes();
                mainComm.write(buffer, 3, false, false);
            }
            if (sendZ) {
                String pModeCommand = "*Z" + '\r';
                byte buffer[] = pModeCommand.getBytes();
                mainComm.write(buffer, 3, false, false);
            }
            if (sendO) {
                String pModeCommand = "*O" + '\r';
                byte buffer[] = pModeCommand.getBytes();
                mainComm.write(buffer, 3, false, false);
            }
        }
    }
}
