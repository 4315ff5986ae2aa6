package com.elnemex.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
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
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs X1-X3: Twitter, Facebook and LinkedIn sign-in, linking and sharing, against the app server stand-in.
 * Seed: Twitter 1001 is Luca's (uid 3, also LinkedIn lk-3001), Facebook 2001 is Mario's (uid 1).
 */
public class SocialJobsTest extends ServerTest {

    @Before
    public void socialAccounts() {
        System.setProperty("twitter.api.url", server.baseUrl() + "/twitter/");
        AccessToken.setCurrentAccessToken(null); // the Facebook stand-in's token is static and outlives a test
    }

    @After
    public void clearAccounts() {
        for (String k : Arrays.asList("twitter.api.url", "twitter.user.id", "facebook.user.id", "facebook.user.name", "facebook.user.email"))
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

    /**
     * X3: LinkedIn sign-in from the start screen, then a share through share.php. LinkedIn's own pages and API can't be
     * reached: the app's fields are set as its token and profile replies set them (LinkedinActivity:126, 276-289), and
     * LinkedinActivity goes on from there (tryLogin, as its profile listener calls it).
     */
    @Test
    public void x3_linkedinSignInThenShareEvent() throws Exception {
        MainActivity main = startScreen(R.id.loginLinkedIn);
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        LinkedinActivity lk = Robolectric.buildActivity(LinkedinActivity.class, req.intent).setup().get();
        assertEquals("https://www.linkedin.com/uas/login", shadowOf((WebView) lk.findViewById(R.id.oauth_webview)).getLastLoadedUrl());
        linkedinReplies("lk-3001", "lk-token-3002", "Flutter");
        call(lk, "tryLogin");
        idleUntil(lk::isFinishing);
        shadowOf(main).receiveResult(req.intent, shadowOf(lk).getResultCode(), shadowOf(lk).getResultIntent());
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
        profile.findViewById(R.id.profile_button2).performClick();
        LinkedinActivity lk = Robolectric.buildActivity(LinkedinActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        linkedinReplies("lk-1001", "lk-token-1001", "Java");
        call(lk, "tryJoin");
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

    /** The RegisterActivity that MainActivity started for a result, once started. */
    private static RegisterActivity registration(MainActivity main) {
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, i).setup().get();
    }

    /** What LinkedIn's token and profile replies would leave in the app (LinkedinActivity:126, 276-289). */
    private static void linkedinReplies(String id, String token, String skill) {
        LinkedinClient.tokenLk = token;
        LinkedinClient.idLk = id;
        LinkedinClient.publicUrlLk = "https://www.linkedin.com/in/" + id;
        LinkedinClient.linkedinResponse = "{\"id\":\"" + id + "\",\"publicProfileUrl\":\"" + LinkedinClient.publicUrlLk
                + "\",\"skills\":{\"values\":[{\"skill\":{\"name\":\"" + skill + "\"}}]}}";
    }

    /** Runs LinkedinActivity's own step that its LinkedIn profile listener would run. */
    private static void call(LinkedinActivity lk, String step) throws Exception {
        Method m = LinkedinActivity.class.getDeclaredMethod(step);
        m.setAccessible(true);
        m.invoke(lk);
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
