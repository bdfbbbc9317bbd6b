/*
 * Holds permission request codes, numeric error codes and two enums whose toString returns a
 * lowercase text used when comparing against stored type or action strings.
 */
package it.h3g.mobileticketing.utils;

/**
 * Repository of constant values used in the app
 */
public class Constants {

    /**
     * Request codes differ from each other so a permission result callback can tell the requests
     * apart; the error codes below reuse 101 to 103 as a separate set.
     */
    public static final int SEND_SMS_REQUEST_CODE = 105;
    public static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 102;
    public static final int ACCESS_COARSE_LOCATION_REQUEST_CODE = 101;
    public static final int RECEIVE_SMS_REQUEST_CODE = 104;
    public static final int READ_SMS_REQUEST_CODE = 103;

    /**
     * toString returns the text, so callers compare values such as parking with stored strings
     * rather than with the constant name.
     */
    public enum SERVICES_TYPE {
        TICKETING("ticketing"),
        PARKING("parking"),
        ZTL("ztl"),
        RECHARGING("recharging"),
        ;


        private final String text;
        SERVICES_TYPE(String text) { this.text = text; }
        public String toString() { return text; }
    }

    public enum SERVICES_ACTION {
        OPEN_TICKET("openTicket"),
        OPEN_PARKING("openParking"),
        OPEN_ZTL("openZtl"),
        OPEN_ENTERTAINMENT("openEntertainment"),
        OPEN_PARKING_RECHARGE("openParkingRecharge"),
        OPEN_TRENITALIA("openTrenitalia"),
        OPEN_GOQUICK_NEWS("openGoQuickNews");

        private final String text;
        SERVICES_ACTION(String text) { this.text = text; }
        public String toString() { return text; }
    }

    //Error codes
    public static final int NO_INTERNET_CONNECTION = 101;
    public static final int SERVER_UNREACHABLE = 102;
    public static final int CONNECT_EXCEPTION = 103;
}
