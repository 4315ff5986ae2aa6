package com.elnemex.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnemex.ServerTest;
import com.elnemex.models.Event;
import com.elnemex.pinevent.LoginActivity;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.NotificationCenterActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.PineventMapFragment;
import com.elnemex.pinevent.QRCodeActivity;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.SponsorDetailActivity;
import com.elnemex.pinevent.scheda_evento.FormNewsletter;
import com.elnemex.pinevent.scheda_evento.MappaActivity;
import com.elnemex.pinevent.scheda_evento.MultiPDFFragment;
import com.elnemex.pinevent.scheda_evento.ProfiloPartecipante;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.pinevent.scheda_evento.SchedaEventoExternalInfoFragment;
import com.elnemex.pinevent.scheda_evento.SchedaEventoFragmentCommon;
import com.elnemex.pinevent.scheda_evento.SchedaEventoOrganizerFragment;
import com.elnemex.pinevent.scheda_evento.SchedaEventoPartecipantiFragment;
import com.elnemex.pinevent.scheda_evento.SchedaEventoRelatorsFragment;
import com.elnemex.pinevent.scheda_evento.SchedaEventoSponsorFragment;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingGet;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingResponseContainer;
import com.elnemex.stubserver.StubData;
import com.elnemex.utility.PreferencesManager;

import com.google.zxing.BarcodeFormat;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs D1-D8: the event screen and its info, poll, participants, speakers, sponsors, profile and newsletter parts. */
public class EventDetailJobsTest extends ServerTest {
    private final List<ActivityController<?>> running = new ArrayList<>();

    /** Starts an activity (resumed and visible), to be closed after the test. */
    private <T extends Activity> T build(Class<T> c, Intent intent) {
        ActivityController<T> ac = Robolectric.buildActivity(c, intent);
        running.add(ac);
        return ac.setup().get();
    }

    /** A device with no position yet and no push or app link pending (these are kept in MainActivity's statics). */
    @Before
    public void freshDevice() {
        MainActivity.latLng = null;
        MainActivity.typeNotification = -1;
        MainActivity.eventidFromPush = -1;
        MainActivity.eventIdFromAppLinks = -1;
        MainActivity.agenda = -1;
        MainActivity.checkin = false;
    }

    /** Closes the screens a test left open, so none of them is laid out again in the next test. */
    @After
    public void closeScreens() {
        for (int i = running.size() - 1; i >= 0; i--) {
            try {
                running.get(i).pause().stop().destroy();
            } catch (Throwable ignored) {
                // a screen the app already closed
            }
        }
    }

