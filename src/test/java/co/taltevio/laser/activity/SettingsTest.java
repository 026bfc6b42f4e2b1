/*
 * Robolectric tests of SettingsActivity: each test opens the screen through openSettings, which
 * connects a FakeDevice and clicks the home screen's settings button. The tests then drive views,
 * seek bars and dialogs, and check the stored preferences, the screen text and the commands the
 * fake device receives. The helpers at the bottom act as user gestures: release moves a seek bar
 * and ends tracking, and touch taps the range bar. Dialogs and other posted work land only after
 * the main looper is idled, so each click that opens a dialog is followed by an idle before its
 * effect is checked.
 */
package co.taltevio.laser.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import co.taltevio.FakeDevice;
import co.taltevio.Wait;
import co.taltevio.laser.R;
import co.taltevio.laser.custom.EventBusClasses;
import co.taltevio.laser.custom.PreferencesHelper;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Passed to Rig.connectToHome as the root folder for the connection setup; JUnit deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsAndEditsTheSettings() throws Exception {
        // Saved before the activity opens so the screen starts from it; the later tap at 90% of
        // the range bar is expected to give back this 150.
        PreferencesHelper.saveIntToPreferences(RuntimeEnvironment.getApplication(), 150,
                SettingsActivity.PARKING_MODE_MAX_SPEED);
        SettingsActivity settings = openSettings(new FakeDevice(), "Speedom");
        assertEquals("120", settings.sunRecycleText.getText().toString());
        // Releasing the bar at its current progress saves the value already shown, 120, to the
        // preference.
        release(settings, R.id.sunRecycleSeekBar, progress(settings, R.id.sunRecycleSeekBar));
        assertEquals(120, number(settings, SettingsActivity.SUN_UBTERFEREBCE_RECYCLE_TIME));
        assertEquals("15", settings.jamRestartText.getText().toString());
        assertEquals("-2", settings.sensitivityText.getText().toString());
        assertSame(settings.checkedIcon, settings.xBandView.getCompoundDrawables()[0]);
        assertSame(settings.uncheckedIcon, settings.unknownGunView.getCompoundDrawables()[0]);
        assertEquals("fonts/Roboto-Black.ttf",
                shadowOf(settings.xBandView.getTypeface()).getFontDescription().getFamilyName());

        settings.xBandView.performClick();
        assertFalse(pref(settings, SettingsActivity.X_BAND));
        settings.findViewById(R.id.switchDisabledLaserDetectAndAlertView).performClick();
        assertTrue(pref(settings, SettingsActivity.SWITCH_CONTROL_OPEN_CONTACTS));
        assertFalse(pref(settings, SettingsActivity.SWITCH_CONTROL_DISABLED));
        // Progress 50 is expected to store 130, so stored values are not the raw progress.
        release(settings, R.id.sunInterferenceSeekBar, 50);
        assertEquals(130, number(settings, SettingsActivity.SUN_INTERFERENCE_ALERT));
        release(settings, R.id.jamRestartSeekBar, progress(settings, R.id.jamRestartSeekBar) + 15);
        assertEquals("30", settings.jamRestartText.getText().toString());
        // The jam restart text depends on the jam duration: after duration progress 5, restart
        // progress 30 shows 40 rather than 30, and N is stored as 2.
        release(settings, R.id.jamDurationSeekBar, 5);
        release(settings, R.id.jamRestartSeekBar, 30);
        assertEquals("40", settings.jamRestartText.getText().toString());
        assertEquals(2, number(settings, SettingsActivity.N));
        // Progress 7 on the sensitivity control is expected to store 0, while the screen opened
        // showing -2.
        release(settings, R.id.sensitivityControl, 7);
        assertEquals(0, number(settings, SettingsActivity.SENSOR_SENSITIVITY));

        // The first child of RangeSeekbarLayout is the range bar the activity builds, which touch
        // taps at a fraction of its track.
        View bar = ((ViewGroup) settings.findViewById(R.id.RangeSeekbarLayout)).getChildAt(0);
        touch(bar, 0.9f);
        assertEquals(150, number(settings, SettingsActivity.PARKING_MODE_MAX_SPEED));
        // A tap at a quarter of the track moves the parking maximum to 75, while the detector
        // maximum is expected to be 270.
        touch(bar, 0.25f);
        assertEquals(75, number(settings, SettingsActivity.PARKING_MODE_MAX_SPEED));
        assertEquals(270, number(settings, SettingsActivity.DETECTOR_MODE_MAX_SPEED));
        settings.unitMpHView.performClick();
        // getStickyEvent returns the last posted UnitChanged, so the unit change can be checked
        // without registering a subscriber.
        assertEquals("mp/h", EventBus.getDefault().getStickyEvent(EventBusClasses.UnitChanged.class).getUnits());

        settings.laserAllyView.performClick();
        assertEquals("Do you really want to turn off Laser Ally alerts?", message());
        // The preference changes only after the dialog's positive button is clicked and the main
        // looper is idled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pref(settings, SettingsActivity.LASER_ALLY));
        // Unlike the Laser Ally switch, this shows a notice and stores the value at once, with no
        // confirmation.
        settings.findViewById(R.id.frontRearLayout).performClick();
        assertEquals(settings.getString(R.string.front_rear_alert_notice), message());
        assertTrue(pref(settings, SettingsActivity.FRONT_REAR_ALERT));

        // Parking mode sets a 10000 sensor duration, disables the jam duration bar and removes the
        // click listener from levitecView.
        settings.findViewById(R.id.parkingModeLayout).performClick();
        assertEquals(10000, number(settings, SettingsActivity.PARKING_SENSOR_DURATION));
        assertFalse(settings.findViewById(R.id.jamDurationSeekBar).isEnabled());
        assertFalse(settings.levitecView.hasOnClickListeners());
    }

    @Test
    public void doneSendsTheSettingsToTheDevice() throws Exception {
        FakeDevice device = new FakeDevice();
        SettingsActivity settings = openSettings(device, "LaserInterceptor");
        // A LaserInterceptor device hides the volume, speed and front/rear sections.
        assertEquals(View.GONE, settings.findViewById(R.id.volumeLayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.speedLayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.frontRearLayout).getVisibility());

        settings.xBandView.performClick();
        settings.findViewById(R.id.switchDisabledLaserDetectAndAlertView).performClick();
        // Done sends the edited settings, with X band off and the switch changed, as a single M
        // command.
        shadowOf(settings).clickMenuItem(R.id.action_settings_done);
        device.expect("*M255,120,30,23,195,0,2,625\r");
        // The saved message is awaited with Wait.until instead of being read once, as it may
        // appear after the command is sent.
        Wait.until(() -> settings.getString(R.string.settings_saved_message).equals(message()));

        // With parking mode on, the next Done sends a different M command.
        settings.findViewById(R.id.parkingModeLayout).performClick();
        shadowOf(settings).clickMenuItem(R.id.action_settings_done);
        device.expect("*M5,10,10000,15,3,0,0,10033\r");
    }

    @Test
    public void doneWithoutALinkShowsTheConnectionError() {
        // Built straight from Robolectric without openSettings, so no device link exists.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.action_settings_done);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.connection_error), shadowOf(error).getTitle());

        // The neutral button finishes the settings screen and starts BluetoothDevicesListActivity.
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertEquals(BluetoothDevicesListActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void factoryResetRestoresAndSendsTheDefaults() throws Exception {
        FakeDevice device = new FakeDevice();
        SettingsActivity settings = openSettings(device, "LaserInterceptor");
        // Registered on the process-wide default bus to record whether a DefaultSettings event is
        // posted.
        DefaultsSeen defaults = new DefaultsSeen();
        EventBus.getDefault().register(defaults);
        // X band is switched off first so the reset has a changed value to restore.
        settings.xBandView.performClick();

        settings.findViewById(R.id.factoryReset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pref(settings, SettingsActivity.X_BAND));
        assertSame(settings.checkedIcon, settings.xBandView.getCompoundDrawables()[0]);
        assertTrue(defaults.seen);
        // One child after the reset: the range bar is expected to be replaced, not added beside
        // the old one.
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.RangeSeekbarLayout)).getChildCount());
        device.expect(settings.getString(R.string.command_save_settings) + "\r");
        // Unregistered so this subscriber does not stay on the shared default bus for later tests.
        EventBus.getDefault().unregister(defaults);
    }

    @Test
    public void releasingTheVolumeSendsIt() throws Exception {
        FakeDevice device = new FakeDevice();
        SettingsActivity settings = openSettings(device, "Speedom");
        // Volume progress 55 is sent unchanged in the L command but stored as 38.
        release(settings, R.id.volumeSeekBar, 55);
        device.expect("*L55\r");
        assertEquals(38, number(settings, SettingsActivity.VOLUME));
    }

    /**
     * This EventBus library finds subscriber methods named onEvent by reflection, so the class and
     * the method are public; seen records a delivery.
     */
    public static class DefaultsSeen {
        boolean seen;

        public void onEvent(EventBusClasses.DefaultSettings event) {
            seen = true;
        }
    }

    /** Connects behind activation, then opens the settings from the home screen. */
    private SettingsActivity openSettings(FakeDevice device, String deviceName) throws Exception {
        HomeScreenActivity home = Rig.connectToHome(folder.getRoot(), device).get();
        // The device name is stored before the settings screen opens because it decides which
        // sections the screen shows.
        PreferencesHelper.saveStringToPreferences(home, deviceName, BluetoothDevicesListActivity.DEVICE_NAME);
        home.findViewById(R.id.settingsButton).performClick();
        // The intent the home screen started is reused so the settings activity gets the same
        // extras.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void release(SettingsActivity settings, int id, int progress) {
        SeekBar seekBar = (SeekBar) settings.findViewById(id);
        seekBar.setProgress(progress);
        // setProgress never calls onStopTrackingTouch, which only the end of a drag triggers, so
        // it is called by hand to act like a finger lifting off.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private static int progress(SettingsActivity settings, int id) {
        return ((SeekBar) settings.findViewById(id)).getProgress();
    }

    private static void touch(View bar, float position) {
        float radius = bar.getHeight() / 2f;
        // The thumb's travel leaves half the bar height at each end; for example, width 400 and
        // height 40 give radius 20, and position 0.25 gives x = 20 + 0.25 * 360 = 110.
        float x = radius + position * (bar.getWidth() - 2 * radius);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, at the vertical centre, make a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, radius, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, radius, 0));
    }

    private static String message() {
        // Idling first lets a dialog posted to the main looper show before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static boolean pref(SettingsActivity settings, String key) {
        return PreferencesHelper.getBooleanFromPreferences(settings, key, false);
    }

    private static int number(SettingsActivity settings, String key) {
        // -1 as the default makes a missing key fail any check that expects 0 or more.
        return PreferencesHelper.getIntFromPreferences(settings, key, -1);
    }
}
