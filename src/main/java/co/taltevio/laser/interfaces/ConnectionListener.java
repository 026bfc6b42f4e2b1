/*
 * Callbacks reporting how a Bluetooth connect attempt ended, with a separate success callback for
 * a connect made to start an update.
 */
package co.taltevio.laser.interfaces;

import android.bluetooth.BluetoothSocket;

public interface ConnectionListener {
    public void onDeviceConnected(BluetoothSocket socket);
    public void onConnectionUnsuccessful();
    public void onDeviceDisconnected();
    public void onStartUpdateConnected(BluetoothSocket socket);

}
