/*
 * AsyncTask that opens an RFCOMM socket to a chosen Bluetooth device on the Serial Port Profile
 * UUID, off the main thread. doInBackground creates and connects the socket, stores it in
 * LaserApplication and returns it, or returns null after any IOException. onPostExecute then
 * reports to the ConnectionListener on the main thread: onStartUpdateConnected or
 * onDeviceConnected depending on startUpdate, or onConnectionUnsuccessful on null.
 */
package co.taltevio.threads;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import co.taltevio.laser.LaserApplication;
import co.taltevio.laser.interfaces.ConnectionListener;

import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;

public class Connect extends AsyncTask<Void, Void, BluetoothSocket> {

    /**
     * Standard SPP service UUID, which serial-port Bluetooth devices advertise.
     */
    private static final UUID sppUuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    private ConnectionListener listener;
    private BluetoothDevice device;
    private BluetoothAdapter adapter;
    /**
     * Selects the success callback: true reports through onStartUpdateConnected, false through
     * onDeviceConnected.
     */
    private boolean startUpdate;
    private Context context;
    /**
     * Socket under construction; the value returned is the local variable instead, which becomes
     * non-null only after connect succeeds.
     */
    private BluetoothSocket socket;
    private LaserApplication app;
    private final Logger logger = Logger.getLogger(Connect.class);

    public Connect(Context context, ConnectionListener listener,
                   BluetoothAdapter adapter, BluetoothDevice device, boolean startUpdate) {
        this.listener = listener;
        this.device = device;
        this.adapter = adapter;
        this.context = context;
        this.startUpdate = startUpdate;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected BluetoothSocket doInBackground(Void... params) {
        BluetoothSocket socket = null;
        try {
            logger.debug("Connect class:create RfcommSocketToServiceRecord");
            this.socket = device.createRfcommSocketToServiceRecord(sppUuid);
            // Discovery is cancelled before connecting because an active scan slows down or breaks
            // the connection attempt.
            adapter.cancelDiscovery();
            try {
                logger.debug("Connect class: socket.connect()");
                // Blocks until the link is up, or throws IOException on failure or timeout.
                this.socket.connect();
                logger.debug("Connect class: socket.connect() done");
                app = (LaserApplication) context.getApplicationContext();
                // Shared app-wide only after a successful connect, so other code never receives an
                // unconnected socket from here.
                app.setSocket(this.socket);
                socket = this.socket;
            } catch (IOException e) {
                // Unable to connect; close the socket and get out
                Log.d("laserlog", "Connect exception");
                e.printStackTrace();
                logger.debug("Connect class: IO exception 1. " + Log.getStackTraceString(e));
                try {
                    // The failed socket is closed and the result stays null, which leads to
                    // onConnectionUnsuccessful.
                    this.socket.close();
                } catch (IOException closeException) {
                    Log.d("laserlog", "close exception");
                    closeException.printStackTrace();
                }
            }
        } catch (IOException e) {
            // Socket creation itself failed, so null is returned.
            Log.d("laserlog", "IOException exception", e);
            logger.debug("Connect class: IO exception 2. " + Log.getStackTraceString(e));
        }
        return socket;
    }

    @Override
    protected void onPostExecute(BluetoothSocket result) {
        // Runs on the main thread, so the listener may touch the UI directly.
        if (result != null) {
            if (startUpdate) {
                logger.debug("Connect class: on post. listener.onStartUpdateConnected");
                listener.onStartUpdateConnected(result);
            } else {
                logger.debug("Connect class: on post. listener.onDeviceConnected(socket)");
                listener.onDeviceConnected(result);
            }
        } else {
            logger.debug("Connect class: on post. listener.onConnectionUnsuccessful()");
            listener.onConnectionUnsuccessful();
        }

    }
}
