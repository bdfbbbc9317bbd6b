package it.h3g.mobileticketing;

public final class Manifest {
    /**
     * Custom permission name used to guard push-notification registration messages.
     */
    public static final class permission {
        /**
         * Permission for register for push notifications
         */
        public static final String C2D_MESSAGE = "it.h3g.mobileticketing.permission.C2D_MESSAGE";
    }
}
