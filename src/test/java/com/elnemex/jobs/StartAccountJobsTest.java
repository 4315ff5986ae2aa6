/*
 * Runs the app's start, login, registration, drawer and logout flows end to end under Robolectric,
 * with MainActivity and the screens it launches talking to the test server inherited from
 * ServerTest. The helpers build activities, click through the start screen and its dialog, type
 * into form fields, and hand each finished screen's result back to MainActivity by hand, so the
 * fragment that asked gets it. The list of started controllers is shared state: restartApp tears
 * down only the last one, and cutWaits uses the whole list to pick out threads owned by this
 * test's activities. Server replies arrive asynchronously, so tests wait with idleUntil or idleFor
 * before asserting, and endWaits runs after each test.
 */
package com.elnemex.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnemex.ServerTest;
import com.elnemex.pinevent.About;
import com.elnemex.pinevent.BigliettiDaVisitaFragment;
import com.elnemex.pinevent.ConversationsFragment;
import com.elnemex.pinevent.GalleryFavouriteFragment;
import com.elnemex.pinevent.IlTuoProfilo;
import com.elnemex.pinevent.ListEventsFragment;
import com.elnemex.pinevent.LoginActivity;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.NotificationCenterFragment;
import com.elnemex.pinevent.PoweredBy;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.RegisterActivity;
import com.elnemex.pinevent.RegisterSimplifiedActivity;
import com.elnemex.pinevent.SettingsFragment;
import com.elnemex.pinevent.StartFragment;
import com.elnemex.pinevent.TutorialFragment;
import com.elnemex.pinevent.gcm.RegistrationTokenServices;
import com.elnemex.stubserver.StubData;

import org.junit.After;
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

/**
 * Issue #9, jobs S1-S13 (start, login, registration, drawer), each run from where its user starts it against the
 * app server stand-in. The app config (CommonFunctions.setSingleMultiple) comes with the server's login/check
 * replies, so the jobs it switches on (tutorial, skip, credits, simplified registration) show on a screen built
 * after such a reply in the same process, as on a device.
 */
public class StartAccountJobsTest extends ServerTest {

    /**
     * Mail of an account the server data knows; the tests log in with it and the password
     * mario123, while any other password gets the not-existing-user message.
     */
    static final String MARIO = "mario.rossi@example.com";
    /**
     * Every controller startApp built, in order; entries are never removed, so cutWaits also
     * checks threads of activities already destroyed.
     */
    final List<ActivityController<MainActivity>> started = new ArrayList<>();

    // ---------------------------------------------------------------- helpers

    /** Starts the launcher activity; the push-token service it asks for runs as Android would run it. */
    MainActivity startApp() {
        // setup() takes the activity through create, start and resume, so its fragments and views
        // exist before anything is inspected.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        MainActivity main = c.get();
        // getNextStartedService removes the intent from the shadow's queue; only the push-token
        // service is run, on the test thread through handleIntent, and any other service intent is
        // dropped.
        Intent service = shadowOf(main).getNextStartedService();
        if (service != null && RegistrationTokenServices.class.getName().equals(service.getComponent().getClassName()))
            Robolectric.buildIntentService(RegistrationTokenServices.class, service).create().handleIntent();
        // Gives the work queued at launch time to run before callers look at the screen.
        idleFor(300);
        return main;
    }

    /** The user leaves the app (back) and opens it again: a new launcher activity in the same process. */
    MainActivity restartApp() {
        // Needs an earlier startApp, since with an empty list the index is -1 and get throws; the
        // old activity is stopped and destroyed before the new one starts, as when the user backs
        // out.
        started.get(started.size() - 1).pause().stop().destroy();
        return startApp();
    }

    /**
     * The fragment shown in the main content frame, or null before one has been committed.
     */
    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Depth-first search for the first TextView whose text has the same characters as the given
     * text; contentEquals compares characters only, so styled text still matches.
     */
    static View find(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        // Null when nothing matches; callers click the result at once, so a missing label fails
        // the test with a NullPointerException.
        return null;
    }

    static void clickInDialog(int text) {
        // Works on the most recent dialog opened anywhere in the app, so it must be called right
        // after the click that opens the wanted dialog.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, RuntimeEnvironment.getApplication().getString(text)).performClick();
    }

