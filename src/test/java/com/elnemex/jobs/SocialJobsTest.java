package com.elnemex.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnemex.ServerTest;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.linkedin.LinkedinActivity;
import com.elnemex.linkedin.LinkedinClient;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.RegisterActivity;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.stubserver.StubServer;
import com.elnemex.utility.PreferencesManager;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs X1-X3: Twitter, Facebook and LinkedIn sign-in, linking and sharing, against the app server stand-in.
 * Seed: Twitter 1001 is Luca's (uid 3, also LinkedIn lk-3001), Facebook 2001 is Mario's (uid 1).
 */
public class SocialJobsTest extends ServerTest {
    /** The app reads LinkedIn's hosts once (static fields), so one LinkedIn stand-in serves all of this class's tests. */
    private static StubServer linkedin;

    @Before
    public void socialAccounts() throws IOException {
        System.setProperty("twitter.api.url", server.baseUrl() + "/twitter/");
        if (linkedin == null) linkedin = StubServer.start(0);
        System.setProperty("linkedin.url", linkedin.baseUrl() + "/linkedin");
        System.setProperty("linkedin.api.url", linkedin.baseUrl() + "/linkedin/v1/");
        AccessToken.setCurrentAccessToken(null); // the Facebook stand-in's token is static and outlives a test
    }

    @After
    public void clearAccounts() {
        for (String k : Arrays.asList("twitter.api.url", "twitter.user.id", "facebook.user.id", "facebook.user.name", "facebook.user.email",
                "linkedin.user.id", "linkedin.user.firstname", "linkedin.user.lastname", "linkedin.user.email", "linkedin.user.skills"))
            System.clearProperty(k);
    }

    /** X1: sign in with the linked Twitter account from the start screen, then follow the organizer to unlock the slides. */
    @Test
    public void x1_twitterSignInThenFollowOrganizer() {
        MainActivity main = startScreen(R.id.twitter_login_button_finto);
        idleUntil(this::logged);
        assertEquals("Luca Verdi", drawerName(main));

        Activity ev = openEvent(102);
        ((TabLayout) ev.findViewById(R.id.tab_layout)).getTabAt(3).select(); // slides, shown to who follows @elnemex_events
        idleUntil(() -> popupItems().contains(ev.getString(R.string.response_dialog_follow)));
        pick(ev.getString(R.string.response_dialog_follow));
        idleUntil(() -> "Ora segui elnemex_events".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.data.twUser(1001).following.contains(1002L));
    }

    /** X1: Twitter's API answers the sign-in's user lookup with an error status: no session, and the wait closes. */
    @Test
    public void x1_twitterLookupRefused() {
        System.setProperty("twitter.api.url", server.baseUrl() + "/refused/");
        startScreen(R.id.twitter_login_button_finto);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(logged());
    }

    /** X2: sign in with the linked Facebook account, share an event, and sign in again after a logout. */
    @Test
    public void x2_facebookSignInThenShareEvent() {
        MainActivity main = startScreen(R.id.loginFacebook);
        idleUntil(this::logged);
        assertEquals("Mario Rossi", drawerName(main));

        Activity ev = openEvent(101);
        ev.findViewById(R.id.imageButtonShare).performClick();
        pick("Facebook");
        Intent send = shadowOf(ev).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Tech Conference Milano", send.getStringExtra(Intent.EXTRA_SUBJECT));
        ev.finish();

        // the share must not take over the Facebook sign-in's activity (FacebookClient.context)
        openProfile(main).getView().findViewById(R.id.logoutAccount).performClick();
        idleUntil(() -> startFragment(main) != null && startFragment(main).getView() != null);
        startFragment(main).getView().findViewById(R.id.loginFacebook).performClick();
        idleUntil(() -> "Mario Rossi".equals(drawerName(main)));
    }

