/*
 * Static helpers that turn a device's text replies into stored preferences, convert speeds and hex
 * strings, pick the highest-coded firmware or voice entry from a list, and derive a hyphenated
 * code from a colon-separated hex string. parseSettingsResponse reads comma-separated numeric
 * fields in a fixed order and unpacks several of them bit by bit into boolean and int preferences.
 * Three of those bits go to applySwitchControlModes, while setDefaultValues writes most of the
 * same keys with fixed values. initHashMap builds a table keyed 0 to 31 and stores it on the
 * application object, and getRestartTimeValues and getNValue read one inner map of it at a time.
 * Each "latest" method first calls its matching filter method, then keeps the entry with the
 * highest version code.
 */
package co.taltevio.laser.custom;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import co.taltevio.laser.LaserApplication;
import co.taltevio.models.Firmware;
import co.taltevio.models.Voice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member is static and the class holds no state of its own; all writes go through
 * PreferencesHelper or the application object.
 */
public class LaserHelper {

    public final static String VERSION_NAME = "versionName";
    /**
     * Compared with getVersionName using case-sensitive equals, so only an exact match is kept by
     * the Speedom filter methods.
     */
    public final static String VERSION_NAME_SPEEDOM = "Speedom";
    public final static String VERSION_NAME_LASER = "Laser";

