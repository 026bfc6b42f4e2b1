/*
 * Shows and edits the device settings, keeping each value in preferences through
 * PreferencesHelper. Each value is shown as a slider, a check icon or a speed range bar. onCreate
 * binds the views, then loadSettings fills them from preferences and calls bindListeners. From
 * then on every listener updates its field, its icon or text and its stored value together. Values
 * reach the device only through saveSettings, which needs the application's UpdateCommunication
 * and runs SaveSettings on a new thread; a listener reports progress and the result in dialogs.
 * Parking-mode-only and factory reset reuse the same methods: disableParkingMode undoes part of
 * bindListeners, and a reset reruns loadSettings before saving.
 */
package co.taltevio.laser.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.taltevio.laser.BaseActivity;
import co.taltevio.laser.LaserApplication;
import co.taltevio.laser.R;
import co.taltevio.laser.custom.Constants;
import co.taltevio.laser.custom.EventBusClasses;
import co.taltevio.laser.custom.LaserHelper;
import co.taltevio.laser.custom.LaserTextView;
import co.taltevio.laser.custom.PreferencesHelper;
import co.taltevio.laser.custom.RangeSeekBar;
import co.taltevio.laser.interfaces.SaveSettingsListener;
import co.taltevio.threads.SaveSettings;
import co.taltevio.threads.UpdateCommunication;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The boolean fields hold the current state of each toggle, so the click listeners can flip it
 * without reading preferences again. Every toggle path writes the field, the icon and the stored
 * flag, and a change to one of the three has to be matched in the other two and in loadSettings,
 * which sets them on start.
 */
public class SettingsActivity extends BaseActivity {


    /**
     * Preference keys. A stored value stays under its old string, so changing a string here makes
     * loadSettings fall back to the default passed beside that key.
     */
    public static final String RUN_IN_BACKGROUND = "runInBackground";

    public static final String VOLUME = "volume";

    public static final String X_BAND = "xBand";
    public static final String K_BAND = "kBand";
    public static final String KA_BAND = "kaBand";



    /**
     * When this flag is true, loadSettings and the two parking sensor click listeners show the low
     * view checked and the high view unchecked, and the reverse when it is false; all three keep
     * that same pairing.
     */
    public static final String PARKING_SENSOR_HIGH = "high";

    public static final String FRONT_REAR_ALERT = "front_rear_alert";
    public static final String SUN_INTERFERENCE_ALERT = "sunInterferenceAlert";

    public static final String UNKNOWN_GUN_ALERT = "unknownGunAlert";


    /**
     * These four strings are also passed as the band argument of showConfirmDialog, whose switch
     * matches on these constants, so the literals in the click listeners must stay equal to them.
     */
    public static final String LASER_ALLY = "laserAlly";
    public static final String LEIVTEC = "levitec";
    public static final String RIEGL = "riegl";
    public static final String TRAFFI = "traffi";


    public static final String SENSOR_1 = "sensor1";
    public static final String SENSOR_2 = "sensor2";
    public static final String SENSOR_3 = "sensor3";
    public static final String SENSOR_4 = "sensor4";


    /**
     * Written with the restart base when the jam duration slider is released, and with the chosen
     * time when the restart slider is released. loadSettings does not read this key; it rebuilds
     * the shown restart time from N.
     */
    public static final String JAM_RESTART_TIME = "jamRestartTime";

    /**
     * Lower and upper ends of the range bar, loaded with defaults 0 and 300 and saved on every
     * change of the bar.
     */
    public static final String PARKING_MODE_MAX_SPEED = "parkingModeSpeed";

    public static final String DETECTOR_MODE_MAX_SPEED = "detectorModeSpeed";

    public static final String JAM_DURATION = "jamDuration";
    public static final String JAMMER_BLOCKED = "jamerBlocked";
    /**
     * Read with default 2. The slider shows it inverted as 7 minus the value, and the text adds a
     * minus sign to any value other than 0.
     */
    public static final String SENSOR_SENSITIVITY = "sensorSensitivity";

    public static final String SUN_UBTERFEREBCE_RECYCLE_TIME = "sunInterferenceRecycle";



    /**
     * Four switch-control flags. setSwitchControl writes all four on each call, so a choice made
     * through it leaves at most one of them true.
     */
    public static final String SWITCH_CONTROL_LASER_DETECT_ONLY ="onlyLaserDetect";
    public static final String SWITCH_CONTROL_DISABLED = "switchControlDisabled";
    public static final String SWITCH_CONTROL_OPEN_CONTACTS = "switchControlOpenContacts";
    public static final String SWITCH_CONTROL_CLOSE_CONTACTS= "switchControlCloseContacts";



    /**
     * Holds the parking sensor slider value, except while parking-mode-only is on, when it is
     * forced to 10000.
     */
    public static final String PARKING_SENSOR_DURATION = "parkingSensorDuration";

    public static final String PARKING_MODE_ONLY = "parkingModeOnly";

    /**
     * Key for the restart count n, linked to the shown restart time by the formulas in
     * loadSettings and saveRestartCount.
     */
    public static final String N = "n";
    public static final String X = "x";

    /**
     * Mirrors RUN_IN_BACKGROUND, which is read with default true.
     */
    boolean runInBackground;

    boolean parkingModeOnly;
    private RelativeLayout parkingModeLayout;
    ImageView parkingModeIcon;

    boolean kBandEnabled;
    boolean xBandEnabled;
    boolean kaBandEnabled;
    LaserTextView xBandView;
    LaserTextView kBandView;
    LaserTextView kaBandView;

    private RelativeLayout runInBackgroundLayout;
    ImageView runInBackgroundIcon;

    LaserTextView unitKpHView;
    LaserTextView unitMpHView;
    /**
     * Holds Constants.KPH or Constants.MPH; loadSettings treats any stored string other than KPH
     * as MPH when it sets the icons.
     */
    String units;

    /**
     * Both icons get 30 by 30 bounds in onCreate. setCompoundDrawables draws a drawable using its
     * own bounds, so without those bounds the icons would have no size on any of the views that
     * share them.
     */
    Drawable checkedIcon;
    Drawable uncheckedIcon;
    /**
     * Taken from the application context; supplies the restart map and the UpdateCommunication
     * used for volume and saving.
     */
    LaserApplication app;

    private int sensorSensitivity;


    private int parkingSpeed;
    private int detectorSpeed;