    /** Logs in through the start screen's mail login (dialog, LoginActivity, its result back to MainActivity). */
    private MainActivity login(String mail, String pwd) {
        PreferencesManager.setSharePreferenceTutorial2Shown(RuntimeEnvironment.getApplication(), true);
        MainActivity main = build(MainActivity.class, null);
        idleUntil(() -> main.findViewById(R.id.loginOther).isShown());
        main.findViewById(R.id.loginOther).performClick();
        main.findViewById(R.id.loginPE).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.fai_login));
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        LoginActivity la = build(LoginActivity.class, loginIntent);
        ((TextView) la.findViewById(R.id.editLoginMail)).setText(mail);
        ((TextView) la.findViewById(R.id.editLoginPwd)).setText(pwd);
        la.findViewById(R.id.loginButton).performClick();
        shadowOf(main).receiveResult(loginIntent, shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());
        idleUntil(() -> PineventApplication.getInstance().getSession().isLogged()
                && main.getSupportFragmentManager().findFragmentByTag("eventi") != null);
        return main;
    }

    /** From the event list: taps the event's row and starts the event screen the app asked for, with its tabs. */
    private SchedaEventoActivity openFromList(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.lista_eventi);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        click(scrollTo(list, name));
        return startScheda(main);
    }

    private SchedaEventoActivity startScheda(Activity from) {
        SchedaEventoActivity a = started(from, SchedaEventoActivity.class);
        idleUntil(() -> ((TabLayout) a.findViewById(R.id.tab_layout)).getTabCount() > 0);
        return a;
    }

    /** Lays the window out as a drawn frame would (the looper's clock stands still here, so frames don't come by themselves). */
    static void draw(Activity a) {
        View d = a.getWindow().getDecorView();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        d.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /** Scrolls the list (as a swipe would) until a row with this text is on screen, and returns that text's view. */
    static View scrollTo(RecyclerView list, String text) {
        Activity a = (Activity) list.getContext();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            draw(a);
            View v = findText(list, text);
            if (v != null) return v;
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps tab i (what a tap on the tab does) and runs the looper. */
    private static void tab(Activity a, int i) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(i).select();
        idleFor(300);
    }

    /** Clicks v or its nearest clickable ancestor, as a tap on it would. */
    static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static void clickText(View root, String text) {
        View v = findText(root, "=" + text);
        assertNotNull("no view with text " + text, v);
        click(v);
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && (text.startsWith("=") ? ((TextView) v).getText().toString().equals(text.substring(1))
                : ((TextView) v).getText().toString().contains(text))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** The activity the app starts next from this one (waiting for the server reply that starts it), now running. */
    <T extends Activity> T started(Activity from, Class<T> c) {
        return start(nextIntent(from), c);
    }

    /** The next activity intent started from this activity (the system's permission requests, answered by nobody here, are passed over). */
    static Intent nextIntent(Activity from) {
        while (true) {
            idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i.getComponent() != null || i.getAction() == null || !i.getAction().endsWith("REQUEST_PERMISSIONS")) return i;
        }
    }

    <T extends Activity> T start(Intent next, Class<T> c) {
        assertEquals(c.getName(), next.getComponent().getClassName());
        T t = build(c, next);
        idleFor(300);
        return t;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The event the event screen holds. */
    static Event event(Activity a) {
        return ((SchedaEventoFragmentCommon) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("evento")).event;
    }

    /** The view of the event screen's tab fragment of the given class. */
    static View page(Activity a, Class<?> c) {
        return page(a, "evento", c);
    }

    static View page(Activity a, String tag, Class<?> c) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag).getChildFragmentManager().getFragments())
            if (c.isInstance(f)) return f.getView();
        throw new AssertionError("no tab " + c.getSimpleName());
    }

    /** Taps the item with this text in the latest BlockAlert popup. */
    static void choose(String title) {
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        ListView lv = pw.getContentView().findViewById(R.id.items);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView t = row.findViewById(R.id.block_item_title);
            if (t.getText().toString().equals(title)) {
                t.performClick();
                idleFor(200);
                return;
            }
        }
        fail("no popup item " + title);
    }

    static int count(View v, int recyclerId) {
        return ((RecyclerView) v.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    @Test
    public void d1_eventScreenFromList() {
        SchedaEventoActivity a = openFromList(login("mario.rossi@example.com", "mario123"), "Tech Conference Milano");
        // live tweet, info, participants, speakers, slides, gallery, sponsors; no organizer tab for a participant
        assertEquals(7, ((TabLayout) a.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Tech Conference Milano", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(findText(page(a, SchedaEventoExternalInfoFragment.class), "Palazzo delle Stelline"));
        SchedaEventoActivity turned = (SchedaEventoActivity) rotate(); // the device turned: the same event, once
        idleUntil(() -> ((TabLayout) turned.findViewById(R.id.tab_layout)).getTabCount() == 7);
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
        assertEquals("Tech Conference Milano", ((Toolbar) turned.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void d1_eventScreenFromMap() {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        shadowOf(main).clickMenuItem(R.id.item_mappa);
        MappaActivity map = started(main, MappaActivity.class);
        Fragment mf = map.getSupportFragmentManager().findFragmentByTag("tag");
        PineventMapFragment pmf = null;
        for (Fragment f : mf.getChildFragmentManager().getFragments()) if (f instanceof PineventMapFragment) pmf = (PineventMapFragment) f;
        final PineventMapFragment mapFragment = pmf;
        mapFragment.getExtendedMapAsync(m -> m.clickMarker(mapFragment.getMarkerFromEvent(101)));
        idleUntil(() -> ((TabLayout) map.findViewById(R.id.tab_layout)).getTabCount() == 7);
        assertEquals("Tech Conference Milano", ((Toolbar) map.findViewById(R.id.toolbar)).getTitle());
        assertEquals("FREE", text(page(map, "tag", SchedaEventoExternalInfoFragment.class), R.id.price));
        map.onWindowFocusChanged(false); // a dialog came and went: the chosen event stays in view
        map.onWindowFocusChanged(true);
        assertTrue(((SlidingUpPanelLayout) map.findViewById(R.id.sliding_layout)).getPanelHeight() > 0);
        // another pin: the screen shows that event, with that event's tabs
        mapFragment.getExtendedMapAsync(m -> m.clickMarker(mapFragment.getMarkerFromEvent(104)));
        idleUntil(() -> "Design Week Torino".equals(((Toolbar) map.findViewById(R.id.toolbar)).getTitle()));
        idleFor(500);
        assertEquals(4, ((TabLayout) map.findViewById(R.id.tab_layout)).getTabCount());
        View info = page(map, "tag", SchedaEventoExternalInfoFragment.class);
        assertEquals("15€", text(info, R.id.price));
        info.findViewById(R.id.imageButtonBookmark).performClick(); // into the agenda
        idleUntil(() -> server.data.event(104).fav.contains(1));
    }

    @Test
    public void d1_eventScreenFromNotification() {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        shadowOf(main).clickMenuItem(R.id.item_notifiche);
        Activity nc = started(main, NotificationCenterActivity.class);
        idleUntil(() -> findText(nc.getWindow().getDecorView(), "Oggi: Tech Conference Milano") != null);
        click(findText(nc.getWindow().getDecorView(), "Oggi: Tech Conference Milano"));
        SchedaEventoActivity a = startScheda(nc);
        assertEquals(7, ((TabLayout) a.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals("Tech Conference Milano", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void d2_infoTab() {
        MainActivity main = login("luca.verdi@example.com", "luca123");
        SchedaEventoActivity a = openFromList(main, "Tech Conference Milano");
        View info = page(a, SchedaEventoExternalInfoFragment.class);
        assertEquals("FREE", text(info, R.id.price));
        assertEquals("Elnemex Events", text(info, R.id.organizzatore));
        assertEquals("Corso Magenta 61 - Palazzo delle Stelline", text(info, R.id.place));
        assertEquals("Tecnologia, Startup", text(info, R.id.category));
        assertEquals(a.getString(R.string.checked), text(info, R.id.agenda_checkin)); // luca is checked in
        // the workshop (access code) is in his agenda: its link, then out of the agenda and back in
        SchedaEventoActivity b = openReserved(main, "Workshop Android Roma", "roma2030");
        View info2 = page(b, SchedaEventoExternalInfoFragment.class);
        assertEquals("50€", text(info2, R.id.price));
        info2.findViewById(R.id.link).performClick();
        assertEquals("https://workshop.example.com/android", shadowOf(b).getNextStartedActivity().getDataString());
        assertEquals(b.getString(R.string.saved), text(info2, R.id.agenda_checkin));
        info2.findViewById(R.id.imageButtonBookmark).performClick();
        idleUntil(() -> !server.data.event(102).fav.contains(3) && !event(b).fav); // the reply has reached the screen
        assertEquals(b.getString(R.string.save), text(info2, R.id.agenda_checkin));
        b.findViewById(R.id.buttonBookmarkToolbar).performClick();
        idleUntil(() -> server.data.event(102).fav.contains(3) && text(info2, R.id.agenda_checkin).equals(b.getString(R.string.saved)));
    }

    /** Branch of D2: a QR code check-in started from the info tab comes back to it as checked. */
    @Test
    public void infoShowsCheckInAfterQrCode() {
        server.data.event(101).qrcode_checkin = true;
        server.data.event(101).geolocated_checkin = 0; // no place check: check-in open while it runs
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SchedaEventoActivity a = openFromList(login("mario.rossi@example.com", "mario123"), "Tech Conference Milano");
        View info = page(a, SchedaEventoExternalInfoFragment.class);
        assertEquals(a.getString(R.string.checkin_maiuscolo), text(info, R.id.agenda_checkin));
        info.findViewById(R.id.imageButtonBookmark).performClick();
        Intent scan = nextIntent(a);
        QRCodeActivity qr = start(scan, QRCodeActivity.class);
        qr.handleResult(new Result("event_101", null, null, BarcodeFormat.QR_CODE));
        idleUntil(qr::isFinishing);
        assertTrue(server.data.event(101).checked.contains(1));
        shadowOf(a).receiveResult(scan, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        assertEquals(a.getString(R.string.checked), text(info, R.id.agenda_checkin));
    }

    /** Branch of D2: the user leaves the event screen before the check-in's reply comes; the reply finds no screen. */
    @Test
    public void checkInReplyAfterLeaving() {
        server.data.event(101).geolocated_checkin = 0;
        SchedaEventoActivity a = openFromList(login("mario.rossi@example.com", "mario123"), "Tech Conference Milano");
        page(a, SchedaEventoExternalInfoFragment.class).findViewById(R.id.imageButtonBookmark).performClick();
        running.remove(running.size() - 1).pause().stop().destroy();
        idleUntil(() -> server.data.event(101).checked.contains(1));
        idleFor(500);
    }

    /** An event with an access code: the row tap asks for the code, then opens it. */
    private SchedaEventoActivity openReserved(MainActivity main, String name, String code) {
        RecyclerView list = main.findViewById(R.id.lista_eventi);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        click(scrollTo(list, name));
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.editText)).setText(code);
        d.findViewById(R.id.ok).performClick();
        return startScheda(main);
    }

    @Test
    public void d3_instantPoll() {
        server.data.event(101).questions.get(2).disabled = 0; // the organizer published the open question
        SchedaEventoActivity a = openFromList(login("luca.verdi@example.com", "luca123"), "Tech Conference Milano");
        View info = page(a, SchedaEventoExternalInfoFragment.class);
        assertTrue(info.findViewById(R.id.poll_layout).isShown());
        info.findViewById(R.id.poll).performClick();
        started(a, InstantPoolingGet.class);
        InstantPoolingGet p = (InstantPoolingGet) rotate(); // the device turned: the question is shown again
        View d = p.getWindow().getDecorView();
        assertEquals(String.format(p.getString(R.string.question_number), 1, 3), text(p, R.id.number_question));
        assertFalse(p.findViewById(R.id.arrow).isShown()); // nothing to send before a choice
        clickText(d, "Ottima");
        clickText(d, "Buona"); // single choice: the last one counts
        next(p);
        assertTrue(p.findViewById(R.id.arrow).isShown()); // an optional question can be sent with no choice
        clickText(d, "Cloud");
        clickText(d, "Mobile");
        next(p);
        ((TextView) p.findViewById(R.id.edit_text_response)).setText("Più tempo per le domande");
        next(p);
        idleUntil(() -> "Più tempo per le domande".equals(server.data.event(101).poll_answers.get("3").get("3")));
        assertEquals("2", server.data.event(101).poll_answers.get("3").get("1"));
        assertEquals("4,6", server.data.event(101).poll_answers.get("3").get("2"));
        assertEquals(p.getString(R.string.fine_poll), ShadowToast.getTextOfLatestToast());
        // end screen: results are available
        clickText(d, p.getString(R.string.go_to_result));
        InstantPoolingResponseContainer r = started(p, InstantPoolingResponseContainer.class);
        idleFor(300);
        draw(r);
        assertEquals(String.format(r.getString(R.string.question_number), 1, 2), text(r, R.id.number_question)); // hidden question 2 left out
        assertNotNull(findText(r.getWindow().getDecorView(), "Come valuti la conferenza finora?"));
        Activity turned = rotate();
        draw(turned);
        assertNotNull(findText(turned.getWindow().getDecorView(), "Come valuti la conferenza finora?"));
    }

    /** A turn of the device: the last screen started is made again from its saved state. */
    private Activity rotate() {
        Activity t = running.get(running.size() - 1).recreate().get();
        idleFor(300);
        return t;
    }

    /** Taps the poll's arrow to send the answer and go on. */
    static void next(Activity p) {
        idleFor(200);
        p.findViewById(R.id.arrow).performClick();
        idleFor(300);
    }

    @Test
    public void d4_participantsWithSearch() {
        SchedaEventoActivity a = openFromList(login("mario.rossi@example.com", "mario123"), "Tech Conference Milano");
        tab(a, 2);
        assertEquals(a.getString(R.string.partecipanti), text(a, R.id.title));
        View p = page(a, SchedaEventoPartecipantiFragment.class);
        idleUntil(() -> count(p, R.id.peopleView) == 4);
        SearchView sv = p.findViewById(R.id.search_box);
        assertTrue(sv.isShown());
        sv.setIconified(false);
        sv.setQuery("neri", false);
        idleUntil(() -> count(p, R.id.peopleView) == 1);
        draw(a);
        assertNotNull(findText(p, "Giulia"));
    }

    /** With a second event screen opened over the first, the first one's participants, speakers and slides stay its own. */
    @Test
    public void d4_listsOfTwoOpenEvents() {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        SchedaEventoActivity a = openFromList(main, "Tech Conference Milano");
        tab(a, 2);
        View p = page(a, SchedaEventoPartecipantiFragment.class);
        idleUntil(() -> count(p, R.id.peopleView) == 4);
        tab(a, 3);
        View r = page(a, SchedaEventoRelatorsFragment.class);
        assertEquals(2, count(r, R.id.peopleView));
        tab(a, 4);
        View s = page(a, MultiPDFFragment.class);
        idleUntil(() -> count(s, R.id.pdfview) == 2);

        StubData.Event roma = server.data.event(102);
        roma.show_pdf_after_follow = false; // three slides, shown without a follow
        roma.pdfs.addAll(server.data.event(101).pdfs);
        SchedaEventoActivity b = openReserved(main, "Workshop Android Roma", "roma2030");
        tab(b, 1);
        idleUntil(() -> count(page(b, SchedaEventoPartecipantiFragment.class), R.id.peopleView) == 1);
        tab(b, 2);
        assertEquals(1, count(page(b, SchedaEventoRelatorsFragment.class), R.id.peopleView));
        tab(b, 3);
        idleUntil(() -> count(page(b, MultiPDFFragment.class), R.id.pdfview) == 3);
        assertEquals(4, count(p, R.id.peopleView));
        assertEquals(2, count(r, R.id.peopleView));
        assertEquals(2, count(s, R.id.pdfview));
    }

    @Test
    public void d5_speakers() {
        SchedaEventoActivity a = openFromList(login("mario.rossi@example.com", "mario123"), "Tech Conference Milano");
        tab(a, 3);
        assertEquals(a.getString(R.string.relators), text(a, R.id.title));
        View r = page(a, SchedaEventoRelatorsFragment.class);
        assertEquals(2, count(r, R.id.peopleView));
        draw(a);
        assertNotNull(findText(r, "Paolo"));
        // a speaker added meanwhile shows up after a pull to refresh
        server.data.event(101).relators.add(3);
        pull(r.findViewById(R.id.swipeRefreshLayout));
        idleUntil(() -> count(r, R.id.peopleView) == 3);
    }

    /** A pull-to-refresh gesture: the layout calls its refresh listener. */
    static void pull(SwipeRefreshLayout s) {
        try {
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void d6_sponsors() {
        SchedaEventoActivity a = openFromList(login("mario.rossi@example.com", "mario123"), "Tech Conference Milano");
        tab(a, 6);
        assertEquals(a.getString(R.string.sponsor), text(a, R.id.title));
        ListView list = page(a, SchedaEventoSponsorFragment.class).findViewById(R.id.list_sponsor);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("SecureNet", text(row, R.id.name_sponsor));
        list.performItemClick(row, 1, 1);
        SponsorDetailActivity d = started(a, SponsorDetailActivity.class);
        assertEquals("SecureNet", text(d, R.id.name_sponsor));
        assertEquals("Sicurezza informatica dal 2005.", text(d, R.id.descrizione_sponsor).trim());
        assertEquals("https://securenet.example.com", text(d, R.id.link_url));
    }

    @Test
    public void d7_participantProfile() {
        SchedaEventoActivity a = openFromList(login("mario.rossi@example.com", "mario123"), "Tech Conference Milano");
        tab(a, 2);
        View p = page(a, SchedaEventoPartecipantiFragment.class);
        idleUntil(() -> count(p, R.id.peopleView) == 4);
        click(scrollTo(p.findViewById(R.id.peopleView), "Luca"));
        ProfiloPartecipante pr = started(a, ProfiloPartecipante.class);
        idleUntil(() -> "Verdi Tech".equals(text(pr, R.id.profileCompany)));
        assertEquals("Luca Verdi", ((CollapsingToolbarLayout) pr.findViewById(R.id.collapsing_toolbar)).getTitle());
        assertEquals("Sviluppatore Android", text(pr, R.id.profilePosition));
        assertEquals(1, skills(pr, "Kotlin"));
        // Luca is among Mario's contacts: remove, then add again
        View progress = pr.findViewById(R.id.progress_bar);
        pr.findViewById(R.id.fab_add_contact).performClick();
        idleUntil(() -> !server.data.user(1).contacts.contains(3) && !progress.isShown());
        pr.findViewById(R.id.fab_add_contact).performClick();
        idleUntil(() -> server.data.user(1).contacts.contains(3) && !progress.isShown());
        assertEquals(1, skills(pr, "Kotlin"));
        // his LinkedIn page opens and the visit is recorded for him
        pr.findViewById(R.id.lk).performClick();
        assertEquals("https://www.linkedin.example/in/lucaverdi", shadowOf(pr).getNextStartedActivity().getDataString());
        idleUntil(() -> server.data.visits.stream().anyMatch(v -> v.visitor == 1 && v.visited == 3 && v.type == 1));
    }

    static int skills(Activity a, String skill) {
        ViewGroup g = a.findViewById(R.id.layout_principale_skills);
        int n = 0;
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof TextView && ((TextView) g.getChildAt(i)).getText().toString().equals(skill)) n++;
        return n;
    }

    @Test
    public void d8_newsletterForm() {
        SchedaEventoActivity a = openReserved(login("mario.rossi@example.com", "mario123"), "Workshop Android Roma", "roma2030");
        tab(a, 3); // slides: they ask to follow the organizer or join the newsletter
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        choose(a.getString(R.string.button_dialog_no_twitter));
        choose(a.getString(R.string.si));
        Intent form = nextIntent(a);
        FormNewsletter f = start(form, FormNewsletter.class);
        EditText mail = f.findViewById(R.id.editText_mail);
        assertEquals("mario.rossi@example.com", mail.getText().toString());
        mail.setText("mario.rossi");
        f.findViewById(R.id.invia).performClick();
        idleFor(200);
        assertFalse(f.isFinishing());
        assertNotNull(findText(f.getWindow().getDecorView(), f.getString(R.string.mail_non_valida)));
        mail.setText("mario@example.com");
        f.findViewById(R.id.invia).performClick();
        assertTrue(f.isFinishing());
        shadowOf(a).receiveResult(form, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        idleUntil(() -> server.data.event(102).newsletter.contains("mario@example.com"));
        idleUntil(() -> a.getString(R.string.text_toast_newsletter_post_ok).equals(ShadowToast.getTextOfLatestToast()));
        View slides = page(a, MultiPDFFragment.class); // subscribed: the slide is shown
        assertTrue(slides.findViewById(R.id.frame).isShown());
        assertFalse(slides.findViewById(R.id.container_for_blur).isShown());

        // opened again, the slide comes without asking: the server knows the user subscribed, with whatever mail
        PopupWindow asked = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        SchedaEventoActivity again = start(a.getIntent(), SchedaEventoActivity.class);
        tab(again, 3);
        View shown = page(again, MultiPDFFragment.class);
        idleUntil(() -> shown.findViewById(R.id.frame).isShown());
        assertSame(asked, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /** Rule: the tabs an event gets and where each sits (the title each tab sets when selected). */
    @Test
    public void tabsFollowTheEvent() {
        MainActivity main = login("laura.bianchi@example.com", "laura123");
        SchedaEventoActivity a = openFromList(main, "Tech Conference Milano"); // laura organizes it
        int[] titles = {R.string.live_tweet, 0, R.string.partecipanti, R.string.relators, R.string.slide,
                R.string.title_tab_gallery_scheda, R.string.sponsor, R.string.title_tab_organizer};
        assertEquals(titles.length, ((TabLayout) a.findViewById(R.id.tab_layout)).getTabCount());
        for (int i = titles.length - 1; i >= 0; i--) {
            tab(a, i);
            assertEquals(titles[i] == 0 ? "" : a.getString(titles[i]), text(a, R.id.title));
            if (i == titles.length - 1) page(a, SchedaEventoOrganizerFragment.class);
        }
        // no hashtag (live tweets hidden then), no gallery or sponsors: info comes first, the organizer tab after the slides
        SchedaEventoActivity b = openReserved(main, "Workshop Android Roma", "roma2030");
        int[] titles2 = {0, R.string.partecipanti, R.string.relators, R.string.slide, R.string.title_tab_organizer};
        assertEquals(titles2.length, ((TabLayout) b.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(0, ((ViewPager) b.findViewById(R.id.pager)).getCurrentItem());
        for (int i = titles2.length - 1; i >= 0; i--) {
            tab(b, i);
            assertEquals(titles2[i] == 0 ? "" : b.getString(titles2[i]), text(b, R.id.title));
        }
    }

    /** Rule: a poll question can't be left empty when mandatory, and takes no more than its maximum of answers. */
    @Test
    public void pollMandatoryAndMaxAnswers() {
        StubData.Event e = server.data.event(101);
        e.questions.get(1).mandatory = 1;
        e.questions.get(2).mandatory = 1;
        e.questions.get(2).disabled = 0;
        SchedaEventoActivity a = openFromList(login("luca.verdi@example.com", "luca123"), "Tech Conference Milano");
        page(a, SchedaEventoExternalInfoFragment.class).findViewById(R.id.poll).performClick();
        InstantPoolingGet p = started(a, InstantPoolingGet.class);
        View d = p.getWindow().getDecorView();
        clickText(d, "Ottima");
        next(p);
        String q2 = String.format(p.getString(R.string.question_number), 2, 3);
        clickText(d, "Cloud");
        clickText(d, "Sicurezza");
        clickText(d, "Mobile"); // a third answer over max 2 is refused
        assertFalse(((CompoundButton) findText(d, "=Mobile")).isChecked());
        clickText(d, "Cloud");
        clickText(d, "Sicurezza"); // none left
        next(p);
        assertEquals(q2, text(p, R.id.number_question));
        assertNotNull(findText(d, p.getString(R.string.sondaggio_response_miss)));
        clickText(d, "Mobile");
        next(p);
        next(p); // the open question, empty
        assertEquals(String.format(p.getString(R.string.question_number), 3, 3), text(p, R.id.number_question));
        idleUntil(() -> "6".equals(e.poll_answers.get("3").get("2")));
        assertEquals("Più pause caffè", e.poll_answers.get("5").get("3")); // and nothing sent for luca's
        assertFalse(e.poll_answers.get("3").containsKey("3"));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
