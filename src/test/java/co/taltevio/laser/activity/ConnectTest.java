/*
 * Drives the device list's connection flow against a FakeDevice on a Robolectric socket, with
 * files served by Rig. Each test follows the protocol step by step: it waits for the app's
 * command, writes the device's reply, then polls the main looper for the dialog, preference or
 * started activity that the reply should produce. The cases are a socket that fails, a device
 * already on the served version, an accepted update that sends firmware blocks and voices before a
 * reset, and updates whose download fails.
 */
package co.taltevio.laser.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import co.taltevio.FakeDevice;
import co.taltevio.Wait;
import co.taltevio.laser.R;
import co.taltevio.laser.custom.LaserLogger;
import co.taltevio.laser.custom.PreferencesHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Each test gets a fresh folder of served files, so deleting a file affects only that test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSocketThatFailsShowsConnectionFailed() throws Exception {
        BluetoothDevicesListActivity activity = Rig.openDeviceList(folder.getRoot());
        FakeDevice device = new FakeDevice();
        device.socket.close(); // its connect() then fails
        Rig.connect(activity, device);

        // The dialog comes from the connect thread's result, so the check polls rather than
        // asserting once.
        Wait.until(() -> activity.getString(R.string.connection_failed).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void connectReadsSettingsAndOpensHomeOnTheLatestVersion() throws Exception {
        final BluetoothDevicesListActivity activity = Rig.openDeviceList(folder.getRoot());
        FakeDevice device = new FakeDevice();
        Rig.connect(activity, device);

        // Each expect searches only after the end of the previous match, so the commands must
        // arrive in this order.
        device.expect("*C\r");
        // Before the app sends its next command, the reply's fields are stored under the keys
        // asserted below.
        device.send("m255,120,10000,63,195,69,210,10912\r\n");
        device.expect("*D\r");
        assertTrue(PreferencesHelper.getBooleanFromPreferences(activity, "parkingModeOnly", false));
        assertEquals(300, PreferencesHelper.getIntFromPreferences(activity, "parkingSensorDuration", 0));
        assertTrue(PreferencesHelper.getBooleanFromPreferences(activity, "front_rear_alert", false));
        assertTrue(PreferencesHelper.getBooleanFromPreferences(activity, "switchControlOpenContacts", false));
        assertEquals(2, PreferencesHelper.getIntFromPreferences(activity, "n", 0));
        assertEquals(5, PreferencesHelper.getIntFromPreferences(activity, "jamDuration", 0));
        assertFalse(PreferencesHelper.getBooleanFromPreferences(activity, "levitec", true));
        assertEquals(2, PreferencesHelper.getIntFromPreferences(activity, "sensorSensitivity", 0));

        // A version equal to the served 2.0 skips the update question and opens home.
        device.send("Software version 2.0\r\n");
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeScreenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The Connect thread also writes its steps to a log file on external storage.
        String log = new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), LaserLogger.FILE_NAME).toPath()));
        assertTrue(log.contains("Connect class: socket.connect() done"));
    }

    @Test
    public void updateSendsFirmwareAndVoicesThenResets() throws Exception {
        final BluetoothDevicesListActivity activity = Rig.openDeviceList(folder.getRoot());
        FakeDevice device = new FakeDevice();
        // By the time the app sends *J, the downloaded firmware, sum and voice files are already
        // in the folder on external storage.
        acceptUpdate(activity, device);
        device.expect("*J\r");
        File laser = new File(Environment.getExternalStorageDirectory(), "laser");
        byte[] firmware = Files.readAllBytes(new File(laser, "firmware.li").toPath());
        assertEquals(600, firmware.length);
        assertEquals("A1B2", new String(Files.readAllBytes(new File(laser, "sum.S").toPath())));
        assertEquals("voice two", new String(Files.readAllBytes(new File(laser, "voice/2.pcm").toPath())));

        // Each "!" or "b" from the device is answered with the next piece, and the expects check
        // each piece in order.
        device.send("!");
        device.expect("B");
        device.send("b");
        // Blocks are 261 bytes and the expected ones start at offset 1: 1..261, 262..522, then
        // 523..599.
        device.expect(new String(firmware, 1, 261, StandardCharsets.ISO_8859_1));
        device.send("b");
        device.expect(new String(firmware, 262, 261, StandardCharsets.ISO_8859_1));
        device.send("b"); // the tail, in a block padded with zeros
        // The last block holds 600 - 523 = 77 bytes, so 261 - 77 = 184 zero bytes pad it to full
        // length before "#".
        device.expect(new String(firmware, 523, 77, StandardCharsets.ISO_8859_1)
                + new String(new byte[184], StandardCharsets.ISO_8859_1) + "#");
        // The progress dialog reaches 100% after the last block.
        Wait.until(() -> "Uploading firmware 100%".equals(shadowOf(activity.loadingDialog).getMessage()));
        device.send("S");
        // After "S", *D follows and then the first voice behind a two-byte prefix; the next voice
        // is sent only after "$".
        device.expect("#*D\r\u007e\u0081voice one");
        device.send("$");
        device.expect("\u007e\u0081voice two");
        Wait.until(() -> "Voice 2 of 2".equals(shadowOf(activity.loadingDialog).getMessage()));
        device.send("$");
        // After the last voice, the app sends *S; the device's reply here equals the served sum
        // and leads to the ready message.
        device.expect("*S\r");
        device.send("A1B2\n");
        Wait.until(() -> activity.getString(R.string.laser_ready).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // The neutral button sends *J again, and a line end from the device makes the list finish
        // and start a new list screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        device.expect("*J\r");
        device.send("\n");
        Wait.until(() -> activity.isFinishing());
        assertEquals(BluetoothDevicesListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadShowsUpdateFailed() throws Exception {
        final BluetoothDevicesListActivity activity = Rig.openDeviceList(folder.getRoot());
        // Removing the sum file from the server makes the update's download fail.
        new File(folder.getRoot(), "Laser/2.0/sum.S").delete();
        acceptUpdate(activity, new FakeDevice());
        Wait.until(() -> "Update failed. Please try again later".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void aFailedVoiceDownloadShowsUpdateFailedAndSendsNoReset() throws Exception {
        final BluetoothDevicesListActivity activity = Rig.openDeviceList(folder.getRoot());
        new File(folder.getRoot(), "Laser/2.0/voice/2.pcm").delete();
        FakeDevice device = new FakeDevice();
        acceptUpdate(activity, device);
        Wait.until(() -> "Update failed. Please try again later".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Gives any late write time to arrive before checking that no *J was sent.
        Thread.sleep(300);
        assertFalse(device.received().contains("*J"));
    }

    /** Connects a device older than the served firmware and answers yes to the update question. */
    private static void acceptUpdate(final BluetoothDevicesListActivity activity, FakeDevice device) throws Exception {
        Rig.connect(activity, device);
        device.expect("*C\r");
        device.send(Rig.SETTINGS_REPLY);
        device.expect("*D\r");
        device.send("Software version 1.0\r\n");
        Wait.until(() -> activity.getString(R.string.update_question).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
