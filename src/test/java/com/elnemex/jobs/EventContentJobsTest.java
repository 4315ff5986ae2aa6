/*
 * Robolectric end-to-end tests of an event's content screens against the local server that
 * ServerTest starts: the organizer tab's slide, poll and photo-approval screens, the slides tab
 * with its download, presale form and access gate, the gallery, pushes delivered to an open event,
 * and the live tweet tab. Each test logs in through the start screen, opens an event with the
 * intent the event list builds and taps a tab. It then drives views directly and waits with
 * idleUntil on the server's data or on the screen, since replies arrive asynchronously. Activities
 * the app starts are read back from the shadow application's queue of started intents and created
 * with Robolectric, so a test walks from screen to screen in order.
 */
package com.elnemex.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.elnemex.ServerTest;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.StartFragment;
import com.elnemex.pinevent.scheda_evento.ActivityApprovationGallery;
import com.elnemex.pinevent.scheda_evento.ActivityGallery;
import com.elnemex.pinevent.scheda_evento.FormNewsletter;
import com.elnemex.pinevent.scheda_evento.MultiPDFFragment;
import com.elnemex.pinevent.scheda_evento.PollOrganization;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.pinevent.scheda_evento.SingleTweet;
import com.elnemex.pinevent.scheda_evento.SlideOrganization;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingResponseContainer;
import com.elnemex.stubserver.StubData;
import com.artifex.mupdflib.FormAcquista;
import com.artifex.mupdflib.PDFActivity;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11, jobs D9-D13: the organizer tab, the slides, the gallery, pushes to an open event, live tweets. */
public class EventContentJobsTest extends ServerTest {

    // tab positions of event 101 (live tweet, info, participants, speakers, slides, gallery, sponsors, organizer)
    private static final int LIVE = 0, SLIDES = 4, GALLERY = 5, ORGANIZER = 7;

    @Before
    public void freshDevice() throws Exception {
        System.setProperty("twitter.api.url", server.baseUrl() + "/twitter/");
        // singletons that outlive a test: the Twitter kit's session, the snackbar queue
        reset(TwitterCore.class, "instance");
        reset(Class.forName("android.support.design.widget.SnackbarManager"), "snackbarManager");
    }

    /**
     * Works only on static fields, since f.set is given a null target; setAccessible lets a
     * private field be cleared.
     */
    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Logs in through the start screen's own login call, the one the login form's result makes. */
    private void login(String mail, String pwd) {
        // setup() takes the activity through create, start and resume; the start fragment is found
        // by its tag "startFragment" only after the looper has run, hence the wait.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("startFragment") != null);
        ((StartFragment) main.getSupportFragmentManager().findFragmentByTag("startFragment")).tryLogin(mail, pwd);
        // Callers open events only after this wait, when the login reply has marked the session as
        // logged in.
        idleUntil(() -> PineventApplication.getInstance().getSession().isLogged());
    }

