package co.taltevio.threads;

import android.os.CountDownTimer;

class UpdateCommunication$LaserTimer extends CountDownTimer {

    final UpdateCommunication communication;

    public UpdateCommunication$LaserTimer(UpdateCommunication communication, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.communication = communication;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        //no response from the laser in time, restart the transfer
        communication.resetTransfer();
    }
}