    /**
     * Returns the installed package's versionName, or the fallback "1" when the package manager
     * cannot find this package.
     */
    public static String getAppVersion (Context context) {
        String appVersion;
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "1";
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Maps x linearly from the range L2..L1 onto K2..K1, so L2 maps to K2 and L1 maps to K1. For
     * example, x=5, L1=10, L2=0, K1=100, K2=0 gives 500/10 + 0 = 50. Math.floor rounds toward
     * negative infinity, so a quotient of -2.5 becomes -3 rather than -2.
     */
    public static int getTransformedValue(int x, int L1, int L2, int K1, int K2) {
        // the product is taken in int before converting to float
        return (int) Math.floor((float) ((K1-K2)*(x-L2)) / (L1-L2) + K2);
    }

    /**
     * Returns the text from the first capital "V" to the end, so "ABC V1.2" yields "V1.2". The
     * input must contain a "V".
     */
    public static String getInterceptorVersion(String input) {
        return input.substring(input.indexOf("V"));
    }

    /**
     * Fields follow the first "m", or start at index 0 when there is none. In order they are: sun
     * alert, sun recycle, parking duration, x, y, z, i, and a final field. Each of x, y, z and i
     * must be 0 to 255, so that its 8-bit padding keeps the bit indices below valid. A
     * NumberFormatException partway leaves the flags written so far saved, while every int
     * preference is saved only at the end.
     */
    public static void parseSettingsResponse (Context context, String inputResponse) {
        if (inputResponse != null && inputResponse.length() > 3) {
            String postM = inputResponse.substring(inputResponse.indexOf("m")+1);
            int sunInterferenceAlert = Integer.parseInt(postM.substring(0, postM.indexOf(",")));
            postM = postM.substring(postM.indexOf(",")+1);
            int sunInterferenceRecycle = Integer.parseInt(postM.substring(0, postM.indexOf(",")));
            postM = postM.substring(postM.indexOf(",")+1);
            int parkingSensorDuration = Integer.parseInt(postM.substring(0, postM.indexOf(",")));
            // A duration of exactly 10000 is stored as 300. The parkingModeOnly flag written here
            // is written again from the final field below, and that later write is the value that
            // remains.
            if (parkingSensorDuration != 10000) {
                PreferencesHelper.saveBooleanToPreferences(context, false, "parkingModeOnly");
            } else {
                PreferencesHelper.saveBooleanToPreferences(context, true, "parkingModeOnly");
                parkingSensorDuration = 300;
            }
            postM = postM.substring(postM.indexOf(",")+1);
            // Pads the binary form to 8 characters. Prefixing a space before split("") puts the
            // space at index 0 and the bits at indices 1 to 8, most significant first. For
            // example, x=22 gives "00010110": index 4 is 1 (parking), 5 is 0 (xBand false), 6 and
            // 7 are 1, and 8 is 0 (high false).
            String xValue = Integer.toBinaryString(Integer.parseInt(postM.substring(0, postM.indexOf(","))));
            while (xValue.length() <= 7) {
                xValue = "0" + xValue;
            }
            String[] seperatedXString = (" " + xValue).split("");
            if (Integer.parseInt(seperatedXString[3]) == 1) {
                PreferencesHelper.saveBooleanToPreferences(context, true, "front_rear_alert");
            } else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "front_rear_alert");
            }
            int parking = Integer.parseInt(seperatedXString[4]);
            if (Integer.parseInt(seperatedXString[5]) == 1)
                PreferencesHelper.saveBooleanToPreferences(context, true, "xBand");
            else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "xBand");
            }
            if (Integer.parseInt(seperatedXString[6]) == 1)
                PreferencesHelper.saveBooleanToPreferences(context, true, "kaBand");
            else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "kaBand");
            }
            if (Integer.parseInt(seperatedXString[7]) == 1)
                PreferencesHelper.saveBooleanToPreferences(context, true, "kBand");
            else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "kBand");
            }
            if (Integer.parseInt(seperatedXString[8]) == 1) {
                PreferencesHelper.saveBooleanToPreferences(context, true, "high");
            } else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "high");
            }
            postM = postM.substring(postM.indexOf(",")+1);
            // Same layout as x. Indices 1 and 3 feed applySwitchControlModes, index 2 is inverted
            // (0 stores true), and indices 5 to 8 set sensor4 down to sensor1.
            String yValue = Integer.toBinaryString(Integer.parseInt(postM.substring(0, postM.indexOf(","))));
            while (yValue.length() <= 7) {
                yValue = "0" + yValue;
            }
            String[] seperatedYString = (" " + yValue).split("");
            int multipleLasers = Integer.parseInt(seperatedYString[1]);
            if (Integer.parseInt(seperatedYString[2]) == 0)
                PreferencesHelper.saveBooleanToPreferences(context, true, "unknownGunAlert");
            else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "unknownGunAlert");
            }
            int falseLasers = Integer.parseInt(seperatedYString[3]);
            if (Integer.parseInt(seperatedYString[4]) == 0) {
                //todo laser mode
            }
            if (Integer.parseInt(seperatedYString[5]) == 1)
                PreferencesHelper.saveBooleanToPreferences(context, true, "sensor4");
            else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "sensor4");
            }
            if (Integer.parseInt(seperatedYString[6]) == 1)
                PreferencesHelper.saveBooleanToPreferences(context, true, "sensor3");
            else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "sensor3");
            }
            if (Integer.parseInt(seperatedYString[7]) == 1)
                PreferencesHelper.saveBooleanToPreferences(context, true, "sensor2");
            else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "sensor2");
            }
            if (Integer.parseInt(seperatedYString[8]) == 1) {
                PreferencesHelper.saveBooleanToPreferences(context, true, "sensor1");
            } else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "sensor1");
            }
            postM = postM.substring(postM.indexOf(",")+1);
            String zValue = Integer.toBinaryString(Integer.parseInt(postM.substring(0, postM.indexOf(","))));
            while (zValue.length() <= 7) {
                zValue = "0" + zValue;
            }
            // The top 3 bits give n (0 to 7) and the low 5 bits give jamDuration (0 to 31). For
            // z=70 ("01000110"), n=2 and jamDuration=6, so jamRestartTime is 15+30-6 = 39.
            String nBits = zValue.substring(0, 3);
            String jamDurationBits = zValue.substring(3, zValue.length());
            int n = Integer.parseInt(nBits, 2);
            int jamDuration = Integer.parseInt(jamDurationBits, 2);
            int jamRestartTime = (15 + (n*15) - jamDuration);
            postM = postM.substring(postM.indexOf(",")+1);
            String iString = Integer.toBinaryString(Integer.parseInt(postM.substring(0, postM.indexOf(","))));
            while (iString.length() <= 7) {
                iString = "0" + iString;
            }
            String[] separatediString = (" " + iString).split("");
            // In the i field, bits 1 to 4 are inverted flags where a 0 bit stores true. Bit 5 is
            // not read, and bits 6 to 8 form the sensitivity.
            if (Integer.parseInt(separatediString[1]) == 0) {
                PreferencesHelper.saveBooleanToPreferences(context, true, "levitec");
            } else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "levitec");
            }
            if (Integer.parseInt(separatediString[2]) == 0) {
                PreferencesHelper.saveBooleanToPreferences(context, true, "laserAlly");
            } else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "laserAlly");
            }
            if (Integer.parseInt(separatediString[3]) == 0) {
                PreferencesHelper.saveBooleanToPreferences(context, true, "riegl");
            } else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "riegl");
            }
            if (Integer.parseInt(separatediString[4]) == 0) {
                PreferencesHelper.saveBooleanToPreferences(context, true, "traffi");
            } else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "traffi");
            }
            // Takes everything after the comma that follows the i field, which is the final field,
            // so it must be a plain integer with no trailing text.
            String iValue = postM.substring(postM.indexOf(",")+1);
            int jValue = Integer.parseInt(iValue);
            if (jValue > 10000) {
                PreferencesHelper.saveBooleanToPreferences(context, true, "parkingModeOnly");
            } else {
                PreferencesHelper.saveBooleanToPreferences(context, false, "parkingModeOnly");
            }
            String sensV = separatediString[6]+ separatediString[7]+separatediString[8];
            // Three bits read as base 2; for example "010" gives sensitivity 2, and the range is 0
            // to 7.
            int sensitivity = Integer.parseInt(sensV, 2);
            PreferencesHelper.saveIntToPreferences(context, sensitivity, "sensorSensitivity");
            applySwitchControlModes(context, parking, multipleLasers, falseLasers);
            PreferencesHelper.saveIntToPreferences(context, sunInterferenceAlert, "sunInterferenceAlert");
            PreferencesHelper.saveIntToPreferences(context, sunInterferenceRecycle, "sunInterferenceRecycle");
            PreferencesHelper.saveIntToPreferences(context, parkingSensorDuration, "parkingSensorDuration");
            PreferencesHelper.saveIntToPreferences(context, jamDuration, "jamDuration");
            PreferencesHelper.saveIntToPreferences(context, jamRestartTime, "jamRestartTime");
            PreferencesHelper.saveIntToPreferences(context, n, "n");
        }
    }

    /**
     * Multiplies by 3.6 and truncates toward zero, so 10 becomes 36.
     */
    public static int getSpeedInKPH(float speed) {
        return (int)(3600f*speed/1000);
    }
    /**
     * Multiplies by 2.2369 and truncates, so 10 gives 22.369 and returns 22.
     */
    public static int getSpeedInMPH(float speed) {
        return (int)(2.2369*speed);
    }

    /**
     * Only an exact match with Constants.KPH selects km/h; any other units string yields the mph
     * conversion.
     */
    public static int getSpeed(String units, float speed) {
        if (units.equals(Constants.KPH)) {
            return getSpeedInKPH(speed);
        }
        else {
            return getSpeedInMPH(speed);
        }
    }

    /**
     * Only four of the eight bit combinations are handled, and each sets exactly one of the four
     * flags true and the others false. Any other combination, such as parking=1 with both others
     * 0, leaves all four flags as they were.
     */
    private static void applySwitchControlModes(Context context, int parking, int multiLasers, int falseLasers) {
        if (parking == 0 && multiLasers == 0 && falseLasers == 0) {
            PreferencesHelper.saveBooleanToPreferences(context, true, "switchControlDisabled");
            PreferencesHelper.saveBooleanToPreferences(context, false, "onlyLaserDetect");
            PreferencesHelper.saveBooleanToPreferences(context, false, "switchControlOpenContacts");
            PreferencesHelper.saveBooleanToPreferences(context, false, "switchControlCloseContacts");
        } else if (parking == 0 && multiLasers == 0 && falseLasers == 1) {
            PreferencesHelper.saveBooleanToPreferences(context, false, "switchControlDisabled");
            PreferencesHelper.saveBooleanToPreferences(context, true, "onlyLaserDetect");
            PreferencesHelper.saveBooleanToPreferences(context, false, "switchControlOpenContacts");
            PreferencesHelper.saveBooleanToPreferences(context, false, "switchControlCloseContacts");
        } else if (parking == 1 && multiLasers == 1 && falseLasers == 0) {
            PreferencesHelper.saveBooleanToPreferences(context, false, "switchControlDisabled");
            PreferencesHelper.saveBooleanToPreferences(context, false, "onlyLaserDetect");
            PreferencesHelper.saveBooleanToPreferences(context, true, "switchControlOpenContacts");
            PreferencesHelper.saveBooleanToPreferences(context, false, "switchControlCloseContacts");
        } else if (parking == 0 && multiLasers == 1 && falseLasers == 0) {
            PreferencesHelper.saveBooleanToPreferences(context, false, "switchControlDisabled");
            PreferencesHelper.saveBooleanToPreferences(context, false, "onlyLaserDetect");
            PreferencesHelper.saveBooleanToPreferences(context, false, "switchControlOpenContacts");
            PreferencesHelper.saveBooleanToPreferences(context, true, "switchControlCloseContacts");
        }
    }

    /**
     * The outer keys run from 0 to 31. Keys 0 to 4 share the eight times 15 to 120, and key 5 uses
     * 10 to 115. Keys 6 to 20 use seven times, and keys 21 to 31 use six. For keys 0 and 5 to 31,
     * each time equals 15+15n-key for the n values it maps to. The cast on the last line requires
     * the application context to be a LaserApplication.
     */
    public static void initHashMap (Context context) {
        HashMap<Integer, HashMap<Integer, HashSet<Integer>>> restartTimeMap = new HashMap<>();
        Integer[] eightNumberRestartTimes = {15,30,45,60,75,90,105,120};
        restartTimeMap.put(0, buildIntervalMap(eightNumberRestartTimes));
        restartTimeMap.put(1, buildIntervalMap(eightNumberRestartTimes));
        restartTimeMap.put(2, buildIntervalMap(eightNumberRestartTimes));
        restartTimeMap.put(3, buildIntervalMap(eightNumberRestartTimes));
        restartTimeMap.put(4, buildIntervalMap(eightNumberRestartTimes));

        restartTimeMap.put(5, buildIntervalMap(new Integer[] {10,25,40,55,70,85,100,115}));

        restartTimeMap.put(6, buildIntervalMap(new Integer[] {24,39,54,69,84,99,114}));
        restartTimeMap.put(7, buildIntervalMap(new Integer[] {23,38,53,68,83,98,113}));
        restartTimeMap.put(8, buildIntervalMap(new Integer[] {22,37,52,67,82,97,112}));
        restartTimeMap.put(9, buildIntervalMap(new Integer[] {21,36,51,66,81,96,111}));
        restartTimeMap.put(10, buildIntervalMap(new Integer[] {20,35,50,65,80,95,110}));
        restartTimeMap.put(11, buildIntervalMap(new Integer[] {19,34,49,64,79,94,109}));

        restartTimeMap.put(12, buildIntervalMap(new Integer[] {18,33,48,63,78,93,108}));
        restartTimeMap.put(13, buildIntervalMap(new Integer[] {17,32,47,62,77,92,107}));
        restartTimeMap.put(14, buildIntervalMap(new Integer[] {16,31,46,61,76,91,106}));
        restartTimeMap.put(15, buildIntervalMap(new Integer[] {15,30,45,60,75,90,105}));
        restartTimeMap.put(16, buildIntervalMap(new Integer[] {14,29,44,59,74,89,104}));
        restartTimeMap.put(17, buildIntervalMap(new Integer[] {13,28,43,58,73,88,103}));
        restartTimeMap.put(18, buildIntervalMap(new Integer[] {12,27,42,57,72,87,102}));
        restartTimeMap.put(19, buildIntervalMap(new Integer[] {11,26,41,56,71,86,101}));
        restartTimeMap.put(20, buildIntervalMap(new Integer[] {10,25,40,55,70,85,100}));

        restartTimeMap.put(21, buildIntervalMap(new Integer[] {24,39,54,69,84,99}));
        restartTimeMap.put(22, buildIntervalMap(new Integer[] {23,38,53,68,83,98}));
        restartTimeMap.put(23, buildIntervalMap(new Integer[] {22,37,52,67,82,97}));
        restartTimeMap.put(24, buildIntervalMap(new Integer[] {21,36,51,66,81,96}));
        restartTimeMap.put(25, buildIntervalMap(new Integer[] {20,35,50,65,80,95}));
        restartTimeMap.put(26, buildIntervalMap(new Integer[] {19,34,49,64,79,94}));
        restartTimeMap.put(27, buildIntervalMap(new Integer[] {18,33,48,63,78,93}));
        restartTimeMap.put(28, buildIntervalMap(new Integer[] {17,32,47,62,77,92}));
        restartTimeMap.put(29, buildIntervalMap(new Integer[] {16,31,46,61,76,91}));
        restartTimeMap.put(30, buildIntervalMap(new Integer[] {15,30,45,60,75,90}));

        restartTimeMap.put(31, buildIntervalMap(new Integer[] {14,29,44,59,74,89}));
        ((LaserApplication)context.getApplicationContext()).setMap(restartTimeMap);
    }

    /**
     * With 8 keys, key i maps to {i}. With 7 keys, the first maps to {0,1} and key i maps to
     * {i+1}. With 6 keys, the first maps to {0,1,2} and key i maps to {i+2}. Each inner loop
     * breaks out of the outer loop after its first pass. For key 25, 20 maps to {0,1,2} and 35 to
     * {3}, because 15+15n-25 is below 10 for n=0 and n=1.
     */
    private static HashMap<Integer, HashSet<Integer>> buildIntervalMap(Integer[] keyArray) {
        HashMap<Integer, HashSet<Integer>> map = new HashMap<>();
        for (int i = 0; i < keyArray.length; i++) {
            if (keyArray.length == 7 && i == 0) {
                for (int q = 0; q < keyArray.length + 1; q++) {
                    HashSet<Integer> set = new HashSet<>();
                    if (q != 0) {
                        set.add(q);
                        map.put(keyArray[q-1], set);
                    } else {
                        set.add(q);
                        set.add(q+1);
                        map.put(keyArray[q], set);
                        // Combined with the loop's own increment, this skips to q=2, so the second
                        // array entry is paired with n=2.
                        q++;
                    }
                }
                break;
            } else if (keyArray.length == 6 && i == 0) {
                for (int q = 0; q < keyArray.length + 2; q++) {
                    HashSet<Integer> set = new HashSet<>();
                    if (q != 0) {
                        set.add(q);
                        map.put(keyArray[q-2], set);
                    } else {
                        set.add(q);
                        set.add(q+1);
                        set.add(q+2);
                        map.put(keyArray[q], set);
                        // Skips to q=3, so the second array entry is paired with n=3 and the loop
                        // ends at q=7 on the sixth entry.
                        q+=2;
                    }
                }
                break;
            } else {
                HashSet<Integer> set = new HashSet<>();
                set.add(i);
                map.put(keyArray[i], set);
            }
        }
        return map;
    }

    /**
     * Returns the inner map's keys in ascending order, since HashMap order is unspecified; for
     * outer key 25 this gives 20, 35 and so on up to 95.
     */
    public static List<Integer> getRestartTimeValues(HashMap<Integer, HashSet<Integer>> dataMap) {
        Iterator<Map.Entry<Integer, HashSet<Integer>>> it = dataMap.entrySet().iterator();
        List<Integer> values = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<Integer, HashSet<Integer>> pair = it.next();
            values.add(pair.getKey());
        }
        Collections.sort(values);
        return values;
    }

    /**
     * Scans every entry for a key equal to restartTime and copies its set into a list, which is
     * empty when no key matches. The order follows HashSet iteration, not numeric order.
     */
    public static ArrayList<Integer> getNValue(HashMap<Integer, HashSet<Integer>> dataMap, int restartTime) {
        Iterator<Map.Entry<Integer, HashSet<Integer>>> it = dataMap.entrySet().iterator();
        ArrayList<Integer> n = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<Integer, HashSet<Integer>> pair = it.next();
            if (pair.getKey().equals(restartTime)) {
                for (Integer i : pair.getValue()) {
                    n.add(i);
                }
            }

        }
        return n;
    }

    /**
     * Writes fixed values for the settings keys. jamDuration 0, n 0 and jamRestartTime 15 agree
     * with 15+15n-jamDuration.
     */
    public static void setDefaultValues(Context context) {
        PreferencesHelper.saveIntToPreferences(context,255, "sunInterferenceAlert");
        PreferencesHelper.saveIntToPreferences(context,120, "sunInterferenceRecycle");
        PreferencesHelper.saveIntToPreferences(context,30, "parkingSensorDuration");
        PreferencesHelper.saveBooleanToPreferences(context, false, "front_rear_alert");
        PreferencesHelper.saveBooleanToPreferences(context, false, "parking");
        PreferencesHelper.saveBooleanToPreferences(context, true, "xBand");
        PreferencesHelper.saveBooleanToPreferences(context, true, "kaBand");
        PreferencesHelper.saveBooleanToPreferences(context, true, "kBand");
        PreferencesHelper.saveBooleanToPreferences(context, true, "high");
        PreferencesHelper.saveBooleanToPreferences(context, false, "unknownGunAlert");
        PreferencesHelper.saveBooleanToPreferences(context, false, "onlyLaserDetect");
        PreferencesHelper.saveBooleanToPreferences(context, false, "jamerBlocked");
        PreferencesHelper.saveBooleanToPreferences(context, false, "sensor4");
        PreferencesHelper.saveBooleanToPreferences(context, false, "sensor3");
        PreferencesHelper.saveBooleanToPreferences(context, true, "sensor2");
        PreferencesHelper.saveBooleanToPreferences(context, true, "sensor1");
        PreferencesHelper.saveIntToPreferences(context,0,"jamDuration");
        PreferencesHelper.saveBooleanToPreferences(context, true, "laserAlly");
        PreferencesHelper.saveIntToPreferences(context,15,"jamRestartTime");
        PreferencesHelper.saveBooleanToPreferences(context, true, "riegl");
        PreferencesHelper.saveBooleanToPreferences(context, true, "traffi");
        PreferencesHelper.saveIntToPreferences(context, 2, "sensorSensitivity");
        PreferencesHelper.saveBooleanToPreferences(context, true, "switchControlDisabled");
        PreferencesHelper.saveBooleanToPreferences(context, true, "levitec");
        PreferencesHelper.saveBooleanToPreferences(context, false, "parkingModeOnly");
        PreferencesHelper.saveIntToPreferences(context,0,"n");
    }

    public static void setModes(Context context, boolean parking, boolean detector, boolean defence) {
        PreferencesHelper.saveBooleanToPreferences(context, parking, "parking");
        PreferencesHelper.saveBooleanToPreferences(context, detector, "detector");
        PreferencesHelper.saveBooleanToPreferences(context, defence, "defence");
    }

    /**
     * Returns the response body stream, or null when opening or reading the connection throws an
     * IOException, so callers must check for null and close the stream themselves.
     */
    public static InputStream retrieveStream(String url) {
        InputStream is = null;
        try {
            URL urlToLoad = new URL(url);
            HttpURLConnection con = (HttpURLConnection) urlToLoad.openConnection();
            con.connect();
            is = con.getInputStream();
        } catch (IOException e) {

        }
        return is;
    }

    /**
     * Only MEDIA_MOUNTED returns true; any other state, including MEDIA_MOUNTED_READ_ONLY, returns
     * false.
     */
    public static boolean isWritingToExternalStorageAvaliable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends the message bytes in the platform default charset to log.txt under a Laser folder at
     * the external storage root. No line break is added, so the message must carry its own.
     */
    public static void writeToSdCard(String message) {
        File sdCard = Environment.getExternalStorageDirectory();

        File dir = new File (sdCard.getAbsolutePath() + "/Laser");
        // The result of mkdirs is not checked; if the folder cannot be made, the open below fails
        // and the IOException is printed.
        dir.mkdirs();

        File file = new File(dir, "log.txt");
        try (FileOutputStream f = new FileOutputStream(file, true)) {
            f.write(message.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the entry whose version code, compared as a float, is strictly highest and above 0; on
     * ties the earliest entry wins. Returns null for a null list, for no matching entries, or when
     * every code is 0 or below.
     */
    public static Firmware getLatestSpeedomFirmware(Context context, ArrayList<Firmware> firmwares) {
        ArrayList<Firmware> speedomSoftwareArrayList = getAllSpeedomSoftware(context, firmwares);
        Firmware s = null;
        float version = 0;
        if (speedomSoftwareArrayList != null) {
            for (int i = 0; i < speedomSoftwareArrayList.size(); i++) {
                if (speedomSoftwareArrayList.get(i).getVersionCode() > version) {
                    s = speedomSoftwareArrayList.get(i);
                    version = speedomSoftwareArrayList.get(i).getVersionCode();
                }
            }
        }
        return s;
    }

    /**
     * Returns null for null input; otherwise returns a new list, possibly empty, holding only
     * entries whose version name equals VERSION_NAME_SPEEDOM.
     */
    public static ArrayList<Firmware> getAllSpeedomSoftware(Context context, ArrayList<Firmware> firmwares) {
        ArrayList<Firmware> speedomSoftwareArrayList = new ArrayList<>();
        if (firmwares == null) {
            speedomSoftwareArrayList = null;
        } else {
            for (int i = 0; i < firmwares.size(); i++) {
                if (firmwares.get(i).getVersionName().equals(VERSION_NAME_SPEEDOM)) {
                    speedomSoftwareArrayList.add(firmwares.get(i));
                }
            }
        }
        return speedomSoftwareArrayList;
    }

    /**
     * Same selection rule as getLatestSpeedomFirmware, applied to the VERSION_NAME_LASER entries.
     */
    public static Firmware getLatestLaserFirmware(Context context, ArrayList<Firmware> firmwares) {
        ArrayList<Firmware> laserSoftwareArraylist = getAllLaserSoftware(context, firmwares);
        Firmware s = null;
        float version = 0;
        if (laserSoftwareArraylist != null) {
            for (int i = 0; i < laserSoftwareArraylist.size(); i++) {
                if (laserSoftwareArraylist.get(i).getVersionCode() > version) {
                    s = laserSoftwareArraylist.get(i);
                    version = laserSoftwareArraylist.get(i).getVersionCode();
                }
            }
        }
        return s;
    }

    /**
     * Returns the VERSION_NAME_LASER voice with the highest version code above 0. It returns null
     * when there is none or when the input is null.
     */
    public static Voice getLatestLaserVoice(Context context, ArrayList<Voice> voices) {
        ArrayList<Voice> laserVoicesArraylist = getAllLaserVoices(context, voices);
        Voice v = null;
        if (laserVoicesArraylist != null) {
            float version = 0;
            for (int i = 0; i < laserVoicesArraylist.size(); i++) {
                if (laserVoicesArraylist.get(i).getVersionCode() > version) {
                    v = laserVoicesArraylist.get(i);
                    version = laserVoicesArraylist.get(i).getVersionCode();
                }
            }
        }
        return v;
    }

    /**
     * Returns the VERSION_NAME_SPEEDOM voice with the highest version code above 0. It returns
     * null when there is none or when the input is null.
     */
    public static Voice getLatestSpeedomVoice(Context context, ArrayList<Voice> voices) {
        ArrayList<Voice> speedomVoicesArraylist = getAllSpeedomVoices(context, voices);
        Voice v = null;
        if (speedomVoicesArraylist != null) {
            float version = 0;
            for (int i = 0; i < speedomVoicesArraylist.size(); i++) {
                if (speedomVoicesArraylist.get(i).getVersionCode() > version) {
                    v = speedomVoicesArraylist.get(i);
                    version = speedomVoicesArraylist.get(i).getVersionCode();
                }
            }
        }
        return v;
    }

    /**
     * Returns null for null input, otherwise a new list of the entries whose version name equals
     * VERSION_NAME_LASER.
     */
    public static ArrayList<Firmware> getAllLaserSoftware(Context context, ArrayList<Firmware> firmwares) {
        ArrayList<Firmware> laserSoftwareArraylist = new ArrayList<>();
        if (firmwares == null) {
            laserSoftwareArraylist = null;
        } else {
            for (int i = 0; i < firmwares.size(); i++) {
                if (firmwares.get(i).getVersionName().equals(VERSION_NAME_LASER)) {
                    laserSoftwareArraylist.add(firmwares.get(i));
                }
            }
        }
        return laserSoftwareArraylist;
    }

    /**
     * Null input gives null. Otherwise a new list keeps the original order of the matching voices.
     */
    public  static ArrayList<Voice> getAllLaserVoices(Context context, ArrayList<Voice> voices) {
        ArrayList<Voice> laserVoiceList;
        if (voices == null) laserVoiceList = null;
        else {
            laserVoiceList = new ArrayList<>();
            for (int i = 0; i < voices.size(); i++) {
                if (voices.get(i).getVersionName().equals(VERSION_NAME_LASER)) {
                    laserVoiceList.add(voices.get(i));
                }
            }
        }
        return laserVoiceList;
    }

    public static ArrayList<Voice> getAllSpeedomVoices(Context context, ArrayList<Voice> voices) {
        ArrayList<Voice> speedomVoiceList;
        if (voices == null) speedomVoiceList = null;
        else {
            speedomVoiceList = new ArrayList<>();
            for (int i = 0; i < voices.size(); i++) {
                if (voices.get(i).getVersionName().equals(VERSION_NAME_SPEEDOM)) {
                    speedomVoiceList.add(voices.get(i));
                }
            }
        }
        return speedomVoiceList;
    }

    /**
     * Reads two hex digits per byte, so "0AFF" gives {0x0A, -1}, since 0xFF cast to byte is -1.
     * With an odd length, the last character is ignored because the array size is len/2.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Masking with 0xFF stops negative bytes sign-extending, so -1 becomes "FF". Output is
     * uppercase, two characters per byte, and reads back through hexStringToByteArray.
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static void parseVolumeResponse(Context context, String string) {
        // Skips the first two characters and parses the rest as a decimal integer, which must be
        // the whole remainder.
        int volume = Integer.parseInt(string.substring(2));
        PreferencesHelper.saveIntToPreferences(context, volume, "volume");
    }

    /**
     * The input needs at least six colon-separated hex fields; indices 0 to 5 are read and any
     * more are ignored. Each stage XORs one field into the previous result, and the three sums are
     * joined with hyphens in decimal. For "01:02:03:04:05:06", one_zero is 1^3=2, stage1 is 7,
     * stage2 is 5, stage3 is 4, stage4 is 2 and stage5 is 6. That makes password_1 (2+7)*2 = 18,
     * password_2 9 plus hex 3A, and password_3 8 plus hex 2B.
     */
    public static String generateKey(String sent) {
        String[] separated = sent.split(":");
        int one_zero = (Integer.parseInt(separated[0], 16)) ^ (Integer.parseInt(separated[2], 16));
        int stage1 = (Integer.parseInt(separated[4], 16)) ^ one_zero;
        int stage2 = (Integer.parseInt(separated[1], 16)) ^ (stage1);
        int stage3 = (Integer.parseInt(separated[0], 16)) ^ stage2;
        int stage4 = (Integer.parseInt(separated[5], 16)) ^ stage3;
        int stage5 = (Integer.parseInt(separated[3], 16)) ^ stage4;
        int password_1 = (one_zero+stage1)*2;
        int password_2 = (stage2+stage3+(Integer.parseInt("3A", 16)));
        int password_3 = (stage4+stage5+(Integer.parseInt("2B", 16)));
        String password = password_1+"-"+password_2+"-"+password_3;
        return password;
    }
}