    /** The BlockAlert popup on screen, laid out, or null. */
    static View popup() {
        // Null both when no popup was ever shown and when the latest one has been dismissed.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (w == null || !w.isShowing()) return null;
        View v = w.getContentView();
        // Gives the content a size, exactly 480 wide and at most 800 tall, as it would get on
        // screen; if it measures 300 tall it is laid out at 0,0 to 480,300.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 480, v.getMeasuredHeight());
        return v;
    }

    static String text(View root, int id) {
        // Throws if the id is absent from the tree or is not a TextView, which fails the test at
        // that point.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly instead of sending key events; EditText fields are TextViews, so form
     * inputs take this too.
     */
    static void type(View root, int id, String s) {
        ((TextView) root.findViewById(id)).setText(s);
    }

    /** Start screen: "other methods", "login with mail", then the dialog's button; returns the screen it starts. */
    static Intent chooseMail(MainActivity main, int button) {
        // Found by the "startFragment" tag, so this only works while the start screen is in the
        // fragment manager.
        View start = main.getSupportFragmentManager().findFragmentByTag("startFragment").getView();
        // Clicked before loginPE, in the order a user taps them on the start screen.
        start.findViewById(R.id.loginOther).performClick();
        start.findViewById(R.id.loginPE).performClick();
        // The button is picked by its label resource: fai_login leads to the login form,
        // crea_acoount to a registration form.
        clickInDialog(button);
        // getNextStartedActivity removes the intent from the queue, so a second call would return
        // the next screen or null.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Hands a finished screen's result back to MainActivity (and so to the fragment that asked), as Android does. */
    static void returnResult(MainActivity main, Intent startedIntent, Activity screen) {
        // A result is only final once the screen has finished, so an unfinished screen fails here
        // instead of passing an empty result.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(startedIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static LoginActivity loginForm(Intent startedIntent, String mail, String pwd) {
        // Built from the intent MainActivity sent, so the form gets the same extras as on a
        // device.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, startedIntent).setup().get();
        type(login.getWindow().getDecorView(), R.id.editLoginMail, mail);
        type(login.getWindow().getDecorView(), R.id.editLoginPwd, pwd);
        return login;
    }

    /** S4's path: mail login from the start screen; the login reply itself is left to the caller to wait for. */
    static void sendMailLogin(MainActivity main, String mail, String pwd) {
        Intent startedIntent = chooseMail(main, R.string.fai_login);
        LoginActivity login = loginForm(startedIntent, mail, pwd);
        // The click only fills the form's result; nothing reaches the server until the result is
        // handed to MainActivity below.
        login.findViewById(R.id.loginButton).performClick();
        returnResult(main, startedIntent, login);
    }

    static void loginByMail(MainActivity main, String mail, String pwd) {
        sendMailLogin(main, mail, pwd);
        // Completes only when the login succeeds and MainActivity swaps in the event list.
        idleUntil(() -> content(main) instanceof ListEventsFragment);
    }

    static int eventRows(MainActivity main) {
        RecyclerView list = (RecyclerView) content(main).getView().findViewById(R.id.lista_eventi);
        // -1 while no adapter is set, so a wait for 3 rows keeps waiting instead of matching an
        // empty list.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    static String headerName(MainActivity main) {
        // Name line of the drawer header; it shows a connect-account prompt when nobody is logged
        // in.
        return text(main.findViewById(R.id.navigation_view), R.id.name);
    }

    /** S13's path: drawer header, then "disconnect" on the profile. */
    static void logoutFromProfile(MainActivity main) {
        main.findViewById(R.id.header_layout).performClick();
        // Clicking the header opens the profile, and its logout button only exists once that
        // fragment is shown.
        idleUntil(() -> content(main) instanceof IlTuoProfilo);
        content(main).getView().findViewById(R.id.logoutAccount).performClick();
        // Logout ends on the start screen, where the helpers that start from it can be used again.
        idleUntil(() -> content(main) instanceof StartFragment);
    }

    /**
     * Cuts short the waits of the threads this test's MainActivities started (review prompt 20 s, location check
     * 10 s; method = the one that starts them, null = all): they go on at once, as after their sleep.
     */
    void cutWaits(String method) {
        // Scans every live thread in the JVM, including those started by earlier activities of the
        // same test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            Class<?> c = t.getClass();
            // Keeps only threads whose class is declared inside MainActivity, and, when a method
            // is named, only those declared in that method.
            if (c.getEnclosingClass() != MainActivity.class || (method != null && !method.equals(c.getEnclosingMethod().getName())))
                continue;
            try {
                // The inner class's reference to its MainActivity instance, used to tell whether
                // the thread belongs to an activity this test started.
                java.lang.reflect.Field owner = c.getDeclaredField("this$0");
                owner.setAccessible(true);
                for (ActivityController<MainActivity> a : started)
                    if (a.get() == owner.get(t)) {
                        // Interrupting ends the thread's sleep early, so it goes on at once
                        // instead of after 10 or 20 seconds.
                        t.interrupt();
                        t.join(5000); // it has handed its work to the main thread
                    }
            } catch (ReflectiveOperationException | InterruptedException e) {
                // A reflection failure or an interrupted join fails the test rather than leaving
                // the wait in place.
                throw new AssertionError(e);
            }
        }
        // Lets the work the threads posted to the main thread run before callers look for its
        // effects.
        idleFor(200);
    }

    /**
     * Runs after every test and cuts the waits of all such threads, so none of them fires during a
     * later test.
     */
    @After
    public void endWaits() {
        cutWaits(null);
    }

    static RegisterActivity registerForm(Intent startedIntent) {
        // Built from the intent MainActivity sent, as with the login form.
        return Robolectric.buildActivity(RegisterActivity.class, startedIntent).setup().get();
    }

    /**
     * Confirmation is a separate argument so a mismatch can be typed; the company field always
     * gets the same value.
     */
    static void fillRegistration(Activity form, String name, String surname, String mail, String pwd, String confirm) {
        View f = form.getWindow().getDecorView();
        type(f, R.id.editCreateProfileName, name);
        type(f, R.id.editCreateProfileSurname, surname);
        // Company is filled here for both registration forms and is not checked by the tests.
        type(f, R.id.editCreateProfileCompany, "Bruni Design");
        type(f, R.id.editCreateProfileMail, mail);
        type(f, R.id.editCreateProfilePwd, pwd);
        type(f, R.id.editCreateProfileConfirmPwd, confirm);
    }

    static String toast() {
        // Text of the latest toast; it stays the latest until ShadowToast.reset, so a wait can
        // also match a toast from an earlier step.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for an access code prompt other than the one given, types the code and confirms it. */
    static android.app.Dialog answerCodePrompt(android.app.Dialog previous, String code) {
        // A dialog counts as the code prompt only when it is new, showing and has the editText
        // field; the login choice dialog and the previous prompt never pass.
        idleUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.editText) != null);
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        // Checks the prompt's title is the access-code hint, so another dialog with a text field
        // is not answered by mistake.
        assertEquals(prompt.getContext().getString(R.string.access_code_hint), text(prompt.getWindow().getDecorView(), R.id.title));
        type(prompt.getWindow().getDecorView(), R.id.editText, code);
        prompt.findViewById(R.id.ok).performClick();
        // Returned so the next call can wait for a prompt other than this one.
        return prompt;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void s1_startShowsTheLoginChoices() {
        // A fresh process has no config from the server yet, so only the base start screen shows.
        MainActivity main = startApp();
        Fragment start = main.getSupportFragmentManager().findFragmentByTag("startFragment");
        assertTrue(start instanceof StartFragment);
        // The toolbar stays hidden while the start screen is up.
        assertEquals(View.GONE, main.toolbar.getVisibility());
        View v = start.getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.layout_buttons).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.loginLinkedIn).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.loginOther).getVisibility());
        // Skipping is hidden until a server reply brings a config that allows it.
        assertEquals(View.GONE, v.findViewById(R.id.skipButton).getVisibility());
    }

    @Test
    public void s2_tutorialThenLogin() {
        // Needs a login in this process first, since only the server's reply brings the tutorial
        // config.
        loginByMail(startApp(), MARIO, "mario123"); // the config of this reply turns the tutorial on
        MainActivity main = restartApp();
        assertTrue(content(main) instanceof TutorialFragment);
        View t = content(main).getView();
        ViewPager pager = (ViewPager) t.findViewById(R.id.view_pager);
        // Four pages, and the login button appears only on the last one.
        assertEquals(4, pager.getAdapter().getCount());
        View button = t.findViewById(R.id.gotoLoginButton);
        // At page=1 the pager is still on page 0; the loop checks the button is hidden on pages 0,
        // 1 and 2 and ends after moving to page 3.
        for (int page = 1; page < 4; page++) {
            assertEquals(View.GONE, button.getVisibility());
            pager.setCurrentItem(page);
            idleFor(100);
        }
        // After moving to page 3, the last page, the button shows.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idleUntil(() -> content(main) instanceof ListEventsFragment); // start screen, then the saved login
        assertEquals("Mario Rossi", headerName(main));
        assertFalse(content(restartApp()) instanceof TutorialFragment); // shown once
    }

    @Test
    public void s4_mailLogin() {
        MainActivity main = startApp();
        loginByMail(main, MARIO, "mario123");
        // The success toast is the accesso_effettuato text, one space, then the full name.
        assertEquals(main.getString(R.string.accesso_effettuato) + " Mario Rossi", ShadowToast.getTextOfLatestToast());
        assertEquals("Mario Rossi", headerName(main));
        // The drawer header shows the mail of the account that logged in.
        assertEquals(MARIO, text(main.findViewById(R.id.navigation_view), R.id.email));
        idleUntil(() -> eventRows(main) == 3); // 101, 102, 104; 103 is over
        // Once logged in the toolbar is visible, unlike on the start screen.
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());
    }

    @Test
    public void s4_wrongPasswordGetsTheCodesMessage() {
        MainActivity main = startApp();
        // Sends the login but does not wait for the event list, since a wrong password never
        // reaches it.
        sendMailLogin(main, MARIO, "sbagliata");
        idleUntil(() -> main.getString(R.string.utente_inesistente).equals(ShadowToast.getTextOfLatestToast()));
        // A rejected login leaves the start screen in place.
        assertTrue(content(main) instanceof StartFragment);
    }

    @Test
    public void s5_passwordRecovery() {
        MainActivity main = startApp();
        // Recovery needs only the mail, so the password is left empty.
        LoginActivity login = loginForm(chooseMail(main, R.string.fai_login), MARIO, "");
        login.findViewById(R.id.recuper_psw).performClick();
        idleUntil(() -> main.getString(R.string.recuper_psw_mail).equals(ShadowToast.getTextOfLatestToast()));
        // The server data records each mail a recovery was sent to.
        assertTrue(server.data.recoveryMails.contains(MARIO));
        // The progress bar is hidden again once the reply has been handled.
        assertEquals(View.GONE, login.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void s6_fullRegistrationWithConsents() {
        MainActivity main = startApp();
        Intent startedIntent = chooseMail(main, R.string.crea_acoount);
        // With no registration_simplified flag in the config, creating an account opens the full
        // form.
        assertEquals(RegisterActivity.class.getName(), startedIntent.getComponent().getClassName());
        RegisterActivity form = registerForm(startedIntent);
        assertEquals(View.GONE, form.findViewById(R.id.layout_codice_obbligatorio).getVisibility()); // get_pin: no code
        fillRegistration(form, "Anna", "Bruni", "anna.bruni@example.com", "anna1234", "anna1234");
        // Job title is only on the full form and is checked on the stored user below.
        type(form.getWindow().getDecorView(), R.id.editCreateProfilePosition, "Designer");
        android.widget.CheckBox privacy = (android.widget.CheckBox) form.findViewById(R.id.privacy_checkbox);
        privacy.performClick(); // a mandatory consent cannot be taken back
        assertTrue(privacy.isChecked());
        // The popup explains why the mandatory consent stays ticked.
        assertEquals(form.getString(R.string.privacy_mandatory), text(popup(), R.id.header_message));
        // Only the first marketing consent is ticked; the third-party one is left off and is
        // checked as false below.
        form.findViewById(R.id.checkbox_marketing_consent).performClick();
        form.findViewById(R.id.createProfile).performClick();
        // The form finishes on its own only after the server has accepted the registration.
        idleUntil(form::isFinishing);
        returnResult(main, startedIntent, form);
        idleUntil(() -> content(main) instanceof ListEventsFragment);
        assertEquals("Anna Bruni", headerName(main));
        StubData.User anna = server.data.userBy("mail", "anna.bruni@example.com");
        assertEquals("Designer", anna.role);
        assertTrue(anna.marketing);
        assertFalse(anna.third_marketing);
    }

    @Test
    public void s7_simplifiedRegistration() {
        // The flag goes into the config before the login that carries it to the app.
        server.data.config.addProperty("registration_simplified", true);
        MainActivity main = startApp();
        loginByMail(main, MARIO, "mario123"); // brings the config
        // Logging out returns to the start screen, now built with the simplified-registration
        // config.
        logoutFromProfile(main);
        Intent startedIntent = chooseMail(main, R.string.crea_acoount);
        assertEquals(RegisterSimplifiedActivity.class.getName(), startedIntent.getComponent().getClassName());
        RegisterSimplifiedActivity form = Robolectric.buildActivity(RegisterSimplifiedActivity.class, startedIntent).setup().get();
        fillRegistration(form, "Anna", "Bruni", "anna.bruni@example.com", "anna1234", "anna1234");
        form.findViewById(R.id.createProfile).performClick();
        idleUntil(form::isFinishing);
        returnResult(main, startedIntent, form);
        idleUntil(() -> "Anna Bruni".equals(headerName(main)) && content(main) instanceof ListEventsFragment);
        StubData.User anna = server.data.userBy("mail", "anna.bruni@example.com");
        // The simplified form has no consent boxes touched here, yet the server stores both
        // marketing consents as true.
        assertTrue(anna.marketing && anna.third_marketing);
    }

    @Test
    public void s8_savedLoginAtTheNextStart() {
        // Tutorial off, so the next start goes straight to the saved login instead of the
        // tutorial.
        server.data.config.addProperty("tutorial", false);
        loginByMail(startApp(), MARIO, "mario123");
        MainActivity main = restartApp();
        idleUntil(() -> content(main) instanceof ListEventsFragment);
        // The saved login gives the same toast as a login from the mail form.
        assertEquals(main.getString(R.string.accesso_effettuato) + " Mario Rossi", ShadowToast.getTextOfLatestToast());
        assertEquals("Mario Rossi", headerName(main));
        idleUntil(() -> eventRows(main) == 3);
    }

    @Test
    public void s9_skipLogin() {
        MainActivity main = startApp();
        loginByMail(main, MARIO, "mario123"); // the config allows skipping
        logoutFromProfile(main);
        // The start screen rebuilt after the config now shows the skip button, unlike in s1.
        View skip = content(main).getView().findViewById(R.id.skipButton);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        idleUntil(() -> content(main) instanceof ListEventsFragment);
        idleUntil(() -> eventRows(main) == 3);
        // Skipping opens an anonymous session whose id is "0".
        assertEquals("0", com.elnemex.pinevent.PineventApplication.getInstance().getSession().getId());
        assertEquals(main.getString(R.string.connetti_account), headerName(main));
    }

    @Test
    public void s10_everyDrawerItemOpensItsSection() {
        // Tutorial off so the restart below lands on the event list.
        server.data.config.addProperty("tutorial", false);
        loginByMail(startApp(), MARIO, "mario123");
        MainActivity main = restartApp(); // the start after the config: credits on, logged in through check.php
        idleUntil(() -> content(main) instanceof ListEventsFragment);
        android.view.Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        // The credits item is shown because the config received earlier turns it on.
        assertTrue(menu.findItem(R.id.about).isVisible());
        // Each row pairs a drawer item with the fragment class it must show; event search reuses
        // the event list fragment.
        Object[][] sections = {{R.id.in_agenda, ListEventsFragment.class}, {R.id.contatti, BigliettiDaVisitaFragment.class},
                {R.id.gallery, GalleryFavouriteFragment.class}, {R.id.chat, ConversationsFragment.class},
                {R.id.notifiche, NotificationCenterFragment.class}, {R.id.impostazioni, SettingsFragment.class},
                {R.id.powered_by, PoweredBy.class}, {R.id.about, About.class}, {R.id.ricerca_eventi, ListEventsFragment.class}};
        TextView title = (TextView) main.findViewById(R.id.title);
        for (Object[] s : sections) {
            android.view.MenuItem item = menu.findItem((Integer) s[0]);
            // performIdentifierAction returns true only when some listener handled the item.
            assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
            idleFor(200);
            assertEquals(s[1], content(main).getClass());
            // The toolbar title must match the chosen item's title.
            assertEquals(item.getTitle().toString(), title.getText().toString());
            assertEquals(View.VISIBLE, main.toolbar.getVisibility());
        }
    }

    @Test
    public void s11_unreadCountsOnTheActionBar() {
        MainActivity main = startApp();
        loginByMail(main, MARIO, "mario123");
        // Counts come from the server data for user 1; they must be positive so a badge that never
        // fills cannot pass.
        int messages = server.data.unreadMessages(1), notices = server.data.unreadNotices(1);
        assertTrue(messages > 0 && notices > 0);
        idleUntil(() -> String.valueOf(messages).equals(main.chatBadgeTextview.getText().toString())
                && String.valueOf(notices).equals(main.notificheBadgeTextview.getText().toString()));
        // isShown also needs every parent visible, so a badge inside a hidden bar fails.
        assertTrue(main.chatBadgeTextview.isShown());
        assertTrue(main.notificheBadgeTextview.isShown());
    }

    @Test
    public void s12_reviewPromptAfterFiveStarts() {
        // Start 0 is a fresh launch and starts 1 to 4 are restarts; none of these five shows the
        // prompt.
        for (int start = 0; start < 5; start++) {
            if (start == 0) startApp(); else restartApp();
            // Cuts the 20 second wait before the prompt would appear, so its absence is real and
            // not just early.
            cutWaits("waitForShowPopup");
            assertNull(popup());
        }
        // The sixth start is the first one that shows the review prompt.
        MainActivity main = restartApp();
        cutWaits("waitForShowPopup");
        View prompt = popup();
        assertEquals(main.getString(R.string.vota), text(prompt, R.id.header_title));
        find(prompt, main.getString(R.string.vota_ora)).performClick();
        Intent market = shadowOf(main).getNextStartedActivity();
        // Rating now opens the store's app page for the app's own id.
        assertEquals("market://details?id=" + com.elnemex.utility.Constants.idApp, market.getDataString());
        restartApp();
        cutWaits("waitForShowPopup"); // no longer asked
        // After rating, later starts no longer ask.
        assertNull(popup());
    }

    @Test
    public void s13_logoutFromTheProfile() {
        MainActivity main = startApp();
        loginByMail(main, MARIO, "mario123");
        // Login registers at least one push token for user 1 on the server.
        assertFalse(server.data.user(1).tokens.isEmpty());
        logoutFromProfile(main);
        View start = content(main).getView();
        assertEquals(View.VISIBLE, start.findViewById(R.id.layout_buttons).getVisibility());
        assertEquals(main.getString(R.string.connetti_account), headerName(main));
        // The token is removed on the server asynchronously, so it is waited for after the screen
        // has already changed.
        idleUntil(() -> server.data.user(1).tokens.isEmpty());
        // The saved user id is reset to "0", the same id an anonymous session has.
        assertEquals("0", com.elnemex.utility.PreferencesManager.getSharePreferenceUid(main));
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    public void loginFormChecks() {
        MainActivity main = startApp();
        Intent startedIntent = chooseMail(main, R.string.fai_login);
        LoginActivity login = loginForm(startedIntent, "", "");
        View f = login.getWindow().getDecorView();
        // Each row is mail, password and the expected toast; a five-character password is reported
        // as missing.
        String[][] cases = {{"", "mario123", main.getString(R.string.mail_mancante)},
                {"mario.rossi(at)example.com", "mario123", main.getString(R.string.mail_non_valida)},
                {"mario@example", "mario123", main.getString(R.string.mail_non_valida)},
                {MARIO, "12345", main.getString(R.string.password_mancante)}};
        for (String[] c : cases) {
            type(f, R.id.editLoginMail, c[0]);
            type(f, R.id.editLoginPwd, c[1]);
            login.findViewById(R.id.loginButton).performClick();
            // The message names the inputs, so a failing row shows which case broke.
            assertEquals(c[0] + "/" + c[1], c[2], toast());
            // A rejected input keeps the form open.
            assertFalse(login.isFinishing());
        }
        // Six characters are accepted, and the form finishes with the mail and password in its
        // result without any server call.
        type(f, R.id.editLoginPwd, "123456");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(MARIO, shadowOf(login).getResultIntent().getStringExtra("mail"));
        assertEquals("123456", shadowOf(login).getResultIntent().getStringExtra("pwd"));
    }

    @Test
    public void registrationChecksInTheCodesOrderThenTheServersAnswers() {
        // Set before the start so the form shows the mandatory access-code field.
        server.data.ask_pin = 1;
        MainActivity main = startApp();
        RegisterActivity form = registerForm(chooseMail(main, R.string.crea_acoount));
        View f = form.getWindow().getDecorView();
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_codice_obbligatorio).getVisibility());
        // each row: field to set, value, message of the click that follows
        Object[][] steps = {{0, "", R.string.nome_mancante}, {R.id.editCreateProfileName, " Anna ", R.string.cognome_mancante},
                {R.id.editCreateProfileSurname, "Bruni", R.string.mail_mancante}, {R.id.editCreateProfileMail, "anna@bruni", R.string.mail_non_valida2},
                {R.id.editCreateProfileMail, "anna.bruni@example.com", R.string.password_mancante}, {R.id.editCreateProfilePwd, "anna1", R.string.psw_corta},
                {R.id.editCreateProfilePwd, "anna1234", R.string.psw_non_corrispondenti}, {R.id.editCreateProfileConfirmPwd, "anna1234", R.string.text_toast_code_mandatory}};
        for (Object[] st : steps) {
            // Each row changes one field, so the next check in order is the one that fails; " Anna
            // " with spaces passes the name check and is stored trimmed.
            if ((Integer) st[0] != 0) type(f, (Integer) st[0], (String) st[1]);
            form.findViewById(R.id.createProfile).performClick();
            assertEquals(form.getString((Integer) st[2]), toast());
        }
        // Every local check now passes, so a wrong code is rejected by the server.
        type(f, R.id.edit_codice, "sbagliato");
        form.findViewById(R.id.createProfile).performClick();
        idleUntil(() -> form.getString(R.string.access_code_wrong).equals(toast()));
        type(f, R.id.edit_codice, "benvenuto");
        // With the right code, the already-registered mail is refused by the server and the form
        // stays open.
        type(f, R.id.editCreateProfileMail, MARIO);
        form.findViewById(R.id.createProfile).performClick();
        idleUntil(() -> form.getString(R.string.errore_mail).equals(toast()));
        assertFalse(form.isFinishing());
        type(f, R.id.editCreateProfileMail, "anna.bruni@example.com");
        form.findViewById(R.id.createProfile).performClick();
        idleUntil(form::isFinishing);
        // A new mail succeeds and the form finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Anna", server.data.userBy("mail", "anna.bruni@example.com").name);
    }

    @Test
    public void s3_accessCodeAskedThenRetried() {
        server.data.config.addProperty("tutorial", false);
        MainActivity main = startApp(); // get_pin: the code is optional
        // Set after the start, so this activity still treats the code as optional.
        server.data.ask_pin = 1;
        sendMailLogin(main, MARIO, "mario123");
        idleUntil(() -> main.getString(R.string.utente_inesistente).equals(toast())); // -5 without a prompt
        // The latest dialog has no code field, so no prompt was opened.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.editText));

        MainActivity second = restartApp(); // get_pin: the code is mandatory now
        sendMailLogin(second, MARIO, "mario123");
        // With no previous prompt given, any code prompt counts.
        android.app.Dialog wrong = answerCodePrompt(null, "sbagliato");
        answerCodePrompt(wrong, "benvenuto"); // asked again after a wrong code
        idleUntil(() -> content(second) instanceof ListEventsFragment);

        // The server now expects a different code than the one saved at the previous login.
        server.data.app_code = "nuovo";
        MainActivity third = restartApp(); // check.php with the saved code gets -5: asked, then checked again
        answerCodePrompt(null, "nuovo");
        idleUntil(() -> content(third) instanceof ListEventsFragment);
        // After the new code is accepted the saved account is logged in again.
        assertEquals("Mario Rossi", headerName(third));
    }

    @Test
    public void recoveryStatuses() {
        MainActivity main = startApp();
        LoginActivity login = loginForm(chooseMail(main, R.string.fai_login), "", "");
        View f = login.getWindow().getDecorView();
        // Makes the server answer the known mail with the already-sent status.
        server.data.recoveryMails.add(MARIO); // a recovery mail was already sent
        // Each row is the mail typed and the toast recovery must give: empty, malformed, unknown,
        // then already sent.
        String[][] cases = {{"", main.getString(R.string.email_obbligatoria)},
                {"mario.rossi", main.getString(R.string.recuper_psw_mail_errata)},
                {"nessuno@example.com", main.getString(R.string.pass_recovery_mail_not_found)},
                {MARIO, main.getString(R.string.recuper_psw_mail_again)}};
        for (String[] c : cases) {
            type(f, R.id.editLoginMail, c[0]);
            login.findViewById(R.id.recuper_psw).performClick();
            idleUntil(() -> c[1].equals(toast()));
            // Clears the latest toast so the next case's wait only matches the toast from its own
            // click.
            ShadowToast.reset();
        }
    }
}
