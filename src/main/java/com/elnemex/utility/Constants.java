package com.elnemex.utility;

/**
 * Values shared by the whole app. SERVER, api, idApp and language are plain fields so the start
 * (or a test) can assign them; the nested holders only carry int codes.
 */
public class Constants {

    /**
     * Root of the app server, without the trailing slash. Read from the system property
     * "pinevent.server" when it is set.
     */
    public static String SERVER = System.getProperty("pinevent.server", "http://localhost:8080");

    /**
     * Version of the server API the app speaks, sent as "api" on login. From 11 on,
     * recupera_password.php answers with a status code.
     */
    public static String api = "11";

    /**
     * Package name of the app on the store (market:// link of the review prompt).
     */
    public static String idApp = "com.elnemex.pinevent";

    /**
     * Language of the device, sent as "lang" with every request. MainActivity sets it at start.
     */
    public static String language = "it";

    public static class singleMultiEvents {
        public static final int SINGLE_EVENTS = 0;
        public static final int MULTI_EVENTS = 1;
    }

    /**
     * Who hosts the conversations / notifications fragments.
     */
    public static class tipoActivity {
        public static final int MAIN_ACTIVITY = 0;
        public static final int OTHER_ACTIVITY = 1;
    }

    /**
     * Event types held online (no place).
     */
    public static class tipoEventi {
        public static final int WEBINAR4 = 4;
        public static final int WEBINAR7 = 7;
    }

    public static class parentOfSchedaEventoFragment {
        public static final int MAIN_ACTIVITY = 0;
    }

    /**
     * Screen that wires the share button.
     */
    public static class sourceFunctions {
        public static final int EVENT_DETAIL = 0;
        public static final int LIST_EVENTS = 1;
    }
}
