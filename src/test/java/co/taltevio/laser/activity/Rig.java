package co.taltevio.laser.activity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import co.taltevio.FakeDevice;
import co.taltevio.Wait;
import co.taltevio.laser.custom.PreferencesHelper;
import co.taltevio.threads.Connect;

import files.FilesServer;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a user does: the files server, the device list, and a link behind activation. */
public class Rig {

    public static final String SETTINGS_REPLY = "m255,120,30,15,67,0,2,489\r\n";

    /** Serves Laser firmware 2.0 (600 bytes, its sum "A1B2", two voices) and Speedom 1.5. */
    public static FilesServer serveFiles(File folder) throws Exception {
        byte[] firmware = new byte[600];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        write(new File(folder, "Laser/2.0/firmware.li"), firmware);
        write(new File(folder, "Laser/2.0/sum.S"), "A1B2".getBytes());
        write(new File(folder, "Laser/2.0/voice/1.pcm"), "voice one".getBytes());
        write(new File(folder, "Laser/2.0/voice/2.pcm"), "voice two".getBytes());
        write(new File(folder, "Speedom/1.5/firmware.li"), firmware);
        write(new File(folder, "Speedom/1.5/voice/1.pcm"), "speedom".getBytes());
        FilesServer server = new FilesServer(folder);
        PreferencesHelper.saveStringToPreferences(RuntimeEnvironment.getApplication(), server.getApiUrl(), "apiUrl");
        return server;
    }

    static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** Opens the launcher with the files served and Bluetooth on, and waits for its device list. */
    public static BluetoothDevicesListActivity openDeviceList(File folder) throws Exception {
        serveFiles(folder);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final BluetoothDevicesListActivity activity =
                Robolectric.buildActivity(BluetoothDevicesListActivity.class).setup().get();
        Wait.until(() -> activity.listView.getAdapter() != null);
        return activity;
    }

    /** Connects to the device through the list's own connection listener. */
    public static void connect(BluetoothDevicesListActivity activity, FakeDevice device) {
        new Connect(activity.getApplicationContext(), activity.createConnectionListener(),
                BluetoothAdapter.getDefaultAdapter(), device.device, false).execute();
    }

    /** Connects, answers the settings and version queries with the latest version, and opens home. */
    public static ActivityController<HomeScreenActivity> connectToHome(File folder, FakeDevice device) throws Exception {
        final BluetoothDevicesListActivity list = openDeviceList(folder);
        connect(list, device);
        device.expect("*C\r");
        device.send(SETTINGS_REPLY);
        device.expect("*D\r");
        device.send("Software version 2.0\r\n");
        Wait.until(() -> shadowOf(list).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(HomeScreenActivity.class, shadowOf(list).getNextStartedActivity())
                .setup();
    }
}
