/*
 * Tests the launcher's device list: startup with the files server, a file list that isn't JSON, no
 * network, devices found by discovery, and the activation dialogs. Most tests poll the main looper
 * until the list adapter is set, which marks the end of loading. They then read the firmware and
 * voice data the app parsed, or the dialogs the activity shows. Found devices are injected as
 * ACTION_FOUND broadcasts carrying Robolectric shadow devices.
 */
package co.taltevio.laser.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import co.taltevio.FakeDevice;
import co.taltevio.Wait;
import co.taltevio.laser.LaserApplication;
import co.taltevio.laser.R;
import co.taltevio.laser.custom.PreferencesHelper;

import files.FilesServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The start job; run alone it starts the app: mvn -B test -Dtest=DeviceListTest#start */
    @Test
    public void start() throws Exception {
        // Files are served and Bluetooth is enabled before the activity is built, since loading
        // begins during setup.
        Rig.serveFiles(folder.getRoot());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final BluetoothDevicesListActivity activity =
                Robolectric.buildActivity(BluetoothDevicesListActivity.class).setup().get();
        // While the file list loads, the loading dialog is the latest dialog shown.
        assertSame(activity.loadingDialog, ShadowDialog.getLatestDialog());

        // Once the adapter is set, the loading dialog is hidden and the firmware and voice data
        // are filled.
        Wait.until(() -> activity.listView.getAdapter() != null);
        assertFalse(activity.loadingDialog.isShowing());
        LaserApplication app = (LaserApplication) activity.getApplication();
        // The versions 2.0 and 1.5 and the voice counts 2 and 1 match the folders and voice files
        // Rig serves.
        assertEquals(2.0f, app.getLatestLaserFirmware().getVersionCode(), 0f);
        assertTrue(app.getLatestLaserFirmware().getSumFileUrl().endsWith("/Laser/2.0/sum.S"));
        assertEquals(1.5f, app.getLatestSpeedomFirmware().getVersionCode(), 0f);
        assertEquals(2, app.getLatestLaserVoices().getUrls().size());
        assertEquals(1, app.getLatestSpeedomVoices().getUrls().size());
        assertEquals("Riegl", app.getVoices().get(2).getVoiceString());
    }

    @Test
    public void aFileListThatIsNotJsonStillListsDevices() throws Exception {
        FilesServer server = Rig.serveFiles(folder.getRoot());
        // Points the api url at the sum file, whose text is not JSON; the list still opens, but no
        // firmware is stored.
        PreferencesHelper.saveStringToPreferences(RuntimeEnvironment.getApplication(),
                server.getApiUrl().replace(FilesServer.API_PATH, "/Laser/2.0/sum.S"), "apiUrl");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final BluetoothDevicesListActivity activity =
                Robolectric.buildActivity(BluetoothDevicesListActivity.class).setup().get();
        Wait.until(() -> activity.listView.getAdapter() != null);
        assertNull(((LaserApplication) activity.getApplication()).getLatestLaserFirmware());
    }

    @Test
    public void withoutNetworkAsksForBluetoothThenListsDevices() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, nothing is downloaded, and the app goes straight to the request
        // to enable Bluetooth.
        shadowOf(cm).setActiveNetworkInfo(null);
        BluetoothDevicesListActivity activity =
                Robolectric.buildActivity(BluetoothDevicesListActivity.class).setup().get();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertNull(((LaserApplication) activity.getApplication()).getLatestLaserFirmware());
        // Answering OK sets the adapter at once, with no polling.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertNotNull(activity.listView.getAdapter());
    }

    @Test
    public void listsFoundDevices() throws Exception {
        BluetoothDevicesListActivity activity = Rig.openDeviceList(folder.getRoot());
        found(activity, "Laser one", "00:11:22:33:44:55");
        found(activity, "Laser two", "00:11:22:33:44:66");

        assertEquals(2, activity.listView.getAdapter().getCount());
        // Each item reads the device name, a line break, then its address.
        assertEquals("Laser two\n00:11:22:33:44:66", activity.listView.getAdapter().getItem(1));
    }

    @Test
    public void activationKeyIsAskedAndAWrongOneRefused() throws Exception {
        BluetoothDevicesListActivity activity = Rig.openDeviceList(folder.getRoot());
        found(activity, "Laser", FakeDevice.MAC);
        // The first tap shows the activation dialog, whose message ends with the device address.
        shadowOf(activity.listView).performItemClick(0);

        AlertDialog activation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(activation).getMessage().toString().endsWith(FakeDevice.MAC));
        // The neutral button opens a chooser for an email whose text is the address.
        activation.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FakeDevice.MAC, email.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity.listView).performItemClick(0);
        // This time the positive button opens the key entry dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog keyDialog = ShadowDialog.getLatestDialog();
        EditText input = keyDialog.findViewById(R.id.key_dialog_input);
        // Typed one character at a time, so the field's formatting puts a dash after each group of
        // three digits.
        for (char c : "000000000".toCharArray()) {
            input.append(String.valueOf(c));
        }
        assertEquals("000-000-000", input.getText().toString());
        // Nine zeros are refused: the error is set on the field and no progress dialog is shown.
        keyDialog.findViewById(R.id.key_dialog_confirm).performClick();
        assertEquals("Activation key is not correct. Please try again", input.getError().toString());
        assertFalse(activity.progressDialog.isShowing());
    }

    /**
     * Idles the looper so the receiver has added the device before the caller reads the adapter.
     */
    private static void found(BluetoothDevicesListActivity activity, String name, String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
