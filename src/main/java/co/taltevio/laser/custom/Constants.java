/*
 * Shared numeric and string codes for the app. These cover update progress events, request and
 * message identifiers, device kinds and mode choices, preference keys, and the text commands
 * written to the device CPU. Many numeric groups reuse small values such as 1 to 6, so a code only
 * has meaning together with the group it is compared in.
 */
package co.taltevio.laser.custom;

public class Constants {
    /**
     * The update lifecycle codes run from 440 to 445. Because they sit outside the small ranges
     * used below, they can travel through the same channel without clashing.
     */
    public static final int FIRMWARE_UPDATE_START = 440;
    public static final int FIRMWARE_UPDATE_END = 441;
    public static final int VOICE_UPDATE_PROGRESS = 442;
    public static final int VOICE_UPDATE_START = 443;
    public static final int VOICE_UPDATE_END = 444;
    public static final int FIRMWARE_UPDATE_PROGRESS = 445;

    public static final int REQUEST_ENABLE_BT = 1;
    //message types:
    public static final int HELLO = 1;
    public static final int MESSAGE_READ = 2;
    public static final int GET_SETTINGS = 2;
    public static final int SET_SETTINGS = 3;
    public static final int GET_IS_JAMMED = 4;
    public static final int CPU_RESET = 5;
    public static final int REQUEST_SOFTWARE_INFO = 6;
    public static final int SOFTWARE_VERSION = 7;
    public static final int UPDATE_DEVICE = 8;
    public static final int GET_VOLUME = 9;
    public static final int GET_SUM = 10;
    public static final int RESET_AFTER_UPDATE = 11;
    public static final int SET_VOLUME = 1;
    public static final int LASER_INTERCEPTOR = 1;
    public static final int SPEEDOM = 2;
    public static final int ACTIVATE_DEFENSE_MODE = 2;
    public static final int ACTIVATE_PARKING_MODE = 3;
    public static final int ACTIVATE_DETECTOR_MODE = 4;
    public static final int ACTIVATE_OFF_MUTE_MODE = 5;
    public static final int ENTER_BOOTLOADER = 6;

    public static final String K = "k";
    public static final String W = "w";
    public static final String RESPONSE_KEY = "RESPONSE";
    public static String SOFTWARE_VERSION_STRING = "swVersion";
    public static final String KPH = "kp/h";
    public static final String MPH = "mp/h";
    public static final String API_URL = "https://files.example/api/get_files";
    /**
     * Each CPU command is an asterisk, one letter and a carriage return. The trailing \r ends the
     * command, so removing it would change what the device receives.
     */
    public static final String CPU_RESET_CPU = "*J\r";
    public static final String READ_DATE_AND_SOFTWARE_FROM_CPU = "*D\r";
    public static final String READ_JAMMER_BLOCKED_STATUS_FROM_CPU = "*F\r";
    public static final String READ_FIRMWARE_SUM = "*S\r";
    public static final String CPU_ENTER_BOOTLOADER = "*B\r";
    public static final String DEVICE_NAME = "deviceName";
    public static final String LASER_SOFTWARE_VERSION = "softwareVersion";

    /**
     * Holds the same "*B\r" text as CPU_ENTER_BOOTLOADER, so the two send identical bytes.
     */
    public static final String CPU_MOVE_BLOCKADE = "*B\r";
    public static final String CPU_SET_PARKING_MODE = "*P\r";
    public static final String CPU_SET_DEFENCE_MODE = "*Z\r";
    public static final String CPU_SET_LASER_DETECTOR_MODE = "*O\r";
    public static final String READ_HARDWARE_REVISION_FROM_CPU = "*T\r";
    public static final String READ_SETTINGS_FROM_CPU = "*C\r";
    public static final String READ_VOLUME = "*V\r";
    public static final String UNITS = "units";
}