    /**
     * Restart value lists keyed by jam duration, obtained from LaserApplication. A duration with
     * no entry makes the lookups in loadSettings and updateRestartTime return null.
     */
    private HashMap<Integer, HashMap<Integer, HashSet<Integer>>> restartTimeMap;

    private SeekBar sensitivitySeekBar;
    private RelativeLayout frontRearLayout;
    ImageView frontRearIcon;
    boolean frontRearEnabled;

    boolean unknownGunEnabled;
    LaserTextView unknownGunView;

    boolean levitecEnabled;
    LaserTextView levitecView;

    boolean laserAllyEnabled;
    LaserTextView laserAllyView;

    boolean rieglEnabled;
    LaserTextView rieglView;


    boolean traffiEnabled;
    LaserTextView traffiView;


    boolean parkingSensorHigh;
    LaserTextView parkingSensorHighView;
    LaserTextView parkingSensorLowView;

    private LaserTextView switchDisabledView;
    LaserTextView switchLaserDetectView;
    private LaserTextView switchOpenContactsView;
    private LaserTextView switchCloseContactsView;

    boolean sensor1Enabled;
    boolean sensor2Enabled;
    boolean sensor3Enabled;
    boolean sensor4Enabled;
    LaserTextView sensor1View;
    LaserTextView sensor2View;
    LaserTextView sensor3View;
    LaserTextView sensor4View;

    /**
     * True from construction until the first loadSettings ends, and again during each reload. The
     * restart slider listener checks it so progress set by code does not overwrite the restart
     * text computed from N.
     */
    boolean loading = true;

    /**
     * First entry of the restart list for the current jam duration. The restart slider's progress
     * counts from it, so the shown restart time equals restartBase plus the progress.
     */
    int restartBase;

    SeekBar jamRestartSeekBar;
    TextView jamRestartText;

    private SeekBar sunInterferenceSeekBar;
    TextView sunInterferenceText;

    private SeekBar sunRecycleSeekBar;
    TextView sunRecycleText;

    SeekBar parkingSensorSeekBar;
    TextView parkingSensorText;

    private SeekBar volumeSeekBar;
    TextView volumeText;

    private SeekBar jamDurationSeekBar;
    TextView jamDurationText;

    private LinearLayout volumeLayout;
    private LinearLayout speedLayout;
    LaserTextView parkingSpeedView;
    LaserTextView detectorSpeedView;

    TextView sensitivityText;
    private RelativeLayout factoryResetLayout;

    private LinearLayout deviceSettingsLayout;

