/*
 * Runs the home screen once a device link is open. In onCreate it takes over the listener of the
 * application's shared communication object and marks the link connected in preferences. It also
 * starts BluetoothService and listens on the local broadcast manager for the gun names the service
 * reports. A mode tap stores the chosen flags, redraws the check icons from preferences, then
 * sends the choice on a new SaveModes thread. When the link drops, the listener clears the
 * connected flag, posts a disconnect event, reopens the device list and finishes this screen.
 */
package co.taltevio.laser.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.taltevio.laser.BaseActivity;
import co.taltevio.laser.LaserApplication;
import co.taltevio.laser.R;
import co.taltevio.laser.custom.EventBusClasses;
import co.taltevio.laser.custom.LaserHelper;
import co.taltevio.laser.custom.PreferencesHelper;
import co.taltevio.laser.interfaces.CommunicationListener;
import co.taltevio.service.BluetoothService;
import co.taltevio.threads.SaveModes;
import co.taltevio.threads.UpdateCommunication;

import de.greenrobot.event.EventBus;

/**
 * Home screen of a connected device: switches its mode, shows the last gun the background service
 * reported and opens the settings.
 */
public class HomeScreenActivity extends BaseActivity {

    TextView parkingModeView;
    TextView detectorModeView;
    TextView defenceModeView;
    TextView gunNameText;

    /**
     * Runs on the main thread for each local broadcast with the service's ACTION and shows its
     * GUN_NAME extra; a missing extra gives null, which a TextView shows as empty text.
     */
    private final BroadcastReceiver gunReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            gunNameText.setText(intent.getStringExtra(BluetoothService.GUN_NAME));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        parkingModeView = (TextView) findViewById(R.id.parkingModeView);
        detectorModeView = (TextView) findViewById(R.id.detectorModeView);
        defenceModeView = (TextView) findViewById(R.id.defenceModeView);
        gunNameText = (TextView) findViewById(R.id.gunNameText);
        // Draws the icons from stored preferences before any tap, so reopening the screen shows
        // the last chosen mode.
        showModes();

        // getComm may return null; then the listener and the connected flag are left untouched,
        // but the service below still starts.
        UpdateCommunication communication = ((LaserApplication) getApplicationContext()).getComm();
        if (communication != null) {
            // the device list that opened the link is finished, so this screen takes its events
            communication.setCommunicationListener(createCommunicationListener());
            // Stays true until onConnectionLost clears it.
            PreferencesHelper.saveBooleanToPreferences(this, true, UpdateCommunication.CONNECTED);
        }
        // If the service is already running, Android only delivers another start command to it, so
        // reopening this screen does not create a second service.
        startService(new Intent(this, BluetoothService.class));
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(gunReceiver,
                new IntentFilter(BluetoothService.ACTION));

        // Each handler passes exactly one true flag, so one mode is active at a time.
        parkingModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(true, false, false);
            }
        });
        detectorModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(false, true, false);
            }
        });
        defenceModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(false, false, true);
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeScreenActivity.this, SettingsActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // lets the service notify the next gun alert
        PreferencesHelper.saveBooleanToPreferences(this, false, BluetoothService.NOTIFICATION_READ);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gunReceiver);
        // The default is true, so the service keeps running after this screen is gone unless the
        // setting was switched off.
        if (!PreferencesHelper.getBooleanFromPreferences(this, SettingsActivity.RUN_IN_BACKGROUND, true)) {
            stopService(new Intent(this, BluetoothService.class));
        }
    }

    /**
     * Makes one mode the active one and sends it to the device.
     */
    void setMode(boolean parking, boolean detector, boolean defence) {
        // Storing comes before showModes because the icons are read back from preferences;
        // reversing the two would draw the previous mode.
        LaserHelper.setModes(this, parking, detector, defence);
        showModes();
        // A new thread per tap keeps the socket write off the main thread.
        SaveModes saveModes = new SaveModes(this);
        saveModes.setWhatToSave(parking, detector, defence);
        new Thread(saveModes).start();
    }

    void showModes() {
        showMode(parkingModeView, "parking");
        showMode(detectorModeView, "detector");
        showMode(defenceModeView, "defence");
    }

    void showMode(TextView view, String mode) {
        // A key that was never stored counts as inactive; the icon goes on the left and the other
        // three sides are cleared with 0.
        boolean active = PreferencesHelper.getBooleanFromPreferences(this, mode, false);
        view.setCompoundDrawablesWithIntrinsicBounds(active ? R.drawable.ic_checked : R.drawable.ic_unchecked, 0, 0, 0);
    }

    /**
     * Responses are ignored here; only the lost-link callbacks act.
     */
    CommunicationListener createCommunicationListener() {
        return new CommunicationListener() {
            @Override
            public void onResponseRecived(String response, int type) {
            }

            @Override
            public void onConnectionLost(ImageView connection, Context context) {
                // Both lost-link variants end in the same handler; the view and context arguments
                // are not used.
                onConnectionLost();
            }

            @Override
            public void onConnectionLost() {
                // The callback can arrive on the communication thread, so preference, event and
                // activity changes are posted to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first, so preferences already show the link as down when the
                        // event is posted and the list opens.
                        PreferencesHelper.saveBooleanToPreferences(HomeScreenActivity.this, false,
                                UpdateCommunication.CONNECTED);
                        // Other subscribers learn of the drop here; HomeScreenTest shows an open
                        // settings screen then showing a connection error dialog.
                        EventBus.getDefault().post(new EventBusClasses.CPUDisconnect());
                        startActivity(new Intent(HomeScreenActivity.this, BluetoothDevicesListActivity.class));
                        finish();
                    }
                });
            }
        };
    }
}