    /** X3: sign in with the linked LinkedIn account from the start screen, then share an event through share.php. */
    @Test
    public void x3_linkedinSignInThenShareEvent() throws Exception {
        System.setProperty("linkedin.user.skills", "Flutter");
        MainActivity main = startScreen(R.id.loginLinkedIn);
        LinkedinActivity lk = linkedinSignIn(shadowOf(main).getNextStartedActivityForResult().intent);
        idleUntil(lk::isFinishing);
        shadowOf(main).receiveResult(lk.getIntent(), shadowOf(lk).getResultCode(), shadowOf(lk).getResultIntent());
        assertEquals("Luca Verdi", drawerName(main));
        idleUntil(() -> server.data.user(3).skills.contains("Flutter")); // the profile's skills reach the server

        Activity ev = openEvent(101);
        ev.findViewById(R.id.imageButtonShare).performClick();
        pick("LinkedIn");
        Dialog text = ShadowDialog.getLatestDialog();
        ((EditText) text.findViewById(R.id.editText)).setText("Ci vediamo a Milano");
        text.findViewById(R.id.ok).performClick();
        idleUntil(() -> ev.getString(R.string.condiviso).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ci vediamo a Milano", server.data.shares.get(0).get("msg"));
    }

    /** X3: back on the LinkedIn page (RESULT_CANCELED) leaves the start screen with no session. */
    @Test
    public void x3_backOnLinkedinPageOpensNoSession() {
        MainActivity main = startScreen(R.id.loginLinkedIn);
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        LinkedinActivity lk = Robolectric.buildActivity(LinkedinActivity.class, i).setup().get();
        lk.onBackPressed();
        shadowOf(main).receiveResult(i, shadowOf(lk).getResultCode(), shadowOf(lk).getResultIntent());
        idleFor(500);
        assertFalse(logged());
        assertTrue(startFragment(main).isVisible());
    }

    /** X3: the LinkedIn calls send the li_at session that LinkedIn's page set as their cookie. */
    @Test
    public void x3_linkedinCallsSendSessionCookie() {
        PreferencesManager.saveSharePreferenceCookie("li-abc", RuntimeEnvironment.getApplication());
        Map<String, String> headers = new HashMap<>();
        LinkedinClient.addSessionCookie(headers, RuntimeEnvironment.getApplication());
        assertEquals("li_at=li-abc", headers.get("Cookie"));
    }

    /** login.php -1: a social account linked to nobody opens the registration prefilled; registering links it and logs in. */
    @Test
    public void login_unlinkedAccountGoesToRegistration() {
        System.setProperty("facebook.user.id", "2002");
        System.setProperty("facebook.user.name", "Anna Ferri");
        System.setProperty("facebook.user.email", "anna.ferri@example.com");
        MainActivity main = startScreen(R.id.loginFacebook);
        RegisterActivity reg = registration(main);
        assertEquals("Anna", text(reg, R.id.editCreateProfileName));
        assertEquals("anna.ferri@example.com", text(reg, R.id.editCreateProfileMail)); // the login asked for the mail
        reg.findViewById(R.id.cancelCreate).performClick();

        System.setProperty("twitter.user.id", "1002");
        server.data.twUser(1002).name = "Anna Maria Ferri";
        startFragment(main).getView().findViewById(R.id.twitter_login_button_finto).performClick();
        reg = registration(main);
        assertEquals("Anna Maria", text(reg, R.id.editCreateProfileName));
        assertEquals("Ferri", text(reg, R.id.editCreateProfileSurname));
        ((EditText) reg.findViewById(R.id.editCreateProfileMail)).setText("anna.ferri@example.com");
        reg.findViewById(R.id.createProfile).performClick();
        idleUntil(reg::isFinishing);
        shadowOf(main).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        assertEquals("Anna Maria Ferri", drawerName(main));
        assertEquals("1002", server.data.userBy("mail", "anna.ferri@example.com").twid);
    }

    /** login.php -1 for LinkedIn: an account linked to nobody opens the registration from its profile; registering links it. */
    @Test
    public void login_unlinkedLinkedinAccountGoesToRegistration() throws Exception {
        System.setProperty("linkedin.user.id", "lk-5005");
        System.setProperty("linkedin.user.firstname", "Anna");
        System.setProperty("linkedin.user.lastname", "Ferri");
        System.setProperty("linkedin.user.email", "anna.ferri@example.com");
        MainActivity main = startScreen(R.id.loginLinkedIn);
        LinkedinActivity lk = linkedinSignIn(shadowOf(main).getNextStartedActivityForResult().intent);
        RegisterActivity reg = registration(lk);
        assertEquals("Ferri", text(reg, R.id.editCreateProfileSurname));
        reg.findViewById(R.id.createProfile).performClick();
        idleUntil(reg::isFinishing);
        assertEquals("lk-5005", server.data.userBy("mail", "anna.ferri@example.com").lkid);
        shadowOf(lk).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        shadowOf(main).receiveResult(lk.getIntent(), shadowOf(lk).getResultCode(), shadowOf(lk).getResultIntent());
        assertEquals("Anna Ferri", drawerName(main)); // the registration's session opens on the start screen
    }

    /** login.php -5: with a mandatory access code the code is asked, saved and the login tried again. */
    @Test
    public void login_accessCodeAskedThenRetried() {
        server.data.ask_pin = 1;
        MainActivity main = startScreen(0);
        idleUntil(() -> PineventApplication.getInstance().isMandatoryCode());
        startFragment(main).getView().findViewById(R.id.twitter_login_button_finto).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PopupInsertCode);
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.editText)).setText("benvenuto");
        code.findViewById(R.id.ok).performClick();
        idleUntil(this::logged);
        assertEquals("Luca Verdi", drawerName(main));
    }

    /** socialjoin.php -1 and 0: Mario links Twitter (first an account linked to Luca) and LinkedIn from his profile. */
    @Test
    public void socialjoin_linkTwitterAndLinkedinFromProfile() throws Exception {
        MainActivity main = startScreen(R.id.loginFacebook);
        idleUntil(this::logged);
        View profile = openProfile(main).getView();

        profile.findViewById(R.id.profile_button3).performClick(); // Twitter 1001, Luca's
        idleUntil(() -> main.getString(R.string.errore_associazione).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1001", server.data.user(3).twid);
        System.setProperty("twitter.user.id", "1003");
        profile.findViewById(R.id.profile_button3).performClick();
        idleUntil(() -> main.getString(R.string.account_associato).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1003", server.data.user(1).twid);

        ShadowToast.reset();
        System.setProperty("linkedin.user.id", "lk-1001");
        profile.findViewById(R.id.profile_button2).performClick();
        LinkedinActivity lk = linkedinSignIn(shadowOf(main).getNextStartedActivity());
        idleUntil(() -> main.getString(R.string.account_associato).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lk.isFinishing());
        assertEquals("lk-1001", server.data.user(1).lkid);
        assertEquals(main.getResources().getColor(R.color.social_colour),
                ((ColorDrawable) profile.findViewById(R.id.profile_button2).getBackground()).getColor());
    }

    /** socialjoin.php 0 for Facebook: Luca, signed in with Twitter, links a Facebook account from his profile. */
    @Test
    public void socialjoin_linkFacebookFromProfile() {
        System.setProperty("facebook.user.id", "2002");
        MainActivity main = startScreen(R.id.twitter_login_button_finto);
        idleUntil(this::logged);
        View b1 = openProfile(main).getView().findViewById(R.id.profile_button1);
        b1.performClick();
        idleUntil(() -> main.getString(R.string.account_associato).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2002", server.data.user(3).fbid);
        assertEquals(main.getResources().getColor(R.color.social_colour), ((ColorDrawable) b1.getBackground()).getColor());
    }

    /** Luca's picture from Twitter when Twitter refuses the account lookup (the account is gone): the profile stays as it was. */
    @Test
    public void profilePictureFromATwitterAccountNowGone() {
        MainActivity main = startScreen(R.id.twitter_login_button_finto);
        idleUntil(this::logged);
        View profile = openProfile(main).getView();
        String pic = server.data.user(3).pic;
        System.setProperty("twitter.user.id", "1009"); // Twitter no longer knows the signed-in 1001: users/show answers 404
        server.data.tw_users.remove(server.data.twUser(1001));
        profile.findViewById(R.id.profilePic).performClick();
        pick(main.getString(R.string.importa_tw));
        idleUntil(() -> profile.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        idleFor(300);
        assertEquals(pic, server.data.user(3).pic);
    }

    // ------------------------------------------------------------------ helpers

    /** MainActivity's start screen; shows the other sign-in buttons and clicks the given one (0: none). */
    private MainActivity startScreen(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> startFragment(main) != null && startFragment(main).getView() != null);
        View start = startFragment(main).getView();
        start.findViewById(R.id.loginOther).performClick();
        if (button != 0) start.findViewById(button).performClick();
        return main;
    }

    private static Fragment startFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("startFragment");
    }

    private boolean logged() {
        return PineventApplication.getInstance().getSession().isLogged();
    }

    private static String drawerName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.name)).getText().toString();
    }

    /** The drawer header opens the profile. */
    private static Fragment openProfile(MainActivity main) {
        main.findViewById(R.id.header_layout).performClick();
        idleUntil(() -> profile(main) != null && profile(main).getView() != null);
        return profile(main);
    }

    private static Fragment profile(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("il_tuo_profilo");
    }

    /** The event screen as a tap on the event opens it, once its data has come. */
    private static Activity openEvent(int eid) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SchedaEventoActivity.class).putExtra("eid", eid);
        Activity ev = Robolectric.buildActivity(SchedaEventoActivity.class, i).setup().get();
        idleUntil(() -> ev.findViewById(R.id.event_row1) != null && ((TextView) ev.findViewById(R.id.event_row1)).getText().length() > 0);
        return ev;
    }

    /** The RegisterActivity that the activity (MainActivity, LinkedinActivity) started for a result, once started. */
    private static RegisterActivity registration(Activity main) {
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, i).setup().get();
    }

    /**
     * Starts the LinkedinActivity of the intent and plays its WebView's part (Robolectric's loads no page) for the sign-in
     * page and then the authorization page the app loads: fetches the page from the LinkedIn stand-in with the cookies
     * kept, keeps the cookie it sets, and calls the app's WebViewClient: onPageFinished, then shouldOverrideUrlLoading
     * with the redirect answered. From there the app's own code goes on.
     */
    private static LinkedinActivity linkedinSignIn(Intent intent) throws IOException {
        LinkedinActivity lk = Robolectric.buildActivity(LinkedinActivity.class, intent).setup().get();
        WebView web = lk.findViewById(R.id.oauth_webview);
        for (int page = 0; page < 2; page++) {
            String url = shadowOf(web).getLastLoadedUrl();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            if (CookieManager.getInstance().getCookie(url) != null) c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
            if (c.getHeaderField("Set-Cookie") != null) CookieManager.getInstance().setCookie(url, c.getHeaderField("Set-Cookie"));
            WebViewClient client = shadowOf(web).getWebViewClient();
            client.onPageFinished(web, url);
            if (c.getHeaderField("Location") != null) client.shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        }
        return lk;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView popupList() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w == null || !w.isShowing() ? null : (ListView) w.getContentView().findViewById(R.id.items);
    }

    private static java.util.List<String> popupItems() {
        java.util.List<String> out = new java.util.ArrayList<>();
        ListView items = popupList();
        for (int i = 0; items != null && i < items.getAdapter().getCount(); i++)
            out.add(((TextView) items.getAdapter().getView(i, null, items).findViewById(R.id.block_item_title)).getText().toString());
        return out;
    }

    /** Taps an item of the BlockAlert on screen. */
    private static void pick(String item) {
        ListView items = popupList();
        int i = popupItems().indexOf(item);
        assertTrue(item + " not in " + popupItems(), i >= 0);
        items.getAdapter().getView(i, null, items).findViewById(R.id.block_item_title).performClick();
    }
}
