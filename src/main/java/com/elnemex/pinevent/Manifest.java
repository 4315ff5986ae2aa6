package com.elnemex.pinevent;

public final class Manifest {
    public static final class permission {
        /**
         * Permission Google Maps
         */
        public static final String MAPS_RECEIVE="com.elnemex.eventapp.permission.MAPS_RECEIVE";
        /** Permessi per le GCM Android **/
        public static final String C2D_MESSAGE = "com.elnemex.eventapp.permission.C2D_MESSAGE";

    }
}