    /** Opens an event with the intent a tap in the event list makes, and taps one of its tabs. */
    private static ActivityController<SchedaEventoActivity> event(int eid, int tab) {
        // The "eid" extra is the only input the activity gets, as with a tap in the event list.
        ActivityController<SchedaEventoActivity> c = Robolectric.buildActivity(SchedaEventoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SchedaEventoActivity.class).putExtra("eid", eid)).setup();
        TabLayout tabs = c.get().findViewById(R.id.tab_layout);
        // Tabs appear only once the event has loaded; tab 7 needs at least 8 tabs before the tap.
        idleUntil(() -> tabs.getTabCount() > tab);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(tab).performClick();
        // The click goes to the tab's view inside the tab strip (child 0 of the TabLayout), the
        // way a finger reaches it; the short idle lets the tab's fragment load.
        idleFor(200);
        return c;
    }

    private static SchedaEventoActivity openEvent(int eid, int tab) {
        return event(eid, tab).get();
    }

    /** The next activity the app started of the given class, now created. */
    private static <T extends Activity> T next(Class<T> cls) {
        // The search consumes the started-intent queue up to the match, so intents of other
        // classes started earlier are dropped.
        Intent i = started(of(cls));
        assertNotNull(cls.getSimpleName() + " started", i);
        // Built from the very intent the app sent, so the new activity sees the extras the app put
        // in.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The next intent the app started that matches, or null. */
    private static Intent started(Predicate<Intent> which) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedActivity removes each intent it returns, so a non-matching intent is gone
        // for later calls; the loop ends on null when the queue is empty.
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity())
            if (which.test(i)) return i;
        return null;
    }

    private static Predicate<Intent> of(Class<?> cls) {
        // Matches on the component's class name; implicit intents such as ACTION_VIEW have no
        // component and never match here.
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
    }

    private static View row(RecyclerView list, int i) {
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > i);
        // A RecyclerView creates rows only during layout, so it is measured 480 px wide and up to
        // 4000 px high and laid out; a row that falls beyond those 4000 px is still null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the item with this text in the BlockAlert on screen. */
    private static void choose(String item) {
        // The latest popup window shown is taken as the BlockAlert; its item list has the id
        // items.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = p.getContentView().findViewById(R.id.items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Each row is built anew with a null convertView and clicked on its block_item_title
            // view, where the alert's item handler is expected.
            TextView t = items.getAdapter().getView(i, null, items).findViewById(R.id.block_item_title);
            if (t.getText().toString().equals(item)) {
                t.performClick();
                return;
            }
        }
        // Fails the test when no item carries the text.
        throw new AssertionError("no item " + item);
    }

    private static void waitToast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text that is still
        // the latest satisfies the wait at once.
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void d9_organizerManagesSlidesPollAndGallery() {
        // The organizer tab and its buttons are shown to this account, the event's organizer.
        login("laura.bianchi@example.com", "laura123");
        SchedaEventoActivity ev = openEvent(101, ORGANIZER);
        StubData.Event e = server.data.event(101);

        ev.findViewById(R.id.slideButton).performClick();
        RecyclerView slides = next(SlideOrganization.class).findViewById(R.id.pdfview);
        // The wait is on the server's copy of the slide, so it passes only once the disable
        // request has been handled.
        row(slides, 0).findViewById(R.id.switch_enable).performClick();
        idleUntil(() -> !e.pdfs.get(0).pdf_enable);

        ev.findViewById(R.id.pollButton).performClick();
        PollOrganization po = next(PollOrganization.class);
        RecyclerView poll = po.findViewById(R.id.pdfview);
        // The third question starts unpublished; publishing must set its disabled flag to 0 on the
        // server.
        Switch publish = row(poll, 2).findViewById(R.id.switch_publish);
        assertFalse(publish.isChecked());
        publish.performClick();
        idleUntil(() -> e.questions.get(2).disabled == 0);
        assertTrue(publish.isChecked());
        po.findViewById(R.id.send_push).performClick();
        waitToast(s(R.string.toast_text_notification_ok));
        // Checked in the server's record of pushes: one addressed to uid 1 whose data has type
        // "11".
        assertTrue(server.pushes().stream().anyMatch(p -> p.uid == 1 && "11".equals(p.data.get("type"))));
        po.findViewById(R.id.show_results).performClick();
        // The results screen is started only after its data arrives, so the test idles before
        // reading the started intents.
        idleFor(500);
        InstantPoolingResponseContainer results = next(InstantPoolingResponseContainer.class);
        // The results screen opens on question 1 of 3, formatted with the app's own
        // question_number string.
        assertEquals(String.format(s(R.string.question_number), 1, 3), text(results.getWindow().getDecorView(), R.id.number_question));

        ev.findViewById(R.id.photoApprovazioneButton).performClick();
        GridView grid = next(ActivityApprovationGallery.class).findViewById(R.id.gridview_gallery);
        // The approval grid must hold exactly one photo before it is tapped.
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.getAdapter().getView(0, null, grid).performClick();
        ActivityGallery ag = next(ActivityGallery.class);
        ag.findViewById(R.id.accept_button).performClick();
        // Accepting closes the viewer; after that the server's photo "4" must be approved.
        idleUntil(ag::isFinishing);
        assertTrue(server.data.photo("4").approved);
    }

    /** A switch change the server refuses (the slide or question was deleted meanwhile) goes back, also after a redraw. */
    @Test
    public void d9_refusedSwitchesGoBack() {
        login("laura.bianchi@example.com", "laura123");
        SchedaEventoActivity ev = openEvent(101, ORGANIZER);
        StubData.Event e = server.data.event(101);

        ev.findViewById(R.id.slideButton).performClick();
        RecyclerView slides = next(SlideOrganization.class).findViewById(R.id.pdfview);
        Switch enable = row(slides, 0).findViewById(R.id.switch_enable);
        assertTrue(enable.isChecked());
        // The slide is deleted on the server before the tap, so the server refuses the change and
        // the switch must return to checked.
        e.pdfs.remove(0);
        enable.performClick();
        idleUntil(enable::isChecked);
        // notifyDataSetChanged rebinds the row from the adapter's data, showing the refused value
        // was not kept in the list's model either.
        slides.getAdapter().notifyDataSetChanged();
        assertTrue(((Switch) row(slides, 0).findViewById(R.id.switch_enable)).isChecked());

        ev.findViewById(R.id.pollButton).performClick();
        RecyclerView poll = next(PollOrganization.class).findViewById(R.id.pdfview);
        Switch publish = row(poll, 2).findViewById(R.id.switch_publish);
        // Same for the poll: the question is removed first, so publishing is refused and the
        // switch must return to off.
        e.questions.remove(2);
        publish.performClick();
        idleUntil(() -> !publish.isChecked());
        poll.getAdapter().notifyDataSetChanged();
        assertFalse(((Switch) row(poll, 2).findViewById(R.id.switch_publish)).isChecked());
    }

    @Test
    public void d10_slidesOpenDownloadAndPresale() throws Exception {
        login("luca.verdi@example.com", "luca123");
        SchedaEventoActivity ev = openEvent(101, SLIDES);
        RecyclerView list = ev.findViewById(R.id.pdfview);

        View keynote = row(list, 0);
        assertEquals("Keynote di apertura", text(keynote, R.id.row2));
        // A tap on the row's front opens PDFActivity; the wait reads the first child of
        // fragment_place until its text contains "page".
        keynote.findViewById(R.id.user_front).performClick();
        PDFActivity pdf = next(PDFActivity.class);
        View page = pdf.findViewById(R.id.fragment_place);
        idleUntil(() -> ((TextView) ((ViewGroup) page).getChildAt(0)).getText().toString().contains("page"));

        TextView download = keynote.findViewById(R.id.buyButton);
        assertEquals(s(R.string.scarica), download.getText().toString());
        download.performClick();
        // pdf_1.pdf follows the pdf_<pdfId>.pdf naming of PdfCommonFunctions, so this slide's id
        // is 1.
        File cached = new File(ev.getCacheDir(), "pdf_1.pdf");
        idleUntil(cached::exists);
        // The download ends with an ACTION_VIEW intent of type application/pdf, which has no
        // component and so is found by action.
        Intent view = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("application/pdf", view.getType());
        // ISO-8859-1 maps every byte to one char, so the prefix test compares the raw bytes
        // written to the cache with the %PDF header.
        assertTrue(new String(Files.readAllBytes(cached.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // The second slide is a presale one, so its button reads acquista.
        TextView buy = row(list, 1).findViewById(R.id.buyButton);
        assertEquals(s(R.string.acquista), buy.getText().toString());
        buy.performClick();
        FormAcquista form = next(FormAcquista.class);
        // The form's name field is prefilled from the logged-in user's profile.
        assertEquals("Luca", ((EditText) form.findViewById(R.id.editText_nome)).getText().toString());
        ((EditText) form.findViewById(R.id.editText_tel)).setText("3331234567");
        form.findViewById(R.id.invia).performClick();
        // The success toast has the organizer's name formatted into presale_invio_ok.
        waitToast(String.format(s(R.string.presale_invio_ok), "Elnemex Events"));
        // The server stores the request under the second slide, with the phone number typed in.
        Map<String, String> request = server.data.event(101).pdfs.get(1).presale_requests.get(0);
        assertEquals("3331234567", request.get("tel"));
        assertTrue(form.isFinishing());
    }

    /** Slide gate: a check-in, the time window, and the follow of the organizer or the newsletter. */
    @Test
    public void slideGate() {
        login("mario.rossi@example.com", "mario123");
        // running event, not checked in: the slide that needs a check-in is veiled and does not open
        RecyclerView list = openEvent(101, SLIDES).findViewById(R.id.pdfview);
        View gated = row(list, 1);
        // Row 0 needs no check-in and shows no notice; row 1 shows the check-in notice and its
        // blur overlay.
        assertEquals("", text(row(list, 0), R.id.row3));
        assertEquals(s(R.string.text_slide_card_have_to_checkin), text(gated, R.id.row3));
        assertEquals(View.VISIBLE, gated.findViewById(R.id.imageForBlur).getVisibility());
        gated.findViewById(R.id.user_front).performClick();
        // The tap on the veiled slide starts no PDFActivity.
        assertNull(started(of(PDFActivity.class)));

        // ended event: no slide, the presale button instead
        View past = slides(openEvent(103, 3));
        idleUntil(() -> s(R.string.text_slide_card_for_event_finished).equals(text(past, R.id.placeholder)));
        // For an ended event the slide frame is gone and the placeholder explains why, with the
        // buy button shown instead.
        assertEquals(View.GONE, past.findViewById(R.id.frame).getVisibility());
        assertEquals(s(R.string.acquista), text(past, R.id.buyButton));

        // slides behind the organizer's follow: the newsletter form unlocks them
        SchedaEventoActivity ev = openEvent(102, 3);
        // Opening event 102 raises the popup titled title_dialog_slide by itself, before any tap.
        idleUntil(() -> s(R.string.title_dialog_slide).equals(popupTitle()));
        View gate = slides(ev);
        assertEquals(View.VISIBLE, gate.findViewById(R.id.container_for_blur).getVisibility());
        // Declining the Twitter route and then accepting in the next alert leads to the newsletter
        // form.
        choose(s(R.string.button_dialog_no_twitter));
        choose(s(R.string.si));
        FormNewsletter form = next(FormNewsletter.class);
        form.findViewById(R.id.invia).performClick();
        // Robolectric does not hand the form's result back to the event activity by itself, so it
        // is delivered with receiveResult using the form's result code and intent.
        shadowOf(ev).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitToast(s(R.string.text_toast_newsletter_post_ok));
        // The server's newsletter list now holds the logged-in user's mail.
        assertTrue(server.data.event(102).newsletter.contains("mario.rossi@example.com"));
        // Unlocked: the slide frame shows and the blur container is gone.
        assertEquals(View.VISIBLE, gate.findViewById(R.id.frame).getVisibility());
        assertEquals(View.GONE, gate.findViewById(R.id.container_for_blur).getVisibility());

        // ... or the follow of the organizer, after the Twitter login
        server.data.event(102).newsletter.clear();
        server.data.event(102).newsletterUsers.clear();
        View followGate = slides(openEvent(102, 3));
        idleUntil(() -> s(R.string.title_dialog_slide).equals(popupTitle()));
        // Accepting in the first popup this time goes through the Twitter login, then a popup that
        // asks to follow the organizer.
        choose(s(R.string.si));
        idleUntil(() -> s(R.string.title_dialog_follow_organizer).equals(popupTitle()));
        choose(s(R.string.response_dialog_follow));
        waitToast("Ora segui elnemex_events");
        // The server's Twitter user 1001 now lists 1002 among those it follows.
        assertTrue(server.data.twUser(1001).following.contains(1002L));
        assertEquals(View.VISIBLE, followGate.findViewById(R.id.frame).getVisibility());
        assertEquals(View.GONE, followGate.findViewById(R.id.container_for_blur).getVisibility());
    }

    /** Slide gate: Twitter's API answers the login's user lookup with an error status: the slides stay veiled, the wait closes. */
    @Test
    public void slideGateTwitterLookupRefused() {
        // Set after the @Before value and before the login, so every Twitter call of this test
        // gets the /refused/ path.
        System.setProperty("twitter.api.url", server.baseUrl() + "/refused/");
        login("mario.rossi@example.com", "mario123");
        View gate = slides(openEvent(102, 3));
        idleUntil(() -> s(R.string.title_dialog_slide).equals(popupTitle()));
        choose(s(R.string.si));
        // Passes once the latest dialog is a ProgressDialog that is no longer showing, so the wait
        // was closed after the refused lookup.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, gate.findViewById(R.id.container_for_blur).getVisibility());
    }

    /** Scrolling a long slide list, a row that showed an open slide and now shows a veiled one does not open. */
    @Test
    public void slideGateOnReusedRows() {
        login("mario.rossi@example.com", "mario123");
        List<StubData.Pdf> pdfs = server.data.event(101).pdfs;
        // Four more slides, ids 11 to 14, enabled and with the link of the second slide; with the
        // two present that makes six rows.
        for (int id = 11; id < 15; id++) { // more slides that need a check-in
            StubData.Pdf p = new StubData.Pdf();
            p.pdf_id = id;
            p.link = pdfs.get(1).link;
            p.pdf_enable = true;
            pdfs.add(p);
        }
        RecyclerView list = openEvent(101, SLIDES).findViewById(R.id.pdfview);
        // h is the height of row 5, read while the list is still 4000 px high.
        int h = row(list, 5).getHeight();
        list.setItemViewCacheSize(0); // rows go straight back to the pool, as on a list longer than the screen
        // Measured to one row's height, the list shows one row at a time, so each scrollBy(0, h)
        // brings the next position onto a recycled row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, h);
        for (int i = 1; i < 6; i++) {
            list.scrollBy(0, h);
            // Positions 1 to 5 are all gated, so a row last bound to the open row 0 must not keep
            // its open click.
            list.getLayoutManager().findViewByPosition(i).findViewById(R.id.user_front).performClick();
        }
        // No tap on any of the five gated rows started a PDFActivity.
        assertNull(started(of(PDFActivity.class)));
    }

    /** Branch of D10: a pull to refresh on an event's one slide keeps one viewer of it. */
    @Test
    public void oneSlideRefreshed() {
        // Removing the second slide leaves event 101 with a single slide.
        server.data.event(101).pdfs.remove(1);
        login("luca.verdi@example.com", "luca123");
        SchedaEventoActivity ev = openEvent(101, SLIDES);
        ViewGroup frame = slides(ev).findViewById(R.id.frame);
        // With one slide the tab shows it in frame; the wait is for that one child.
        idleUntil(() -> frame.getChildCount() == 1);
        Object shown = EventDetailJobsTest.event(ev).getPdfList().get(0);
        EventDetailJobsTest.pull(slides(ev).findViewById(R.id.swipeRefreshLayout));
        // The refresh replaces the event's Pdf object, so the identity test waits for the reloaded
        // list.
        idleUntil(() -> EventDetailJobsTest.event(ev).getPdfList().get(0) != shown);
        idleFor(300);
        // Still one child: the refreshed slide did not add a second viewer beside the first.
        assertEquals(1, frame.getChildCount());
    }

    /** The presale form's checks, in their order, before anything is sent. */
    @Test
    public void presaleFormChecks() {
        login("mario.rossi@example.com", "mario123");
        // Event 103 has ended, so its slides tab shows the buy button, which opens the form
        // directly.
        SchedaEventoActivity past = openEvent(103, 3);
        idleUntil(() -> past.findViewById(R.id.buyButton).getVisibility() == View.VISIBLE);
        past.findViewById(R.id.buyButton).performClick();
        FormAcquista form = next(FormAcquista.class);
        EditText name = form.findViewById(R.id.editText_nome), mail = form.findViewById(R.id.editText_mail), tel = form.findViewById(R.id.editText_tel);
        // The mail field is prefilled with the logged-in user's mail.
        assertEquals("mario.rossi@example.com", mail.getText().toString());
        StubData.Pdf pdf = server.data.event(103).pdfs.get(0);

        // Each assertSnackbar taps send and waits for the message, in the form's order: a missing
        // field, then an invalid mail, then an invalid phone while the phone field is untouched.
        name.setText("");
        assertSnackbar(form, R.string.param_mancanti);
        name.setText("Mario");
        mail.setText("mario@example");
        assertSnackbar(form, R.string.mail_non_valida);
        mail.setText("mario.rossi@example.com");
        assertSnackbar(form, R.string.tel_non_valido);
        // None of the refused sends reached the server.
        assertTrue(pdf.presale_requests.isEmpty());

        // A phone with a space passes the check and the form closes after sending.
        tel.setText("02 1234567");
        form.findViewById(R.id.invia).performClick();
        idleUntil(form::isFinishing);
        assertEquals("mario.rossi@example.com", pdf.presale_requests.get(0).get("mail"));
    }

    private static void assertSnackbar(Activity form, int message) {
        form.findViewById(R.id.invia).performClick();
        // Searches the form's whole window for a TextView with the message; the short idle after
        // it lets the snackbar settle before the next tap.
        idleUntil(() -> shown(form.getWindow(), s(message)));
        idleFor(100);
    }

    /** The slides tab's own view. */
    private static View slides(Activity a) {
        // The slides tab's root is reached as the parent of its container_for_blur view.
        return (View) a.findViewById(R.id.container_for_blur).getParent();
    }

    private static String popupTitle() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null when no popup exists or the latest one is closed.
        return p == null || !p.isShowing() ? null : ((TextView) p.getContentView().findViewById(R.id.header_title)).getText().toString();
    }

    @Test
    public void d11_galleryBrowseSortLikeViewFavouriteSaveUpload() throws Exception {
        // Fixing the times of day sets the date order: the third photo is newest, so it comes
        // first.
        StubData.Event e = server.data.event(101);
        at(e.photos.get(0), 10, 0); // 3 likes
        at(e.photos.get(1), 11, 30); // 2 likes, one is Mario's
        at(e.photos.get(2), 12, 30); // the newest, no likes
        login("mario.rossi@example.com", "mario123");
        ActivityController<SchedaEventoActivity> controller = event(101, GALLERY);
        SchedaEventoActivity ev = controller.get();
        GridView grid = ev.findViewById(R.id.gridview);
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // The default order is by date, newest first, so photo "3" leads.
        assertEquals("3", photo(grid, 0));

        TextView sort = ev.findViewById(R.id.buttonOrdina);
        // The first tap sorts by likes, with photo "1" and its 3 likes first, and relabels the
        // button to offer the date order; the second tap goes back to dates.
        sort.performClick();
        assertEquals("1", photo(grid, 0));
        assertEquals(s(R.string.ordina_per_data), sort.getText().toString());
        sort.performClick();
        assertEquals("3", photo(grid, 0));

        View newest = grid.getAdapter().getView(0, null, grid);
        // The like count on the row changes from 0 to 1 at once, before the server records the
        // like.
        newest.findViewById(R.id.buttLike).performClick();
        assertEquals("1", text(newest, R.id.numLike));
        idleUntil(() -> e.photos.get(2).liked_by.contains(1));

        // by likes: 1 (3), 2 (2), 3 (1); the full-screen viewer from the first
        sort.performClick();
        // Pausing the event activity before the viewer opens makes the later resume act as a
        // return from it.
        controller.pause();
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageViewGallery).performClick();
        ActivityGallery viewer = next(ActivityGallery.class);
        // The favourite is stored for user 1 on photo 1.
        viewer.findViewById(R.id.favourite_button).performClick();
        idleUntil(() -> server.data.user(1).favourite_photos.contains(1));
        ((ViewPager) viewer.findViewById(R.id.image)).setCurrentItem(1);
        // On the second photo the like button shows ic_like, since that photo already has a like
        // from the logged-in user.
        assertEquals(R.drawable.ic_like, shadowOf(((ImageView) viewer.findViewById(R.id.like_button)).getDrawable()).getCreatedFromResId());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.findViewById(R.id.save).performClick();
        idleUntil(() -> !shadowOf(viewer.getContentResolver()).getInsertStatements().isEmpty()); // its message may wait behind an earlier Snackbar
        // The saved image is named after the photo id with .png.
        assertEquals("2.png", shadowOf(viewer.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        controller.resume(); // back: the gallery reloads and keeps the order chosen
        idleFor(500);
        // Photo "1" still leads, so the likes order survived the reload.
        assertEquals("1", photo(grid, 0));

        ev.findViewById(R.id.buttonAddPhoto).performClick();
        choose(s(R.string.seleziona_galleria));
        // Choosing the device gallery first asks for READ_EXTERNAL_STORAGE; the test grants it and
        // calls the result callback itself with request code 1.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(ev).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ev.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = started(i -> Intent.ACTION_PICK.equals(i.getAction()));
        File picked = new File(ev.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 1600 x 1200 JPEG written to the cache serves as the picked image.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker result carries the file URI as data, as a picker would return it.
        shadowOf(ev).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitToast(s(R.string.photo_gallery_success));
        // The upload adds a fifth photo on the server, not approved yet.
        assertEquals(5, e.photos.size());
        assertFalse(e.photos.get(4).approved);
    }

    private static String photo(GridView grid, int i) {
        return ((Photo) grid.getAdapter().getItem(i)).getPhoto_id();
    }

    private static void at(StubData.Photo p, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Only hour and minute change; the date stays today's, so the photos order by time of day.
        p.time = c.getTimeInMillis();
    }

    private static boolean shown(Window w, String text) {
        return find(w.getDecorView(), text);
    }

    private static boolean find(View v, String text) {
        // Depth-first search of the view tree for a TextView whose whole text equals text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (find(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void d12_pushesUpdateTheOpenEventSlidesAndPoll() {
        login("luca.verdi@example.com", "luca123");
        SchedaEventoActivity ev = openEvent(101, SLIDES);
        RecyclerView list = ev.findViewById(R.id.pdfview);
        // While enabled, slide 1 shows no notice in row3.
        assertEquals("", text(row(list, 1), R.id.row3));

        StubData.Event e = server.data.event(101);
        // The slide is disabled on the server first, then a push of type 10 is recorded and
        // delivered; the open tab must reload and show the disabled notice.
        e.pdfs.get(1).pdf_enable = false;
        server.data.push(server.data.user(3), 10, 101, "Slide aggiornate", null);
        push(ev, 10);
        idleUntil(() -> s(R.string.text_slide_card_for_event_disabled).equals(text(row(list, 1), R.id.row3)));

        Dialog before = ShadowDialog.getLatestDialog();
        // No poll dialog is on screen before the poll push.
        assertFalse(before != null && before.isShowing() && shown(before.getWindow(), s(R.string.poll_available)));
        e.questions.get(2).disabled = 0; // a new question: Luca has not answered it yet
        server.data.push(server.data.user(3), 11, 101, "Sondaggio disponibile", null);
        push(ev, 11);
        // The push of type 11 opens a dialog that contains the poll_available text.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(ShadowDialog.getLatestDialog().getWindow(), s(R.string.poll_available)));
    }

    /** Branch of D12: slides pushed to an event that had none get their tab after the speakers, before the gallery's. */
    @Test
    public void slidesPushedToAnEventWithNone() {
        StubData.Event e = server.data.event(101);
        // The slides are set aside and removed so the event opens with six tabs, none for slides.
        List<StubData.Pdf> pdfs = new ArrayList<>(e.pdfs);
        e.pdfs.clear();
        login("luca.verdi@example.com", "luca123");
        SchedaEventoActivity ev = openEvent(101, 3);
        TabLayout tabs = ev.findViewById(R.id.tab_layout);
        assertEquals(6, tabs.getTabCount());
        // Restored on the server, then announced with a push of type 10.
        e.pdfs.addAll(pdfs);
        server.data.push(server.data.user(3), 10, 101, "Slide aggiornate", null);
        push(ev, 10);
        // The push alone inserts the seventh tab at position 4, between the speakers and the
        // gallery.
        assertEquals(7, tabs.getTabCount());
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(SLIDES).performClick();
        idleFor(300);
        assertEquals(s(R.string.slide), text(ev.getWindow().getDecorView(), R.id.title));
        // Among the event fragment's children only the MultiPDFFragment reports itself visible to
        // the user.
        for (Fragment f : ev.getSupportFragmentManager().findFragmentByTag("evento").getChildFragmentManager().getFragments())
            assertEquals(f.getClass().getSimpleName(), f instanceof MultiPDFFragment, f.getUserVisibleHint());
    }

    /** Delivers the server's latest push of this type as the c2dm broadcast the open activity listens to. */
    private void push(Activity a, int type) {
        // reduce keeps the last matching push; get() throws when the server recorded none of this
        // type.
        StubData.Push p = server.pushes().stream().filter(x -> String.valueOf(type).equals(x.data.get("type"))).reduce((x, y) -> y).get();
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Every data entry of the push becomes a string extra, as a c2dm delivery carries it.
        for (Map.Entry<String, String> d : p.data.entrySet()) i.putExtra(d.getKey(), d.getValue());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND"); // the sender's
        // Sent from the open activity; the idle lets its receiver run.
        a.sendBroadcast(i);
        idleFor(200);
    }

    @Test
    public void d13_liveTweetsSingleTweetAndCompose() {
        login("luca.verdi@example.com", "luca123");
        SchedaEventoActivity ev = openEvent(101, LIVE);
        ListView tweets = ev.findViewById(R.id.lista_tweet);
        View live = (View) tweets.getParent();
        // Without a Twitter session the tab shows only the no_twitter_session placeholder.
        assertEquals(s(R.string.no_twitter_session), text(live, R.id.placeholder));
        live.findViewById(R.id.twitter_login_button).performClick();
        // After the login button the list fills with three tweets from the server.
        idleUntil(() -> tweets.getAdapter().getCount() == 3);

        tweets.getAdapter().getView(2, null, tweets).performClick(); // the organizer's tweet, the oldest
        SingleTweet st = next(SingleTweet.class);
        View follow = st.findViewById(R.id.follow_button);
        // The follow button appears only after the author lookup answers.
        idleUntil(() -> follow.getVisibility() == View.VISIBLE);
        StubData.Tweet t = server.data.tweet(900000000000000101L);

        st.findViewById(R.id.favourite_button).performClick();
        // The server's copy of the tweet records the like by Twitter user 1001.
        idleUntil(() -> t.liked_by.contains(1001L));
        st.findViewById(R.id.retweet_button).performClick();
        // Retweeting asks for confirmation through a BlockAlert; choosing ritwitta sends it.
        choose(s(R.string.ritwitta));
        idleUntil(() -> t.retweeted_by.contains(1001L));
        st.findViewById(R.id.reply_button).performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        EditText et = reply.findViewById(R.id.editText);
        // The reply box is prefilled with the author's handle.
        assertEquals("@elnemex_events", et.getText().toString());
        et.append(" ci sono anche io");
        reply.findViewById(R.id.ok).performClick();
        // The server must hold a reply whose reply_to is this tweet's id and whose text ends with
        // the words appended.
        idleUntil(() -> server.data.tweets.stream().anyMatch(x -> x.reply_to == t.id && x.text.endsWith("ci sono anche io")));
        follow.performClick();
        waitToast("Ora segui elnemex_events");
        // Once followed, the follow button is hidden.
        assertEquals(View.GONE, follow.getVisibility());
        assertTrue(server.data.twUser(1001).following.contains(1002L));

        ev.findViewById(R.id.scrivi_tweet).performClick();
        Intent compose = started(i -> Intent.ACTION_SEND.equals(i.getAction()));
        // Composing goes out as an ACTION_SEND intent prefilled with the event's hashtag and a
        // trailing space.
        assertEquals("#TechMilano ", compose.getStringExtra(Intent.EXTRA_TEXT));
    }
}
