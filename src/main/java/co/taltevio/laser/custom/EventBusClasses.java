/*
 * Plain message types posted on an event bus. Subscribers pick a class by its type. Two of the
 * types carry a single string, while the empty ones signal an occurrence only through their type.
 */
package co.taltevio.laser.custom;

public class EventBusClasses {

    public static class UnitChanged {
        private String units;

        public UnitChanged(String units) {
            this.units = units;
        }

        public String getUnits() {
            return units;
        }
    }

    public static class GunName {
        private String gunName;

        public GunName(String gunName) {
            this.gunName = gunName;
        }

        public String getGunName() {
            return gunName;
        }
    }

    /**
     * Has no fields: posting an instance only tells subscribers that this event happened.
     */
    public static class DefaultSettings{
    }

    public static class StartTimer{
    }

    public static class CPUDisconnect{
    }

    public static class BluetoothOn{}

    public static class BluetoothOff{}
}
