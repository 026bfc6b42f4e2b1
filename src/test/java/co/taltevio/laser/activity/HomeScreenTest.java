/*
 * Tests the home screen on a link that Rig opens through the device list at the served version, so
 * no update question is asked. The first test taps each mode and checks the command the device
 * gets and the stored flags. It then opens settings and hangs up the fake device, checking that
 * home finishes, reopens the list and clears the connected flag, and that settings shows a
 * connection error. The second starts BluetoothService from the intent home sent, feeds gun
 * reports, and checks the notification, the gun name on screen and the log file.
 */
package co.taltevio.laser.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import co.taltevio.FakeDevice;
import co.taltevio.Wait;
import co.taltevio.laser.R;
import co.taltevio.laser.custom.PreferencesHelper;
import co.taltevio.service.BluetoothService;
import co.taltevio.threads.UpdateCommunication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void modesSettingsAndALostLink() throws Exception {
        FakeDevice device = new FakeDevice();
        final HomeScreenActivity home = Rig.connectToHome(folder.getRoot(), device).get();
        // onCreate set this flag because the application held a communication object.
        assertTrue(PreferencesHelper.getBooleanFromPreferences(home, UpdateCommunication.CONNECTED, false));

        // Each tap writes its own command, so the expects follow the order of the taps.
        home.findViewById(R.id.detectorModeView).performClick();
        device.expect("*O\r");
        home.findViewById(R.id.parkingModeView).performClick();
        device.expect("*P\r");
        home.findViewById(R.id.defenceModeView).performClick();
        device.expect("*Z\r");
        // Only the last tapped mode stays on.
        assertTrue(PreferencesHelper.getBooleanFromPreferences(home, "defence", false));
        assertFalse(PreferencesHelper.getBooleanFromPreferences(home, "parking", true));

        home.findViewById(R.id.settingsButton).performClick();
        Intent settingsIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // Settings is built so it is open when the link drops.
        final SettingsActivity settings =
                Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();

        // The app's next read fails, and the lost-link listener that home installed runs.
        device.hangUp();
        Wait.until(() -> home.isFinishing());
        assertEquals(BluetoothDevicesListActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferencesHelper.getBooleanFromPreferences(home, UpdateCommunication.CONNECTED, true));
        assertEquals(settings.getString(R.string.connection_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void serviceAlertsOnGuns() throws Exception {
        FakeDevice device = new FakeDevice();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<HomeScreenActivity> controller = Rig.connectToHome(folder.getRoot(), device);
        HomeScreenActivity home = controller.get();
        // Robolectric only records the start, so the service is created and given a start command
        // from the recorded intent.
        Intent start = shadowOf(home).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(BluetoothService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);

        // The service writes *F, and the device answers with a gun report.
        device.expect("*F\r");
        device.send("*t,3*\r\n");
        // The first report raises exactly one notification, which opens home when tapped.
        Wait.until(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(home.getString(R.string.gunfired), shadowOf(notification).getContentTitle());
        assertEquals("Riegl", shadowOf(notification).getContentText());
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals("Riegl", ((TextView) home.findViewById(R.id.gunNameText)).getText().toString());
        final File log = new File(Environment.getExternalStorageDirectory(), "Laser/log.txt");
        // The log is written off the main thread, so the test polls until the file ends with the
        // gun line.
        Wait.until(() -> log.exists() && new String(Files.readAllBytes(log.toPath())).endsWith("Gun name = Riegl"));

        device.expect("*F\r");
        // A second report updates the name on screen, but the notification count stays at one.
        device.send("*t,0,4\r\n");
        Wait.until(() -> "TraffiPatrol".equals(((TextView) home.findViewById(R.id.gunNameText)).getText().toString()));
        // Idles the looper so any posted notification is in place before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());

        // onResume stores NOTIFICATION_READ as false.
        controller.pause().resume();
        assertFalse(PreferencesHelper.getBooleanFromPreferences(home, BluetoothService.NOTIFICATION_READ, true));
    }
}
