/*
 * Robolectric tests for the event screens, run against the stub server inherited from ServerTest
 * (server.data, idleUntil, idleFor). Each job test first edits seed events on the stub, then
 * starts MainActivity logged in through startAs. It drives the UI through clicks, new intents and
 * simulated locations, and reads the outcome back from laid-out RecyclerView rows, BlockAlert
 * popups, dialogs, toasts and the stub's stored state. Activities started for a result must be
 * fetched with startedForResult before returnResult, because the latter reuses the intent the
 * former kept. The last group calls the check-in rule, the comparators and FiltersActivity
 * directly, with no server round trip.
 */
package com.elnemex.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.OnMapReadyCallback;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.elnemex.ServerTest;
import com.elnemex.models.DateComparator;
import com.elnemex.models.DistanceComparator;
import com.elnemex.models.Event;
import com.elnemex.pinevent.FiltersActivity;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventMapFragment;
import com.elnemex.pinevent.QRCodeActivity;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.MappaActivity;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.stubserver.StubData;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.PreferencesManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs E1-E10 (issue #10): event list, search, filters, agenda, check-in, map, share, distances. */
public class EventsJobsTest extends ServerTest {

    /**
     * Both are set only by startAs; a test that never calls it leaves them null, so the row and
     * alert helpers that read main cannot be used there.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    Context app;

    /**
     * MainActivity.latLng is static and outlives a single test (checkinTimeAndPlaceRule assigns it
     * directly), so it is cleared before each test to make every run start with no device
     * position.
     */
    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.latLng = null;
    }

    /** Starts the app with the session a previous login of this seed user left: check.php at start, then the event list. */
    void startAs(int uid) {
        // The token is added on the server side with the same "tok"+uid value stored below, so the
        // start-up token check accepts the session instead of showing login.
        server.data.user(uid).tokens.put("tok" + uid, "");
        PreferencesManager.saveSharePreferenceUid("" + uid, app);
        PreferencesManager.saveSharePreferenceToken("tok" + uid, app);
        PreferencesManager.saveSharePreferenceRegId("reg-events", app);
        // setup() runs the activity through create, start and resume, which sends the start-up
        // requests to the stub server.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Returns only once the fragment tagged "eventi" is attached and at least one row has been
        // laid out; a seed with no visible events would make this wait fail.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("eventi") != null && names().size() > 0);
    }

    /** The rows the list shows now, laid out on a tall screen. */
    List<View> rows() {
        // Pending main-looper work (adapter updates, server callbacks posted to the UI) runs first
        // so the rows reflect the latest data.
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        // A 6000 px tall exact measure gives the RecyclerView room to bind every event at once, so
        // rows() returns all of them rather than only those a phone screen would fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 6000);
        RecyclerView rv = main.findViewById(R.id.lista_eventi);
        List<View> out = new ArrayList<>();
        // Children are taken in layout order, which is the list order the name assertions compare
        // against.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    /**
     * Row titles in display order; compared with List.of(...) this checks both which events are
     * shown and their sort order.
     */
    List<String> names() {
        List<String> out = new ArrayList<>();
        for (View r : rows()) out.add(text(r, R.id.event_row1));
        return out;
    }

    /**
     * Rows are found by exact title; the AssertionError lists the titles present to show what the
     * list held instead.
     */
    View row(String name) {
        for (View r : rows()) if (text(r, R.id.event_row1).equals(name)) return r;
        throw new AssertionError("no row " + name + " in " + names());
    }

    /**
     * Throws ClassCastException or NullPointerException if the id is missing or not a TextView in
     * that view.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    String str(int id) {
        return app.getString(id);
    }

    /** Texts of the BlockAlert shown last (title, message and items). */
    static List<String> alertTexts() {
        // Robolectric records the last PopupWindow shown anywhere in the application, so this
        // reads whichever alert came up most recently, whatever activity opened it.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        List<String> out = new ArrayList<>();
        // An empty list stands for "no alert on screen"; callers that take get(1) expect a visible
        // alert and would fail with an index error otherwise.
        if (w == null || !w.isShowing()) return out;
        View v = w.getContentView();
        out.add(text(v, R.id.header_title));
        out.add(text(v, R.id.header_message));
        // Items are rebuilt from the adapter rather than read from the ListView's children, so
        // they are found even if the popup was never laid out. Index 0 is the title, index 1 the
        // message, and the items follow.
        ListView items = v.findViewById(R.id.items);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            out.add(text(items.getAdapter().getView(i, null, items), R.id.block_item_title));
        return out;
    }

    /** Taps the item of the BlockAlert shown last. */
    static void chooseInAlert(String item) {
        // Unlike alertTexts this does not check that the popup is showing; it needs one to have
        // been shown or w is null.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = w.getContentView().findViewById(R.id.items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // getView is called with no convertView, so each item view is built fresh, and the
            // click goes to its title view.
            View v = items.getAdapter().getView(i, null, items);
            if (text(v, R.id.block_item_title).equals(item)) {
                v.findViewById(R.id.block_item_title).performClick();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Types the code in the access-code popup shown last and taps OK. */
    static void typeCode(String code) {
        // The latest dialog must be the access-code popup and still showing; the assertion fails
        // fast when the tap opened nothing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.editText)).setText(code);
        d.findViewById(R.id.ok).performClick();
    }

    /** The activity the app started for a result last, run with that intent; its result goes back through MainActivity. */
    <T extends Activity> T startedForResult(Class<T> cls) {
        // Permission requests also travel as started-for-result intents, so the loop skips them to
        // reach the activity the test is waiting for.
        ShadowActivity.IntentForResult started;
        do started = shadowOf(main).getNextStartedActivityForResult(); while (isPermissionRequest(started.intent));
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        // Kept for returnResult, which hands this same intent back to MainActivity together with
        // the result.
        lastStarted = started.intent;
        return Robolectric.buildActivity(cls, started.intent).setup().get();
    }

    Intent lastStarted;

    /** The next activity the app started, past the system permission dialog (MainActivity asks for location 10 s after start). */
    Intent nextStarted() {
        // Pulls started intents one by one, skipping permission requests. Returns null once none
        // remain, which e6 uses to prove that a wrong code opened nothing.
        Intent i;
        do i = shadowOf(main).getNextStartedActivity(); while (isPermissionRequest(i));
        return i;
    }

    /**
     * Matches the action of the intent a permission request starts; false on null, so the loops in
     * the two helpers above end when the queue is empty.
     */
    static boolean isPermissionRequest(Intent i) {
        return i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction());
    }

    /**
     * The activity must have called finish; its result code and result intent are then delivered
     * to main as if the system returned them for lastStarted.
     */
    void returnResult(Activity a) {
        ShadowActivity s = shadowOf(a);
        assertTrue(a.isFinishing());
        shadowOf(main).receiveResult(lastStarted, s.getResultCode(), s.getResultIntent());
    }

    /** The device reports a position once MainActivity has asked for updates (10 s after start, location granted). */
    void deviceAt(double lat, double lng) {
        // idleFor moves the clock 3 s, then idleUntil waits until MainActivity has registered a
        // location listener. Only after that can simulateLocation reach the app.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        idleFor(3000);
        idleUntil(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // A 20 m accuracy and the current time make a fresh, precise fix.
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        // The fix counts as received once MainActivity has stored it in its static latLng.
        idleUntil(() -> MainActivity.latLng != null);
    }

    /** A query submitted in the toolbar SearchView: the system hands it to MainActivity (singleTop) as ACTION_SEARCH. */
    void search(String query) {
        // newIntent delivers the intent through onNewIntent to the running activity, without
        // starting a second one.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    // ---------------------------------------------------------------------------------------- jobs

    @Test
    public void e1_listOfAllEvents() {
        // Runs as seed user 1 with default seed data: three upcoming events in this order.
        startAs(1);
        assertEquals(str(R.string.menu_eventi), ((TextView) main.findViewById(R.id.title)).getText().toString());
        // This order is the one before any device position is known; e10 shows it changing once
        // one arrives.
        assertEquals(List.of("Tech Conference Milano", "Workshop Android Roma", "Design Week Torino"), names());
        View milano = row("Tech Conference Milano");
        assertTrue(text(milano, R.id.event_data).startsWith("Milano, "));
        assertEquals("Tecnologia, Startup", text(milano, R.id.categoria));
        assertEquals("#TechMilano", text(milano, R.id.hashtag));
        assertEquals("FREE", text(milano, R.id.price));
        assertEquals(str(R.string.saved), text(milano, R.id.agenda_checkin)); // Mario saved it; no position, so no check-in yet
        assertEquals(View.VISIBLE, milano.findViewById(R.id.profilePic4).getVisibility()); // its 4 participants' faces
        assertEquals(View.GONE, milano.findViewById(R.id.profilePic5).getVisibility());
        View roma = row("Workshop Android Roma");
        assertEquals("50€", text(roma, R.id.price));
        assertEquals(str(R.string.save), text(roma, R.id.agenda_checkin));
        assertEquals("Formazione, Tecnologia", text(roma, R.id.categoria));
    }

    /** A category the app does not know (added on the server later) is left out of the row's categories. */
    @Test
    public void e1_unknownCategoryLeftOut() {
        // Category 42 is added to event 101 only on the stub, so the app receives an id it has no
        // label for.
        server.data.event(101).categories.add(42);
        startAs(1);
        assertEquals("Tecnologia, Startup", text(row("Tech Conference Milano"), R.id.categoria));
    }

    @Test
    public void e2_searchWithRecentSuggestions() {
        // Besides filtering the list, the query must appear in the toolbar SearchView and be
        // stored as a recent suggestion.
        startAs(1);
        search("torino");
        idleUntil(() -> names().equals(List.of("Design Week Torino")));
        assertEquals("torino", ((SearchView) main.findViewById(R.id.search)).getQuery().toString());

        // The suggestion provider is queried the way the search UI does, with the typed prefix as
        // the selection argument; the first row must be the saved query.
        Uri uri = Uri.parse("content://com.elnemex.search.PineventSuggestionProvider/search_suggest_query");
        idleUntil(() -> { // the framework saves the query on a thread of its own
            Cursor c = app.getContentResolver().query(uri, null, " ?", new String[]{"tor"}, null);
            boolean suggested = c.moveToFirst() && "torino".equals(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            c.close();
            return suggested;
        });
    }

    @Test
    public void e3_filtersNarrowAndResetWidens() {
        // Round trip through FiltersActivity twice: first narrowing to one category, then
        // reopening, changing the types, resetting and returning.
        startAs(1);
        main.findViewById(R.id.filtri).performClick();
        FiltersActivity filters = startedForResult(FiltersActivity.class);
        // Category checkboxes have ids 4000 plus an index and type checkboxes 5000 plus an index,
        // as filtersPrefillDateChecksAndResult reads them.
        filters.findViewById(4000 + 7).performClick(); // Design
        filters.findViewById(R.id.filterButton).performClick();
        returnResult(filters);
        idleUntil(() -> names().equals(List.of("Design Week Torino")));

        main.findViewById(R.id.filtri).performClick();
        filters = startedForResult(FiltersActivity.class);
        // The category chosen the first time comes back checked, so MainActivity hands its current
        // filters to the next FiltersActivity.
        assertTrue(((CheckBox) filters.findViewById(4000 + 7)).isChecked());
        filters.findViewById(5000 + 1).performClick();
        filters.findViewById(5000 + 3).performClick();
        // After ticking types 1 and 3, the spinner's first entry joins their labels with ", ".
        assertEquals("Convegni, Eventi online", ((Spinner) filters.findViewById(R.id.type_spinner)).getAdapter().getItem(0));
        View reset = null;
        // The reset control has no id used here, so it is found among touchable TextViews by its
        // label; reset stays null and the click throws if no label matches.
        for (View v : filters.getWindow().getDecorView().getTouchables())
            if (v instanceof TextView && str(R.string.lay_azzera).contentEquals(((TextView) v).getText())) reset = v;
        reset.performClick();
        returnResult(filters);
        // After reset, all three events are listed again.
        idleUntil(() -> names().size() == 3);
    }

    @Test
    public void e4_myAgenda() {
        // Opening the agenda from the drawer swaps in a fragment tagged "eventi_agenda" that lists
        // saved and checked-in events, past or online ones included.
        startAs(1);
        NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.in_agenda, 0);
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("eventi_agenda") != null
                && names().equals(List.of("Tech Conference Milano", "Webinar Marketing Digitale")));
        assertEquals(str(R.string.menu_agenda), ((TextView) main.findViewById(R.id.title)).getText().toString());
        View webinar = row("Webinar Marketing Digitale");
        assertTrue(text(webinar, R.id.event_data).startsWith("Online, "));
        assertEquals(str(R.string.checked), text(webinar, R.id.agenda_checkin));
        // The filter button is hidden on the agenda screen.
        assertEquals(View.GONE, main.findViewById(R.id.filtri).getVisibility());
    }

    /** The device calendar: one calendar (id 1); the entries the app adds, by id. */
    public static class FakeCalendar extends ContentProvider {
        /**
         * Static so that the test can read what the app inserted. It is a LinkedHashMap, so
         * values() keeps insertion order, and it is cleared at the start of e5 because it outlives
         * the provider instance.
         */
        static final Map<Long, String> entries = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its selection, returns one calendar with _ID 1, so the app
            // always finds a calendar to insert into.
            MatrixCursor c = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            c.addRow(new Object[]{1L});
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from 1 by map size; the returned URI ends in that id, which is what
            // delete later parses back.
            long id = entries.size() + 1;
            entries.put(id, values.getAsString(CalendarContract.Events.TITLE));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns 1 only when the id from the URI was stored, 0 otherwise.
            return entries.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void e5_addToAgendaAndRemoveWithCalendarEntry() {
        // The provider is registered under CalendarContract.AUTHORITY, so the app's calendar reads
        // and writes reach FakeCalendar instead of the device calendar.
        FakeCalendar.entries.clear();
        Robolectric.setupContentProvider(FakeCalendar.class, CalendarContract.AUTHORITY);
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // no location prompt in between
        startAs(1);
        StubData.Event torino = server.data.event(104);

        // Bookmarking updates the row's label at once, before the server answers; the save on the
        // stub and the calendar permission request follow.
        row("Design Week Torino").findViewById(R.id.imageButtonBookmark).performClick();
        assertEquals(str(R.string.saved), text(row("Design Week Torino"), R.id.agenda_checkin));
        // The calendar insert waits for permission: the request (code 0, two permissions) is
        // granted on the shadow, and the test delivers the answer itself by calling
        // onRequestPermissionsResult.
        idleUntil(() -> torino.fav.contains(1) && shadowOf(main).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission(); // the user allows the calendar
        assertEquals(0, asked.requestCode);
        shadowOf((Application) app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Only after the grant does exactly one calendar entry exist, titled with the event name.
        assertEquals(List.of("Design Week Torino"), new ArrayList<>(FakeCalendar.entries.values()));

        row("Design Week Torino").findViewById(R.id.imageButtonBookmark).performClick();
        assertEquals(str(R.string.save), text(row("Design Week Torino"), R.id.agenda_checkin));
        // A second tap removes the bookmark on the server and deletes the calendar entry it
        // created earlier.
        idleUntil(() -> !torino.fav.contains(1) && FakeCalendar.entries.isEmpty());
    }

    @Test
    public void e6_protectedEventAsksItsAccessCode() {
        startAs(1);
        // Event 102 is protected, so tapping its row opens the access-code dialog rather than the
        // detail screen.
        row("Workshop Android Roma").findViewById(R.id.event_cell_bg).performClick();
        typeCode("milano2030");
        // A wrong code shows an alert whose message (index 1) is event_code_wrong, and no activity
        // is started.
        assertEquals(str(R.string.event_code_wrong), alertTexts().get(1));
        // The code check is exact: "Roma2030" is accepted below.
        assertNull(nextStarted());

        row("Workshop Android Roma").findViewById(R.id.event_cell_bg).performClick();
        typeCode("Roma2030");
        Intent open = nextStarted();
        assertEquals(SchedaEventoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(102, open.getIntExtra("eid", 0));

        // the code given is remembered: the next tap opens the event at once
        Dialog asked = ShadowDialog.getLatestDialog();
        // The third tap shows no new dialog (the latest is still the dismissed one) and opens
        // event 102 straight away.
        row("Workshop Android Roma").findViewById(R.id.event_cell_bg).performClick();
        assertTrue(ShadowDialog.getLatestDialog() == asked && !asked.isShowing());
        assertEquals(102, nextStarted().getIntExtra("eid", 0));
    }

    @Test
    public void e7_checkinAtThePlaceWhileRunning() {
        // Location is granted up front, so MainActivity can register for updates without a
        // permission prompt.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startAs(1);
        assertEquals(str(R.string.saved), text(row("Tech Conference Milano"), R.id.agenda_checkin));
        // Before a position, the running Milano event shows as saved; after this fix its button
        // becomes check-in.
        deviceAt(45.4655, 9.1750); // a few steps from the venue
        assertEquals(str(R.string.checkin_maiuscolo), text(row("Tech Conference Milano"), R.id.agenda_checkin));
        assertEquals(str(R.string.save), text(row("Workshop Android Roma"), R.id.agenda_checkin)); // not running: no check-in

        long end = server.data.event(101).endMs;
        // The event now ends 1 s ago on the server only; the app still shows check-in and the
        // server refuses with a toast, leaving the label unchanged.
        server.data.event(101).endMs = System.currentTimeMillis() - 1000; // it ended a moment ago: refused
        row("Tech Conference Milano").findViewById(R.id.imageButtonBookmark).performClick();
        idleUntil(() -> "L'evento non è in corso".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(str(R.string.checkin_maiuscolo), text(row("Tech Conference Milano"), R.id.agenda_checkin));

        server.data.event(101).endMs = end;
        row("Tech Conference Milano").findViewById(R.id.imageButtonBookmark).performClick();
        // With the end time restored, the check-in goes through: a confirmation alert, the user in
        // the event's checked set and the label turned to checked.
        idleUntil(() -> alertTexts().contains("Check-in effettuato"));
        assertTrue(server.data.event(101).checked.contains(1));
        assertEquals(str(R.string.checked), text(row("Tech Conference Milano"), R.id.agenda_checkin));
    }

    @Test
    public void e7_checkinByQrCode() {
        // Scans are fed straight to handleResult, standing in for the camera decoder.
        QRCodeActivity qr = openQrCheckinOfMilano();

        // A code of another event is ignored and the scanner stays open; only the matching event's
        // code checks in.
        qr.handleResult(new Result("event_104", null, null, BarcodeFormat.QR_CODE)); // another event's code: scanning goes on
        assertFalse(qr.isFinishing());
        qr.handleResult(new Result("event_101", null, null, BarcodeFormat.QR_CODE));
        assertEquals(str(R.string.checkin_ok), ShadowToast.getTextOfLatestToast());
        // The scanner finishes once the server confirms; its result goes back to MainActivity,
        // which refreshes the row to checked.
        idleUntil(qr::isFinishing);
        assertTrue(server.data.event(101).checked.contains(1));
        returnResult(qr);
        assertEquals(str(R.string.checked), text(row("Tech Conference Milano"), R.id.agenda_checkin));
    }

    @Test
    public void e7_qrScannerAsksForTheCameraAgainAfterARefusal() {
        // The camera is not granted and the rationale flag is set, so on creation the scanner must
        // request the camera again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true); // refused once
        Intent in = new Intent(app, QRCodeActivity.class).putExtra("id_event", 101).putExtra("name_event", "Tech Conference Milano");
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, in).setup().get();
        // The camera request uses request code 200.
        assertEquals(200, shadowOf(qr).getLastRequestedPermission().requestCode);
    }

    static Marker displayedAt(GoogleMap map, double lat, double lng) {
        // Position is compared with exact double equality, so it matches only pins placed at these
        // very coordinates. Returns null otherwise, which the idleUntil calls read as "not yet".
        for (Marker m : map.getDisplayedMarkers())
            if (m.getPosition().latitude == lat && m.getPosition().longitude == lng) return m;
        return null;
    }

    @Test
    public void e8_mapPinsAndTapNarrowsTheList() {
        // Event 102 gets the same place as Milano and event 103 is moved two days ahead, giving
        // four future events. Two share a spot, and one has no place.
        long day = 86400000L, now = System.currentTimeMillis();
        server.data.event(102).latitude = 45.4660; // the Roma workshop moves to the Milano venue
        server.data.event(102).longitude = 9.1744;
        server.data.event(103).startMs = now + 2 * day; // an online webinar (no place) comes up
        server.data.event(103).endMs = now + 2 * day + 3600000L;
        startAs(1);
        shadowOf(main).clickMenuItem(R.id.item_mappa);
        MappaActivity mappa = startedForResult(MappaActivity.class);
        // A one-element array holds the map, because the anonymous callback can only assign
        // through an effectively final reference.
        GoogleMap[] map = new GoogleMap[1];
        PineventMapFragment.getInstance().getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        // Waits for the map and for all four markers the fragment adds, including one for the
        // event without a place that is not displayed.
        idleUntil(() -> map[0] != null && map[0].getMarkers().size() == 4); // a pin per event
        List<Marker> shown = map[0].getDisplayedMarkers(); // all Italy: one cluster of the three northern pins
        assertEquals(1, shown.size());
        assertEquals(3, shown.get(0).getMarkers().size()); // the webinar has no place and no pin

        // Clicking the cluster zooms in until Torino shows as its own pin, leaving two displayed
        // markers: Torino and the Milano pair.
        map[0].clickMarker(shown.get(0)); // the map zooms in on them
        idleUntil(() -> displayedAt(map[0], 45.0311, 7.666) != null);
        assertEquals(2, map[0].getDisplayedMarkers().size()); // Torino and the Milano pair

        map[0].clickMarker(displayedAt(map[0], 45.0311, 7.666)); // Torino: its card comes up on the map
        assertEquals("Design Week Torino", ((TextView) mappa.findViewById(R.id.title)).getText().toString());

        map[0].clickMarker(displayedAt(map[0], 45.4660, 9.1744)); // the two events at the Milano venue
        // Tapping the shared Milano pin finishes MappaActivity with those two events, and
        // MainActivity narrows the list to them.
        returnResult(mappa);
        assertEquals(List.of("Tech Conference Milano", "Workshop Android Roma"), names());
    }

    @Test
    public void e9_shareAnEvent() {
        startAs(1);
        row("Tech Conference Milano").findViewById(R.id.imageButtonShare).performClick();
        // Share alert texts: the title, an empty message, three network items and the cancel item.
        assertEquals(List.of(str(R.string.condividi), "", "Facebook", "Twitter", "LinkedIn", str(R.string.annulla)), alertTexts());
        chooseInAlert("Twitter");
        // Choosing an item starts an ACTION_SEND intent whose text is the event name followed by
        // its hashtag, separated by a space.
        Intent tweet = nextStarted();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("Tech Conference Milano #TechMilano", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void e10_deviceLocationOrdersByDistance() {
        // With no fix yet the list keeps its start order; a position in Torino re-sorts by
        // distance.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startAs(1);
        assertEquals(List.of("Tech Conference Milano", "Workshop Android Roma", "Design Week Torino"), names());
        deviceAt(45.0703, 7.6869); // Torino
        // The featured Milano event stays first, then Torino (nearest), then Roma (farthest).
        assertEquals(List.of("Tech Conference Milano", "Design Week Torino", "Workshop Android Roma"), names()); // featured first
    }

    @Test
    public void e7_qrCheckinRefusedShowsTheServerAnswer() {
        QRCodeActivity qr = openQrCheckinOfMilano();
        // The end time is moved on the stub after the scanner has opened, so only the server's
        // check-in call sees it as over.
        server.data.event(101).endMs = System.currentTimeMillis() - 1000; // it ended while the user was scanning

        qr.handleResult(new Result("event_101", null, null, BarcodeFormat.QR_CODE));
        idleUntil(() -> "L'evento non è in corso".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the scanner stays open, nothing is stored on the server, and the row still
        // offers check-in.
        assertFalse(qr.isFinishing());
        assertFalse(server.data.event(101).checked.contains(1));
        assertEquals(str(R.string.checkin_maiuscolo), text(row("Tech Conference Milano"), R.id.agenda_checkin));
    }

    // ---------------------------------------------------------------------------------------- rules

    static Event event(long startSec, long endSec, int type, int geolocated, boolean featured) throws Exception {
        // Start and end are in seconds, as the server sends them; id, name and coordinates are
        // fixed, and only the checked parameters vary. The JSON goes through the same parser the
        // app uses for server events.
        JSONObject o = new JSONObject().put("id", 1).put("name", "e").put("type", type).put("start_date", startSec)
                .put("end_date", endSec).put("geolocated_checkin", geolocated).put("featured", featured)
                .put("latitude", 45.4660).put("longitude", 9.1744);
        return CommonFunctionsEvent.fromJsonObjectToEvent(o, new Event());
    }

    @Test
    public void checkinTimeAndPlaceRule() throws Exception {
        // The times below are in seconds, to match event().
        long now = System.currentTimeMillis() / 1000;
        Event running = event(now - 3600, now + 3600, 0, 1, false);
        assertFalse(CommonFunctionsEvent.canDoCheckin(running, app)); // a place check and no device position
        // 0.004 degrees of latitude north of the venue, about 445 m away, is accepted; 0.014
        // degrees, about 1.56 km, is refused. The limit therefore lies between the two.
        MainActivity.latLng = new LatLng(45.4700, 9.1744); // 450 m away
        assertTrue(CommonFunctionsEvent.canDoCheckin(running, app));
        MainActivity.latLng = new LatLng(45.4800, 9.1744); // 1.5 km away
        assertFalse(CommonFunctionsEvent.canDoCheckin(running, app));
        // Types 4 and 7 pass with geolocated set and no position check, as does a running event
        // with geolocated 0.
        assertTrue(CommonFunctionsEvent.canDoCheckin(event(now - 3600, now + 3600, 4, 1, false), app)); // online
        assertTrue(CommonFunctionsEvent.canDoCheckin(event(now - 3600, now + 3600, 7, 1, false), app));
        assertTrue(CommonFunctionsEvent.canDoCheckin(event(now - 3600, now + 3600, 0, 0, false), app)); // no place check

        Event future = event(now + 7200, now + 9000, 4, 0, false), past = event(now - 9000, now - 7200, 4, 0, false);
        assertFalse(CommonFunctionsEvent.canDoCheckin(future, app));
        assertFalse(CommonFunctionsEvent.canDoCheckin(past, app));
        // For a past event checkIfCheckinOrSave is false (save face) unless it was already checked
        // in.
        assertFalse(CommonFunctionsEvent.checkIfCheckinOrSave(past, app)); // a save button
        past.checked = true;
        assertTrue(CommonFunctionsEvent.checkIfCheckinOrSave(past, app)); // keeps its check-in face
    }

    @Test
    public void dateAndDistanceOrdering() throws Exception {
        // Base time t is one day ahead, in seconds; a is featured, and b and d share date t.
        long day = 86400, t = System.currentTimeMillis() / 1000 + day;
        Event a = event(t + 10 * day, t + 11 * day, 0, 1, true), b = event(t, t + 3600, 0, 1, false),
                c = event(t + 5 * day, t + 6 * day, 0, 1, false), d = event(t, t + 3600, 0, 1, false),
                e = event(t + 2 * day, t + 3 * day, 0, 1, false);
        a.distanceFromHere = 500000;
        b.distanceFromHere = 100000;
        c.distanceFromHere = 5000;
        d.distanceFromHere = 50000;
        e.distanceFromHere = 5000;
        List<Event> list = new ArrayList<>(List.of(c, b, e, d, a));
        // By date: a (featured), then d and b on date t with d nearer (50 km before 100 km), then
        // e at t+2 days, c at t+5 days.
        Collections.sort(list, new DateComparator()); // featured first, then by date, the nearer first on the same date
        assertEquals(List.of(a, d, b, e, c), list);
        list = new ArrayList<>(List.of(c, b, e, d, a));
        // By distance: a (featured), then e and c tied at 5 km with e earlier, then d at 50 km, b
        // at 100 km.
        Collections.sort(list, new DistanceComparator()); // featured first, then by distance, the earlier first at the same distance
        assertEquals(List.of(a, e, c, d, b), list);
    }

    @Test
    public void filtersPrefillDateChecksAndResult() {
        // Dates are built from today's local midnight so the picker's day-level values line up
        // with the extras.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long midnight = today.getTimeInMillis(), day = 86400000L;
        // The extras are the ones FiltersActivity receives from MainActivity: comma-separated
        // category and type numbers, and a time window of 30 days from today.
        Intent in = new Intent(app, FiltersActivity.class).putExtra("location", "Roma").putExtra("catNumSelected", "1,5")
                .putExtra("typeNumSelected", "3,4,7").putExtra("minTime", midnight).putExtra("maxTime", midnight + 30 * day);
        FiltersActivity f = Robolectric.buildActivity(FiltersActivity.class, in).setup().get();
        assertEquals("Roma", ((TextView) f.findViewById(R.id.editLuogo)).getText().toString());
        boolean[] cats = new boolean[9], types = new boolean[4];
        for (int i = 0; i < 9; i++) cats[i] = ((CheckBox) f.findViewById(4000 + i)).isChecked();
        for (int i = 0; i < 4; i++) types[i] = ((CheckBox) f.findViewById(5000 + i)).isChecked();
        // "1,5" checks category boxes 1 and 5 of nine.
        assertTrue(Arrays.equals(new boolean[]{false, true, false, false, false, true, false, false, false}, cats));
        // "3,4,7" checks the last two of the four type boxes.
        assertTrue(Arrays.equals(new boolean[]{false, false, true, true}, types));

        // Sequence of picks: a start before today is refused; start +10 days is accepted; an end
        // at +5 days, before the start, is refused; end +20 days is accepted; a start at +25 days,
        // after the end, is refused. Each refusal shows an alert and keeps the earlier value.
        pickDate(f, R.id.textView2, midnight - day); // start yesterday: refused
        assertEquals(str(R.string.min_date_alert), alertTexts().get(1));
        pickDate(f, R.id.textView2, midnight + 10 * day);
        pickDate(f, R.id.textView4, midnight + 5 * day); // end before the start: refused
        assertEquals(str(R.string.max_date_alert), alertTexts().get(1));
        pickDate(f, R.id.textView4, midnight + 20 * day);
        pickDate(f, R.id.textView2, midnight + 25 * day); // start after the end: refused
        assertEquals(str(R.string.min_date_alert), alertTexts().get(1));

        // The result echoes location and number strings unchanged, with the accepted window of +10
        // to +20 days in milliseconds.
        f.findViewById(R.id.filterButton).performClick();
        Intent out = shadowOf(f).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        assertEquals("Roma", out.getStringExtra("location"));
        assertEquals("1,5", out.getStringExtra("catNumSelected"));
        assertEquals("3,4,7", out.getStringExtra("typeNumSelected"));
        assertEquals(midnight + 10 * day, out.getLongExtra("minTime", 0));
        assertEquals(midnight + 20 * day, out.getLongExtra("maxTime", 0));
    }

    /** Taps a date of the filters and picks the given day in the date picker it opens. */
    static void pickDate(FiltersActivity f, int view, long when) {
        // The tap opens a CalendarDatePickerDialog fragment tagged "da" for the start field and
        // "a" for the end field; the looper is idled so the fragment is attached before lookup.
        f.findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CalendarDatePickerDialog picker = (CalendarDatePickerDialog) f.getSupportFragmentManager()
                .findFragmentByTag(view == R.id.textView2 ? "da" : "a");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        // The date is handed to onDateSet directly, as the picker would on confirm; MONTH is
        // zero-based, as Calendar defines it.
        f.onDateSet(picker, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.dismiss();
        // Idled again so the dismissal and any alert it triggers are processed before the caller
        // reads alertTexts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchDropsTheFiltersAndClosingItShowsAll() {
        startAs(1);
        // A category filter narrows the list to two events; a search then ignores it, and closing
        // the search brings back all three, not the filtered two.
        main.findViewById(R.id.filtri).performClick();
        FiltersActivity filters = startedForResult(FiltersActivity.class);
        filters.findViewById(4000 + 1).performClick(); // Tecnologia: Milano and Roma
        filters.findViewById(R.id.filterButton).performClick();
        returnResult(filters);
        idleUntil(() -> names().size() == 2);

        search("torino"); // not Tecnologia, found all the same
        idleUntil(() -> names().equals(List.of("Design Week Torino")));

        SearchView sv = main.findViewById(R.id.search);
        sv.setIconified(false);
        sv.findViewById(R.id.search_close_btn).performClick(); // clears the text
        sv.findViewById(R.id.search_close_btn).performClick(); // closes the search
        idleUntil(() -> names().size() == 3);
    }

    /** Mario taps check-in on the running Milano event, which asks for its QR code. */
    private QRCodeActivity openQrCheckinOfMilano() {
        // QR check-in on and place check off, so tapping check-in on the running event opens the
        // scanner without needing a device position.
        server.data.event(101).qrcode_checkin = true;
        server.data.event(101).geolocated_checkin = 0;
        // The camera is granted before start so the scanner is created without a permission
        // request.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        startAs(1);
        // The bookmark button doubles as the check-in button when the row offers check-in.
        row("Tech Conference Milano").findViewById(R.id.imageButtonBookmark).performClick();
        return startedForResult(QRCodeActivity.class);
    }
}