    /**
     * Mirrors SWITCH_CONTROL_LASER_DETECT_ONLY. setSwitchControl also writes that key but does not
     * change this field.
     */
    boolean laserDetectOnly;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_settings);

        ActionBar ab = getSupportActionBar();
        ab.setTitle("Settings");
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        // getResources().getColor returns the color value that ColorDrawable expects, not the
        // resource id.
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar)));

        // Registered before loading, so a CPUDisconnect event posted from here on reaches onEvent;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);

        checkedIcon = getResources().getDrawable(R.drawable.ic_checked);
        checkedIcon.setBounds(0, 0, 30, 30);
        uncheckedIcon = getResources().getDrawable(R.drawable.ic_unchecked);
        uncheckedIcon.setBounds(0, 0, 30, 30);
        // The cast works only if the manifest names LaserApplication as the application class;
        // otherwise it throws ClassCastException.
        app = (LaserApplication) getApplicationContext();
        // Must be set before loadSettings, which looks up the current jam duration in this map.
        restartTimeMap = app.getMap();
        // Views are bound first because loadSettings and bindListeners use every view field;
        // calling them before this would throw NullPointerException.
        bindViews();
        loadSettings();
        // If no device name is stored, the default makes this test true. The volume, speed and
        // front/rear sections are then hidden and the device settings section shown, after
        // loadSettings has already filled all of them.
        if (PreferencesHelper.getStringFromPreferences(this, Constants.DEVICE_NAME, "LaserInterceptor").equals("LaserInterceptor")) {
            volumeLayout.setVisibility(View.GONE);
            speedLayout.setVisibility(View.GONE);
            frontRearLayout.setVisibility(View.GONE);
            deviceSettingsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each cast must match the widget type in activity_settings. An id missing from the layout
     * gives null, which fails later when loadSettings or bindListeners use the field.
     */
    private void bindViews() {
        sunInterferenceSeekBar = (SeekBar) findViewById(R.id.sunInterferenceSeekBar);
        sunInterferenceText = (TextView) findViewById(R.id.sunInterferenceText);
        sunRecycleSeekBar = (SeekBar) findViewById(R.id.sunRecycleSeekBar);
        sunRecycleText = (TextView) findViewById(R.id.sunRecycleText);
        parkingSensorSeekBar = (SeekBar) findViewById(R.id.parkingSensorSeekBar);
        parkingSensorText = (TextView) findViewById(R.id.parkingSensorText);
        jamDurationSeekBar = (SeekBar) findViewById(R.id.jamDurationSeekBar);
        jamDurationText = (TextView) findViewById(R.id.jamDurationText);
        runInBackgroundLayout = (RelativeLayout) findViewById(R.id.runInBackgroundLayout);
        runInBackgroundIcon = (ImageView) findViewById(R.id.runInBackgroundIcon);
        unitKpHView = (LaserTextView) findViewById(R.id.unitKpHView);
        unitMpHView = (LaserTextView) findViewById(R.id.unitMpHView);
        volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
        volumeText = (TextView) findViewById(R.id.volumeSeekBarText);
        xBandView = (LaserTextView) findViewById(R.id.xBandView);
        kBandView = (LaserTextView) findViewById(R.id.kBandView);
        kaBandView = (LaserTextView) findViewById(R.id.kaBandView);
        parkingSensorHighView = (LaserTextView) findViewById(R.id.parkingSensorHighView);
        parkingSensorLowView = (LaserTextView) findViewById(R.id.parkingSensorLowView);
        frontRearLayout = (RelativeLayout) findViewById(R.id.frontRearLayout);
        frontRearIcon = (ImageView) findViewById(R.id.frontRearIcon);

        unknownGunView = (LaserTextView) findViewById(R.id.unknownGunView);

        laserAllyView = (LaserTextView) findViewById(R.id.laserAllyView);
        levitecView = (LaserTextView) findViewById(R.id.levitecView);
        rieglView = (LaserTextView) findViewById(R.id.rieglView);
        traffiView = (LaserTextView) findViewById(R.id.traffiView);
        sensor1View = (LaserTextView) findViewById(R.id.sensor1View);
        sensor2View = (LaserTextView) findViewById(R.id.sensor2View);
        sensor3View = (LaserTextView) findViewById(R.id.sensor3View);
        sensor4View = (LaserTextView) findViewById(R.id.sensor4View);

        jamRestartSeekBar = (SeekBar) findViewById(R.id.jamRestartSeekBar);
        jamRestartText = (TextView) findViewById(R.id.jamRestartText);

        parkingSpeedView = (LaserTextView) findViewById(R.id.parkingSpeedView);
        detectorSpeedView = (LaserTextView) findViewById(R.id.detectorSpeedView);

        volumeLayout = (LinearLayout) findViewById(R.id.volumeLayout);
        speedLayout = (LinearLayout) findViewById(R.id.speedLayout);
        factoryResetLayout = (RelativeLayout) findViewById(R.id.factoryReset);
        sensitivityText = (TextView) findViewById(R.id.sensitivityText);
        sensitivitySeekBar = (SeekBar) findViewById(R.id.sensitivityControl);
        parkingModeLayout = (RelativeLayout) findViewById(R.id.parkingModeLayout);
        parkingModeIcon = (ImageView) findViewById(R.id.parkingModeIcon);
        deviceSettingsLayout = (LinearLayout) findViewById(R.id.deviceSettingsLayout);
        switchDisabledView = (LaserTextView) findViewById(R.id.switchDisabledView);
        // These layout ids differ from the field names; the switch-control code uses the fields as
        // bound here.
        switchLaserDetectView = (LaserTextView) findViewById(R.id.switchDisabledAndLaserDetectView);
        switchOpenContactsView = (LaserTextView) findViewById(R.id.switchDisabledLaserDetectAndAlertView);
        switchCloseContactsView = (LaserTextView) findViewById(R.id.onlyDirectAlertView);
    }

    /**
     * Reads every stored setting into the fields and views, then attaches listeners and applies
     * parking-mode-only last. It runs from onCreate and again after a factory reset, so every step
     * must work on views that are already filled: the range bar is replaced rather than added to,
     * and bindListeners replaces the listeners rather than adding more.
     */
    final void loadSettings() {
        // Set before any setProgress below, so the restart listener attached by an earlier load
        // ignores the progress changes this reload makes.
        loading = true;
        parkingSpeed = PreferencesHelper.getIntFromPreferences(getApplicationContext(), PARKING_MODE_MAX_SPEED, 0);
        detectorSpeed = PreferencesHelper.getIntFromPreferences(getApplicationContext(), DETECTOR_MODE_MAX_SPEED, 300);


        parkingSpeedView.setText(Integer.toString(parkingSpeed));
        detectorSpeedView.setText(Integer.toString(detectorSpeed));


        // A new bar is built on every load, and the container is emptied before it is added, so a
        // reload after a factory reset shows one bar, not two. Its range is fixed at 0 to 300,
        // which matches the default upper speed.
        RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<Integer>(0, 300, SettingsActivity.this);
        rangeSeekBar.setSelectedValues(parkingSpeed, detectorSpeed);
        // Saves both ends on every change of the bar, not only when the touch ends, so the stored
        // speeds always match the two text views.
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                setSpeedRange(bar, minValue, maxValue);
            }

            public void setSpeedRange(RangeSeekBar<?> bar, Integer minSpeed, Integer maxSpeed) {
                // save this
                parkingSpeedView.setText(Integer.toString(minSpeed));
                detectorSpeedView.setText(Integer.toString(maxSpeed));
                PreferencesHelper.saveIntToPreferences(getApplicationContext(), minSpeed, PARKING_MODE_MAX_SPEED);
                PreferencesHelper.saveIntToPreferences(getApplicationContext(), maxSpeed, DETECTOR_MODE_MAX_SPEED);
            }
        });

        ((ViewGroup) findViewById(R.id.RangeSeekbarLayout)).removeAllViews();
        ((ViewGroup) findViewById(R.id.RangeSeekbarLayout)).addView(rangeSeekBar);

        // Read with default 0. The same transformed number is used both as the slider progress and
        // as the shown text.
        int sunInterferenceAlert = PreferencesHelper.getIntFromPreferences(getApplicationContext(), SUN_INTERFERENCE_ALERT, 0);
        // Stored values and slider positions go through getTransformedValue with paired bounds.
        // The sun interference listener in bindListeners uses the same bounds in swapped order, so
        // a change to one call must be mirrored in the other.
        int transformedInterference = LaserHelper.getTransformedValue(sunInterferenceAlert, 5, 255, 100, 0);
        sunInterferenceSeekBar.setProgress(transformedInterference);
        sunInterferenceText.setText(Integer.toString(transformedInterference));

        // Read with default 10. The slider runs from 0 to 245 and is offset by 10, so stored 10
        // gives progress 0 and stored 255 gives progress 245, the maximum; the text shows the
        // stored value.
        int sunInterferenceRecycleTime = PreferencesHelper.getIntFromPreferences(getApplicationContext(), SUN_UBTERFEREBCE_RECYCLE_TIME, 10);
        sunRecycleSeekBar.setMax(245);
        sunRecycleSeekBar.setProgress(sunInterferenceRecycleTime - 10);
        sunRecycleText.setText(Integer.toString(sunInterferenceRecycleTime));


        // Used directly as progress and text. A stored 10000, written while parking-mode-only is
        // on, is set as progress as well, but the text still shows 10000.
        int parkingSensorValue = PreferencesHelper.getIntFromPreferences(getApplicationContext(), PARKING_SENSOR_DURATION, 0);
        parkingSensorSeekBar.setProgress(parkingSensorValue);
        parkingSensorText.setText(Integer.toString(parkingSensorValue));

        // Read with default 0. Also the key for the restart map just below, so a duration with no
        // entry there gives a null lookup.
        int jamDurationValue = PreferencesHelper.getIntFromPreferences(getApplicationContext(), JAM_DURATION, 0);
        jamDurationSeekBar.setProgress(jamDurationValue);
        jamDurationText.setText(Integer.toString(jamDurationValue));

        // The second-to-last entry becomes the restart slider maximum, so the list needs at least
        // two entries; with one, get(-1) throws IndexOutOfBoundsException.
        List<Integer> restartTimeValues = LaserHelper.getRestartTimeValues(restartTimeMap.get(jamDurationValue));
        jamRestartSeekBar.setMax(restartTimeValues.get(restartTimeValues.size() - 2));

        // N is read with default 2. With duration 0 the shown restart time is 2 * 15 + 15 - 0 =
        // 45; with duration 20 it is 25.
        int n = PreferencesHelper.getIntFromPreferences(getApplication(),N,2);
        int jamRestartValue = (n * 15) + 15 - jamDurationValue;

        jamRestartText.setText(Integer.toString(jamRestartValue));

        restartBase = restartTimeValues.get(0);
        // Progress is the shown time minus the base. SeekBar clamps progress to its range, so a
        // time below restartBase leaves the slider at 0 while the text keeps the computed value.
        jamRestartSeekBar.setProgress(jamRestartValue - restartBase);
        runInBackground = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), RUN_IN_BACKGROUND, true);

        if (runInBackground) {
            runInBackgroundIcon.setBackgroundResource(R.drawable.ic_checked);

        } else {
            runInBackgroundIcon.setBackgroundResource(R.drawable.ic_unchecked);
        }

        // Right-hand compound drawables mark the chosen unit; any stored string other than KPH
        // shows MPH as chosen.
        units = PreferencesHelper.getStringFromPreferences(getApplicationContext(), Constants.UNITS, Constants.KPH);
        if (units.equals(Constants.KPH)) {
            unitKpHView.setCompoundDrawables(null, null, checkedIcon, null);
            unitMpHView.setCompoundDrawables(null, null, uncheckedIcon, null);
        } else {
            unitKpHView.setCompoundDrawables(null, null, uncheckedIcon, null);
            unitMpHView.setCompoundDrawables(null, null, checkedIcon, null);
        }
        // Read with default 0; the transformed result is both the slider progress and the shown
        // number.
        int volumeValue = PreferencesHelper.getIntFromPreferences(getApplicationContext(), VOLUME, 0);
        // Paired with the volume listener in bindListeners, which uses the same bounds swapped.
        // Keep the two in step.
        int transformedVolume = LaserHelper.getTransformedValue(volumeValue, 70, 0, 100, 0);

        volumeSeekBar.setProgress(transformedVolume);
        volumeText.setText(Integer.toString(transformedVolume));

        // All three bands are read with default false, and each view gets the matching left-hand
        // icon.
        xBandEnabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), X_BAND, false);
        kBandEnabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), K_BAND, false);
        kaBandEnabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), KA_BAND, false);
        if (xBandEnabled) {
            xBandView.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            xBandView.setCompoundDrawables(uncheckedIcon, null, null, null);
        }
        if (kBandEnabled) {
            kBandView.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            kBandView.setCompoundDrawables(uncheckedIcon, null, null, null);
        }
        if (kaBandEnabled) {
            kaBandView.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            kaBandView.setCompoundDrawables(uncheckedIcon, null, null, null);
        }

        // A stored true checks the low view, and a false or missing value checks the high view.
        parkingSensorHigh = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), PARKING_SENSOR_HIGH, false);
        if (parkingSensorHigh) {
            parkingSensorHighView.setCompoundDrawables(uncheckedIcon, null, null, null);
            parkingSensorLowView.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            parkingSensorHighView.setCompoundDrawables(checkedIcon, null, null, null);
            parkingSensorLowView.setCompoundDrawables(uncheckedIcon, null, null, null);
        }

        frontRearEnabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), FRONT_REAR_ALERT, false);
        if (frontRearEnabled) {
            frontRearIcon.setBackgroundResource(R.drawable.ic_checked);
        } else {
            frontRearIcon.setBackgroundResource(R.drawable.ic_unchecked);
        }

        // The unknown-gun flag and the four fixed ones below follow the same pattern: read with
        // default false, then show the matching icon.
        unknownGunEnabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), UNKNOWN_GUN_ALERT, false);
        if (unknownGunEnabled) {
            unknownGunView.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            unknownGunView.setCompoundDrawables(uncheckedIcon, null, null, null);
        }

        laserAllyEnabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), LASER_ALLY, false);
        if (laserAllyEnabled) {
            laserAllyView.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            laserAllyView.setCompoundDrawables(uncheckedIcon, null, null, null);
        }

        levitecEnabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), LEIVTEC, false);
        if (levitecEnabled) {
            levitecView.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            levitecView.setCompoundDrawables(uncheckedIcon, null, null, null);
        }

        rieglEnabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), RIEGL, false);
        if (rieglEnabled) {
            rieglView.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            rieglView.setCompoundDrawables(uncheckedIcon, null, null, null);
        }

        traffiEnabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), TRAFFI, false);
        if (traffiEnabled) {
            traffiView.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            traffiView.setCompoundDrawables(uncheckedIcon, null, null, null);
        }

        // Sensor flags are read with default false.
        sensor1Enabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), SENSOR_1, false);
        if (sensor1Enabled) {
            sensor1View.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            sensor1View.setCompoundDrawables(uncheckedIcon, null, null, null);
        }


        sensor2Enabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), SENSOR_2, false);
        if (sensor2Enabled) {
            sensor2View.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            sensor2View.setCompoundDrawables(uncheckedIcon, null, null, null);
        }


        sensor3Enabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), SENSOR_3, false);
        if (sensor3Enabled) {
            sensor3View.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            sensor3View.setCompoundDrawables(uncheckedIcon, null, null, null);
        }


        sensor4Enabled = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), SENSOR_4, false);
        if (sensor4Enabled) {
            sensor4View.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            sensor4View.setCompoundDrawables(uncheckedIcon, null, null, null);
        }

        // Sets laserDetectOnly and its icon here; the setSwitchControl call below may repaint the
        // same view from the four switch-control flags.
        laserDetectOnly = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), SWITCH_CONTROL_LASER_DETECT_ONLY, false);
        if (laserDetectOnly) {
            switchLaserDetectView.setCompoundDrawables(checkedIcon, null, null, null);
        } else {
            switchLaserDetectView.setCompoundDrawables(uncheckedIcon, null, null, null);
        }

        // Default 2 gives progress 5 and text "-2"; a stored 0 gives progress 7 and text "0".
        sensorSensitivity = PreferencesHelper.getIntFromPreferences(getApplicationContext(), SENSOR_SENSITIVITY, 2);
        sensitivitySeekBar.setProgress(7 - sensorSensitivity);
        if (sensorSensitivity == 0) {
            sensitivityText.setText(Integer.toString(sensorSensitivity));
        } else {
            sensitivityText.setText("-" + Integer.toString(sensorSensitivity));
        }

        // Checks the laser-detect flag first, then disabled, open and close contacts. If none is
        // true, no setSwitchControl call is made and the four icons keep whatever the layout or an
        // earlier load set.
        if (PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), SWITCH_CONTROL_LASER_DETECT_ONLY, false)) {
            setSwitchControl(false, true, false, false);
        } else if (PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), SWITCH_CONTROL_DISABLED, false)) {
            setSwitchControl(true, false, false, false);
        } else if (PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), SWITCH_CONTROL_OPEN_CONTACTS, false)) {
            setSwitchControl(false, false, true, false);
        } else if (PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), SWITCH_CONTROL_CLOSE_CONTACTS, false)) {
            setSwitchControl(false, false, false, true);
        }


        // Listeners are attached before the parking-mode check, so disableParkingMode below can
        // turn them off again when the mode is on.
        bindListeners();

        // Read with default false.
        parkingModeOnly = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), PARKING_MODE_ONLY, false);
        if (parkingModeOnly) {
            parkingModeIcon.setBackgroundResource(R.drawable.ic_checked);
            // While parking-mode-only is on, the duration preference is forced to 10000. The
            // slider keeps its own progress, so turning the mode off in its click listener can
            // restore the user's value.
            PreferencesHelper.saveIntToPreferences(getApplicationContext(),10000,PARKING_SENSOR_DURATION);
            disableParkingMode();

        } else {
            parkingModeIcon.setBackgroundResource(R.drawable.ic_unchecked);
            // With the mode off, the duration is stored as the slider's current progress. On this
            // path that is the raw loaded value, not rounded to tens the way the slider listener
            // rounds it.
            PreferencesHelper.saveIntToPreferences(getApplicationContext(),parkingSensorSeekBar.getProgress(),PARKING_SENSOR_DURATION);

        }
        // From here on, restart slider changes update the text and the pending restart time.
        loading = false;
    }

    /**
     * Enables six sliders that disableParkingMode turns off, and attaches a new listener to each
     * control. Each call creates new listener objects that replace the old ones, so the fields
     * inside listeners, such as jamDuration and restartTime, start again at 0. The volume slider
     * is not enabled here, and disableParkingMode never disables it.
     */
    final void bindListeners() {
        sunInterferenceSeekBar.setEnabled(true);
        sunRecycleSeekBar.setEnabled(true);
        parkingSensorSeekBar.setEnabled(true);
        jamDurationSeekBar.setEnabled(true);
        jamRestartSeekBar.setEnabled(true);
        sensitivitySeekBar.setEnabled(true);
        // The text follows each change, but the transformed value is stored only when a touch
        // ends. Progress set by code updates the text without saving anything.
        sunInterferenceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int transformedValue;
            int rawProgress;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PreferencesHelper.saveIntToPreferences(getApplicationContext(), transformedValue, SUN_INTERFERENCE_ALERT);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bounds are swapped compared with loadSettings, so the stored value maps back
                // to the slider position that produced it.
                transformedValue = LaserHelper.getTransformedValue(progress, 100, 0, 5, 255);
                rawProgress = progress;
                sunInterferenceText.setText(Integer.toString(progress));

            }
        });

        // Stores progress plus 10 on release: progress 0 saves 10 and progress 245 saves 255. The
        // text shows the same offset value on each change.
        sunRecycleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PreferencesHelper.saveIntToPreferences(getApplicationContext(), seekBar.getProgress() + 10, SUN_UBTERFEREBCE_RECYCLE_TIME);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sunRecycleText.setText(Integer.toString(progress + 10));
            }
        });

        // Saves on every change instead of on release. This includes progress set by code after
        // listeners are attached, such as the setProgress call in a reload.
        parkingSensorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rounds down to a multiple of ten through integer division: progress 47 shows and
                // stores 40, and 9 stores 0.
                int roundedParkingValue = (progress / 10) * 10;
                parkingSensorText.setText(Integer.toString(roundedParkingValue));
                PreferencesHelper.saveIntToPreferences(getApplicationContext(), roundedParkingValue, PARKING_SENSOR_DURATION);

            }
        });

        // The latest progress is kept in jamDuration; nothing is stored until the touch ends.
        jamDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int jamDuration;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The duration is saved first because saveRestartCount reads JAM_DURATION from
                // preferences. updateRestartTime then resets the restart slider to its base and
                // writes that base into the restart text, which saveRestartCount parses. With
                // duration 20 and a base of 25, N becomes (20 + 25 - 15) / 15 = 2.
                PreferencesHelper.saveIntToPreferences(getApplicationContext(), jamDuration, JAM_DURATION);
                updateRestartTime(0, jamDuration);
                PreferencesHelper.saveIntToPreferences(getApplicationContext(), restartBase, JAM_RESTART_TIME);
                saveRestartCount();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                jamDurationText.setText(Integer.toString(progress));
                jamDuration = progress;
            }
        });

        // The chosen restart time is kept in restartTime and saved, with the recomputed N, only
        // when the touch ends.
        jamRestartSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int restartTime;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PreferencesHelper.saveIntToPreferences(getApplicationContext(), restartTime, JAM_RESTART_TIME);
                saveRestartCount();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress events raised by setProgress while loadSettings runs are ignored here.
                // Without this guard, a reload after factory reset would overwrite the text and
                // restartTime computed from N in loadSettings.
                if (!loading) {
                    // progress / 15 is integer division, so the value is already truncated before
                    // Math.round: progress 37 gives 2, then 30. With restartBase 25 the shown and
                    // pending time is 55.
                    int roundedProgress = (Math.round(progress / 15)) * 15;
                    int restartValue = restartBase + roundedProgress;
                    jamRestartText.setText(Integer.toString(restartValue));
                    restartTime = restartValue;
                }

            }
        });

        // Stores the transformed volume when a touch ends and sends the slider value to the device
        // right away. If no UpdateCommunication exists, only the preference is saved.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int transformedVolume;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                PreferencesHelper.saveIntToPreferences(getApplicationContext(), transformedVolume, VOLUME);
                app = (LaserApplication) getApplicationContext();
                UpdateCommunication com = app.getComm();
                if (com != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("*L");
                    sb.append(seekBar.getProgress());
                    sb.append("\r");
                    // Sends the bytes of "*L", the raw progress and a carriage return. The device
                    // gets the progress, while preferences get the transformed value.
                    com.write(sb.toString().getBytes(), Constants.SET_VOLUME, false, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The text shows the raw progress; only the transformed value is stored, on
                // release.
                transformedVolume = LaserHelper.getTransformedValue(progress, 100, 0, 70, 0);
                volumeText.setText(Integer.toString(progress));

            }
        });

        // Flips the flag, icon and stored value together; the two branches differ only in
        // direction.
        runInBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (runInBackground) {
                    runInBackgroundIcon.setBackgroundResource(R.drawable.ic_unchecked);
                    runInBackground = false;
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), runInBackground, RUN_IN_BACKGROUND);
                } else {
                    runInBackgroundIcon.setBackgroundResource(R.drawable.ic_checked);
                    runInBackground = true;
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), runInBackground, RUN_IN_BACKGROUND);

                }
            }
        });

        // Turning the mode off stores the slider's kept progress as the duration again, and
        // bindListeners re-enables the controls that disableParkingMode switched off. Turning it
        // on forces the duration to 10000 and disables those controls.
        parkingModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parkingModeOnly) {
                    parkingModeIcon.setBackgroundResource(R.drawable.ic_unchecked);
                    parkingModeOnly = false;
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), parkingModeOnly, PARKING_MODE_ONLY);
                    PreferencesHelper.saveIntToPreferences(getApplicationContext(),parkingSensorSeekBar.getProgress(),PARKING_SENSOR_DURATION);
                    bindListeners();
                } else {
                    parkingModeIcon.setBackgroundResource(R.drawable.ic_checked);
                    parkingModeOnly = true;
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), parkingModeOnly, PARKING_MODE_ONLY);
                    PreferencesHelper.saveIntToPreferences(getApplicationContext(),10000,PARKING_SENSOR_DURATION);
                    disableParkingMode();

                }
            }
        });

        // Acts only when switching away from MPH, so tapping the unit already chosen does nothing.
        // postSticky keeps the last UnitChanged event, so subscribers that register later still
        // receive it.
        unitKpHView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (units.equals(Constants.MPH)) {
                    unitMpHView.setCompoundDrawables(null, null, uncheckedIcon, null);
                    unitKpHView.setCompoundDrawables(null, null, checkedIcon, null);
                    units = Constants.KPH;
                    PreferencesHelper.saveStringToPreferences(getApplicationContext(), units, Constants.UNITS);
                    EventBusClasses.UnitChanged unitChanged = new EventBusClasses.UnitChanged(units);
                    EventBus.getDefault().postSticky(unitChanged);
                }

            }
        });
        // The mirror of the KPH listener: acts only when switching away from KPH.
        unitMpHView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (units.equals(Constants.KPH)) {
                    unitMpHView.setCompoundDrawables(null, null, checkedIcon, null);
                    unitKpHView.setCompoundDrawables(null, null, uncheckedIcon, null);
                    units = Constants.MPH;
                    PreferencesHelper.saveStringToPreferences(getApplicationContext(), units, Constants.UNITS);
                    EventBusClasses.UnitChanged unitChanged = new EventBusClasses.UnitChanged(units);
                    EventBus.getDefault().postSticky(unitChanged);
                }
            }
        });

        // Each band view toggles its own flag, icon and stored value.
        xBandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (xBandEnabled) {
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, X_BAND);
                    xBandView.setCompoundDrawables(uncheckedIcon, null, null, null);
                    xBandEnabled = false;
                } else {
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, X_BAND);
                    xBandView.setCompoundDrawables(checkedIcon, null, null, null);
                    xBandEnabled = true;
                }
            }
        });

        kBandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (kBandEnabled) {
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, K_BAND);
                    kBandView.setCompoundDrawables(uncheckedIcon, null, null, null);
                    kBandEnabled = false;
                } else {
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, K_BAND);
                    kBandView.setCompoundDrawables(checkedIcon, null, null, null);
                    kBandEnabled = true;
                }
            }
        });

        kaBandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (kaBandEnabled) {
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, KA_BAND);
                    kaBandView.setCompoundDrawables(uncheckedIcon, null, null, null);
                    kaBandEnabled = false;
                } else {
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, KA_BAND);
                    kaBandView.setCompoundDrawables(checkedIcon, null, null, null);
                    kaBandEnabled = true;
                }
            }
        });

        // Each of the two parking sensor views acts only when it changes the state, so tapping the
        // view that is already checked does nothing.
        parkingSensorHighView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parkingSensorHigh) {
                    parkingSensorHighView.setCompoundDrawables(checkedIcon, null, null, null);
                    parkingSensorLowView.setCompoundDrawables(uncheckedIcon, null, null, null);
                    parkingSensorHigh = false;
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), parkingSensorHigh, PARKING_SENSOR_HIGH);
                }
            }
        });

        parkingSensorLowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!parkingSensorHigh) {
                    parkingSensorHighView.setCompoundDrawables(uncheckedIcon, null, null, null);
                    parkingSensorLowView.setCompoundDrawables(checkedIcon, null, null, null);
                    parkingSensorHigh = true;
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), parkingSensorHigh, PARKING_SENSOR_HIGH);
                }
            }
        });

        // Turning the alert off saves at once. Turning it on saves and then shows a warning dialog
        // whose OK button only closes it.
        frontRearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frontRearEnabled) {
                    frontRearIcon.setBackgroundResource(R.drawable.ic_unchecked);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, FRONT_REAR_ALERT);
                    frontRearEnabled = false;
                } else {
                    frontRearIcon.setBackgroundResource(R.drawable.ic_checked);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, FRONT_REAR_ALERT);
                    frontRearEnabled = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(getString(R.string.warning_title));
                    builder.setMessage(getString(R.string.front_rear_alert_notice));
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // Unknown gun is a plain toggle, unlike the four listeners below, which need confirmation
        // to turn off.
        unknownGunView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unknownGunEnabled) {
                    unknownGunView.setCompoundDrawables(uncheckedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, UNKNOWN_GUN_ALERT);
                    unknownGunEnabled = false;
                } else {
                    unknownGunView.setCompoundDrawables(checkedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, UNKNOWN_GUN_ALERT);
                    unknownGunEnabled = true;
                }
            }
        });

        // Turning on happens at once. Turning off goes through showConfirmDialog, and the field,
        // icon and stored flag change only when the user answers Yes. The same holds for the three
        // listeners after this one.
        laserAllyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (laserAllyEnabled) {
                    showConfirmDialog("laserAlly");
                } else {
                    laserAllyView.setCompoundDrawables(checkedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, LASER_ALLY);
                    laserAllyEnabled = true;
                }
            }
        });

        levitecView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (levitecEnabled) {
                    showConfirmDialog("levitec");
                } else {
                    levitecView.setCompoundDrawables(checkedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, LEIVTEC);
                    levitecEnabled = true;
                }
            }
        });

        rieglView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rieglEnabled) {
                    showConfirmDialog("riegl");
                } else {
                    rieglView.setCompoundDrawables(checkedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, RIEGL);
                    rieglEnabled = true;
                }
            }
        });

        traffiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (traffiEnabled) {
                    showConfirmDialog("traffi");
                } else {
                    traffiView.setCompoundDrawables(checkedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, TRAFFI);
                    traffiEnabled = true;
                }
            }
        });

        // Each sensor view toggles its own flag, icon and stored value.
        sensor1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sensor1Enabled) {
                    sensor1View.setCompoundDrawables(uncheckedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, SENSOR_1);
                    sensor1Enabled = false;
                } else {
                    sensor1View.setCompoundDrawables(checkedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, SENSOR_1);
                    sensor1Enabled = true;
                }
            }
        });

        sensor2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sensor2Enabled) {
                    sensor2View.setCompoundDrawables(uncheckedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, SENSOR_2);
                    sensor2Enabled = false;
                } else {
                    sensor2View.setCompoundDrawables(checkedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, SENSOR_2);
                    sensor2Enabled = true;
                }
            }
        });

        sensor3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sensor3Enabled) {
                    sensor3View.setCompoundDrawables(uncheckedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, SENSOR_3);
                    sensor3Enabled = false;
                } else {
                    sensor3View.setCompoundDrawables(checkedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, SENSOR_3);
                    sensor3Enabled = true;
                }
            }
        });

        sensor4View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sensor4Enabled) {
                    sensor4View.setCompoundDrawables(uncheckedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, SENSOR_4);
                    sensor4Enabled = false;
                } else {
                    sensor4View.setCompoundDrawables(checkedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, SENSOR_4);
                    sensor4Enabled = true;
                }
            }
        });

        switchLaserDetectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (laserDetectOnly) {
                    switchLaserDetectView.setCompoundDrawables(uncheckedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, SWITCH_CONTROL_LASER_DETECT_ONLY);
                    laserDetectOnly = false;
                } else {
                    switchLaserDetectView.setCompoundDrawables(checkedIcon, null, null, null);
                    PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, SWITCH_CONTROL_LASER_DETECT_ONLY);
                    laserDetectOnly = true;
                }
            }
        });

        // Every change happens only after the user confirms in the dialog.
        factoryResetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmFactoryReset();
            }
        });

        // The stored value is the inverse of the progress and is saved on release. Progress 5
        // shows "-2" and stores 2; progress 7 shows "0" and stores 0.
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int sensitivityValue;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PreferencesHelper.saveIntToPreferences(getApplicationContext(), sensitivityValue, SENSOR_SENSITIVITY);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sensitivityText.setText(Integer.toString(progress - 7));
                sensitivityValue = 7 - progress;

            }
        });

        // Each of the four switch-control views calls setSwitchControl with exactly one flag true,
        // which writes all four stored flags and repaints the four icons.
        switchDisabledView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitchControl(true, false, false, false);

            }
        });

        switchLaserDetectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitchControl(false, true, false, false);
            }
        });

        switchOpenContactsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitchControl(false, false, true, false);
            }
        });

        switchCloseContactsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitchControl(false, false, false, true);
            }
        });

    }

    /**
     * Disables six sliders and removes the click listeners of the unknown-gun view and the four
     * fixed views. Volume, the range bar, units, bands, sensors, switch control, front/rear,
     * run-in-background, parking mode and factory reset stay active. Only bindListeners restores
     * what this turns off.
     */
    final void disableParkingMode() {

        sunInterferenceSeekBar.setEnabled(false);
        sunRecycleSeekBar.setEnabled(false);
        parkingSensorSeekBar.setEnabled(false);
        jamDurationSeekBar.setEnabled(false);
        unknownGunView.setOnClickListener(null);
        laserAllyView.setOnClickListener(null);
        levitecView.setOnClickListener(null);
        rieglView.setOnClickListener(null);
        traffiView.setOnClickListener(null);
        jamRestartSeekBar.setEnabled(false);
        sensitivitySeekBar.setEnabled(false);


    }

    /**
     * Always writes all four flags exactly as passed. The icons follow the first true argument in
     * the order disabled, laser detect, open contacts, close contacts. If all four are false, the
     * flags are stored false and the icons are left as they were.
     */
    final void setSwitchControl(boolean disabled, boolean laserDetect, boolean openContacts, boolean closeContacts) {
        PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), disabled, SWITCH_CONTROL_DISABLED);
        PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), laserDetect, SWITCH_CONTROL_LASER_DETECT_ONLY);
        PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), openContacts, SWITCH_CONTROL_OPEN_CONTACTS);
        PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), closeContacts, SWITCH_CONTROL_CLOSE_CONTACTS);
        if (disabled) {
            switchDisabledView.setCompoundDrawables(checkedIcon, null, null, null);
            switchLaserDetectView.setCompoundDrawables(uncheckedIcon, null, null, null);
            switchOpenContactsView.setCompoundDrawables(uncheckedIcon, null, null, null);
            switchCloseContactsView.setCompoundDrawables(uncheckedIcon, null, null, null);
        } else if (laserDetect) {
            switchDisabledView.setCompoundDrawables(uncheckedIcon, null, null, null);
            switchLaserDetectView.setCompoundDrawables(checkedIcon, null, null, null);
            switchOpenContactsView.setCompoundDrawables(uncheckedIcon, null, null, null);
            switchCloseContactsView.setCompoundDrawables(uncheckedIcon, null, null, null);
        } else if (openContacts) {
            switchDisabledView.setCompoundDrawables(uncheckedIcon, null, null, null);
            switchLaserDetectView.setCompoundDrawables(uncheckedIcon, null, null, null);
            switchOpenContactsView.setCompoundDrawables(checkedIcon, null, null, null);
            switchCloseContactsView.setCompoundDrawables(uncheckedIcon, null, null, null);
        } else if (closeContacts) {
            switchDisabledView.setCompoundDrawables(uncheckedIcon, null, null, null);
            switchLaserDetectView.setCompoundDrawables(uncheckedIcon, null, null, null);
            switchOpenContactsView.setCompoundDrawables(uncheckedIcon, null, null, null);
            switchCloseContactsView.setCompoundDrawables(checkedIcon, null, null, null);
        }
    }


    /**
     * Looks up the restart list for jamTime, sets the slider maximum to its second-to-last entry,
     * and sets restartBase and the text to its first entry. Then it moves the slider to
     * lastRestart. When not loading and the progress changes, the restart listener redraws the
     * text as restartBase plus the rounded progress, which for progress 0 is the same base.
     */
    final void updateRestartTime(int lastRestart, int jamTime) {
        List<Integer> restartTimeValues = LaserHelper.getRestartTimeValues(restartTimeMap.get(jamTime));
        jamRestartSeekBar.setMax(restartTimeValues.get(restartTimeValues.size() - 2));
        jamRestartText.setText(Integer.toString(restartTimeValues.get(0)));
        restartBase = restartTimeValues.get(0);
        jamRestartSeekBar.setProgress(lastRestart);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings, menu);
        return true; //Return false if you do not want the menu to appear.
    }

    /**
     * Done sends the stored settings to the device. Home only closes the screen: every change is
     * already in preferences, but the device is not updated.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case R.id.action_settings_done:
                saveSettings(false);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Recomputes N from the shown restart text before starting the save. SaveSettings runs on a
     * plain new Thread, and its callbacks reach the UI through the listener from
     * createSaveListener. Without a connection, the user is sent to the connection error instead.
     */
    private void saveSettings(boolean factoryReset) {

        LaserApplication app = (LaserApplication) getApplication();
        UpdateCommunication com = app.getComm();
        if (com != null) {
            saveRestartCount();
            SaveSettings saveSettings = new SaveSettings(getApplicationContext(), factoryReset, createSaveListener());
            new Thread(saveSettings).start();
        } else {
            showConnectionError();
        }
    }

    /**
     * Turns the shown restart time back into the count stored under N, as the inverse of the
     * formula in loadSettings. Duration 20 with restart text "40" gives (20 + 40 - 15) / 15 = 3, and
     * reloading gives 3 * 15 + 15 - 20 = 40 again. Integer division truncates, so a sum that is
     * not a multiple of 15 comes back lower: 20 and 35 give 2, which reloads as 25.
     */
    final void saveRestartCount() {
        int jamDuration = PreferencesHelper.getIntFromPreferences(getApplicationContext(), JAM_DURATION, 0);
        // Parses the shown text, not the slider, so the result uses whatever loadSettings,
        // updateRestartTime or the restart listener last wrote there.
        int jamRestart = Integer.parseInt(jamRestartText.getText().toString());
        int nValue =  (jamDuration + jamRestart - 15) / 15;
        PreferencesHelper.saveIntToPreferences(getApplicationContext(), nValue, N);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    /**
     * Marks the link as not connected in preferences and shows a dialog that cannot be cancelled.
     * Its only button opens the device list and closes this screen, so Back does not return here.
     */
    private void showConnectionError() {
        PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, UpdateCommunication.CONNECTED);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.connection_error));
        builder.setCancelable(false);
        builder.setMessage(R.string.connection_error_explanation);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SettingsActivity.this, BluetoothDevicesListActivity.class);
                startActivity(intent);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate; without it EventBus would keep a reference to the
        // destroyed activity and keep delivering events to it.
        EventBus.getDefault().unregister(this);

    }

    /**
     * EventBus delivers events to this method by its onEvent name, between the register in onCreate and
     * the unregister in onDestroy.
     */
    public void onEvent(EventBusClasses.CPUDisconnect event) {
        showConnectionError();
    }

    /**
     * The callbacks post to the UI thread in call order, so the dialog built in onStartSaving
     * exists when onSavingDone or onSavingInterupted runs. Either call without a prior start would
     * find progressDialog null.
     */
    private SaveSettingsListener createSaveListener() {
        return new SaveSettingsListener() {
            // One field per listener; each saveSettings call creates a new listener, so a second
            // save gets its own dialog.
            private ProgressDialog progressDialog;

            @Override
            public void onSavingInterupted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        showConnectionError();
                    }
                });
            }

            @Override
            public void onStartSaving() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(SettingsActivity.this);
                        progressDialog.setProgress(0);
                        progressDialog.setMessage(getString(R.string.saving_settings));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                });
            }

            @Override
            public void onSavingDone() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // cancel also dismisses the dialog; the following dismiss is then a repeat
                        // on a dialog that is already closed.
                        progressDialog.cancel();
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

                        builder.setMessage(getString(R.string.settings_saved_message))
                                .setTitle(getString(R.string.settings_saved_title));
                        builder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        };
    }

    /**
     * On Yes, defaults are written first, then loadSettings refreshes every view and listener from
     * them. DefaultSettings is then posted to subscribers, and the device is saved with the
     * factory-reset flag. No does nothing, and the dialog cannot be cancelled any other way.
     */
    final void confirmFactoryReset() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning_title))
                .setMessage("Are you sure you want to return Factory default settings")
                .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LaserHelper.setDefaultValues(SettingsActivity.this);
                        loadSettings();
                        EventBus.getDefault().post(new EventBusClasses.DefaultSettings());
                        saveSettings(true);

                    }
                })
                .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Builds a dialog that asks before turning off one of the four fixed options. No only closes
     * it; Yes clears that option's icon, stored flag and field. Only Yes changes anything.
     */
    private void showConfirmDialog(final String band) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning_title))
                .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        // A switch on a String throws NullPointerException for null. A band that matches no case
        // gives a dialog with a title and a No button but no message or Yes button.
        switch (band) {
            case LASER_ALLY:
                builder.setMessage(String.format(getString(R.string.turn_off_laser_question), getString(R.string.laser_ally)))
                        .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                laserAllyView.setCompoundDrawables(uncheckedIcon, null, null, null);
                                PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, LASER_ALLY);
                                laserAllyEnabled = false;
                            }
                        });
                break;
            case RIEGL:
                builder.setMessage(String.format(getString(R.string.turn_off_laser_question), getString(R.string.riegl)))
                        .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rieglView.setCompoundDrawables(uncheckedIcon, null, null, null);
                                PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, RIEGL);
                                rieglEnabled = false;
                            }
                        });

                break;
            case TRAFFI:
                builder.setMessage(String.format(getString(R.string.turn_off_laser_question), getString(R.string.traffipatrol)))
                        .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                traffiView.setCompoundDrawables(uncheckedIcon, null, null, null);
                                PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, TRAFFI);
                                traffiEnabled = false;
                            }
                        });
                break;
            case LEIVTEC:
                builder.setMessage(String.format(getString(R.string.turn_off_laser_question), getString(R.string.leivtec)))
                        .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                levitecView.setCompoundDrawables(uncheckedIcon, null, null, null);
                                PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, LEIVTEC);
                                levitecEnabled = false;
                            }
                        });
                break;
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
