package com.elnemex.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnemex.ServerTest;
import com.elnemex.models.PinEventMessage;
import com.elnemex.pinevent.ChatActivity;
import com.elnemex.pinevent.ChiTiHaVisitatoActivity;
import com.elnemex.pinevent.ConversationsActivity;
import com.elnemex.pinevent.LoginActivity;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.NotificationCenterActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.gcm.GcmListenerService;
import com.elnemex.pinevent.gcm.RegistrationTokenServices;
import com.elnemex.pinevent.gcm.ResponderService;
import com.elnemex.pinevent.scheda_evento.ActivityGallery;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.stubserver.StubData;
import com.elnemex.utility.PreferencesManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs P1-P9 (chat, notifications, visitors, contacts, profile, settings, favourite photos, push), each run from where
 * its user starts it, logged in as a seed user, against the app server stand-in; then the profile and password checks
 * and the push type to screen mapping.
 */
public class PersonalJobsTest extends ServerTest {
    ActivityController<MainActivity> mainController;
    /** Chats a test opened: one left open would lay out its list against the next test's session. */
    private final List<ActivityController<ChatActivity>> chats = new ArrayList<>();

    @After
    public void closeChats() {
        for (ActivityController<ChatActivity> chat : chats) chat.pause().stop().destroy();
    }

    /** P1: the conversations from the chat icon of the action bar, with the unread count, and deleting one by long press. */
    @Test
    public void p1_conversationsListAndDelete() {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        shadowOf(main).clickMenuItem(R.id.item_samplebadge);
        Activity convs = Robolectric.buildActivity(ConversationsActivity.class, nextScreen(main)).setup().get();
        ListView list = convs.findViewById(R.id.conversationsListView);
        idleUntil(() -> list.getChildCount() == 2);
        View luca = list.getChildAt(0);
        assertEquals("Luca Verdi", ((TextView) luca.findViewById(R.id.conv_row1)).getText().toString());
        assertEquals("Perfetto, ti raggiungo.", ((TextView) luca.findViewById(R.id.conv_row3)).getText().toString());
        assertEquals("1", ((TextView) luca.findViewById(R.id.badge)).getText().toString());
        assertEquals(View.VISIBLE, luca.findViewById(R.id.badge).getVisibility());

        luca.performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> list.getChildCount() == 1 && server.data.unreadMessages(1) == 1);
        assertEquals("Laura Bianchi", ((TextView) list.getChildAt(0).findViewById(R.id.conv_row1)).getText().toString());
    }

    /** P1, P4: the conversations screen, opened signed out, lists the conversations when the user comes back signed in;
     * it, the notification centre and the visitors keep a single list when recreated (as on rotation). */
    @Test
    public void p1_conversationsAfterSignInAndRecreation() {
        ActivityController<ConversationsActivity> convs = Robolectric.buildActivity(ConversationsActivity.class).setup();
        convs.pause().stop();
        login("mario.rossi@example.com", "mario123");
        convs.restart().resume();
        ListView list = convs.get().findViewById(R.id.conversationsListView);
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals(1, convs.recreate().get().getSupportFragmentManager().getFragments().size());
        ActivityController<NotificationCenterActivity> centre = Robolectric.buildActivity(NotificationCenterActivity.class).setup();
        assertEquals(1, centre.recreate().get().getSupportFragmentManager().getFragments().size());
        ActivityController<ChiTiHaVisitatoActivity> visits = Robolectric.buildActivity(ChiTiHaVisitatoActivity.class).setup();
        assertEquals(1, visits.recreate().get().getSupportFragmentManager().getFragments().size());
    }

    /** P2: read a chat and send a text. */
    @Test
    public void p2_chatReadAndSendText() {
        ChatActivity chat = openChatWithLuca().get();
        ListView msgs = chat.findViewById(R.id.chatListView);
        assertEquals("Luca Verdi", ((Toolbar) chat.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Ciao Mario, ci vediamo alla conferenza?", ((PinEventMessage) msgs.getAdapter().getItem(0)).message);
        for (StubData.Message m : server.data.messages) if (m.from == 3 && m.to == 1) assertTrue(m.read);

        ((EditText) chat.findViewById(R.id.editMsg)).setText("  Sono al primo piano  ");
        chat.findViewById(R.id.sendMsgButton).performClick();
        idleUntil(() -> msgs.getAdapter().getCount() == 4 && ((PinEventMessage) msgs.getAdapter().getItem(3)).timestamp != 0);
        assertEquals("Sono al primo piano", ((PinEventMessage) msgs.getAdapter().getItem(3)).message);
        assertEquals("", ((EditText) chat.findViewById(R.id.editMsg)).getText().toString());
        StubData.Push push = lastPush(3, "1");
        assertEquals("Mario Rossi: Sono al primo piano", push.data.get("messaggio"));
        assertEquals("1", push.data.get("sender_id"));
    }

    /** P2: send a photo taken with the camera, its result fed back as Android would. */
    @Test
    public void p2_chatSendsCameraPhoto() throws Exception {
        ActivityController<ChatActivity> controller = openChatWithLuca();
        ChatActivity chat = controller.get();
        ListView msgs = chat.findViewById(R.id.chatListView);
        chat.findViewById(R.id.add_photo).performClick();
        blockItem(chat.getString(R.string.scatta_foto));
        grant(chat, 8, Manifest.permission.CAMERA);
        grant(chat, 9, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult shot = nextForResult(chat);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(chat.getExternalFilesDir(null), "photos/" + output.getLastPathSegment()))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        controller.pause().stop();
        controller.restart();
        shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);
        controller.resume();
        idleUntil(() -> server.data.messages.get(server.data.messages.size() - 1).type == 1);
        StubData.Message sent = server.data.messages.get(server.data.messages.size() - 1);
        assertEquals(1, sent.from);
        assertEquals(3, sent.to);
        assertTrue(server.data.files.get(sent.text).length > 0);
        // The upload's reply and the reloads sent with it race; the next reload (back on the chat) shows the photo.
        idleFor(500);
        controller.pause().resume();
        idleUntil(() -> msgs.getAdapter().getCount() == 4 && ((PinEventMessage) msgs.getAdapter().getItem(3)).getType() == 1
                && ((PinEventMessage) msgs.getAdapter().getItem(3)).message.equals(server.baseUrl() + sent.text));

        // Android may also destroy the chat while the camera app is in front; the recreated chat sends the photo.
        chat.findViewById(R.id.add_photo).performClick();
        blockItem(chat.getString(R.string.scatta_foto));
        ShadowActivity.IntentForResult again = nextForResult(chat);
        output = again.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(chat.getExternalFilesDir(null), "photos/" + output.getLastPathSegment()))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(controller.recreate().get()).receiveResult(again.intent, Activity.RESULT_OK, null);
        idleUntil(() -> server.data.messages.stream().filter(m -> m.type == 1 && m.from == 1).count() == 2);
    }

    /** P2: the organizer writes to every participant of her event from its organizer tab. */
    @Test
    public void p2_organizerBroadcast() {
        MainActivity main = login("laura.bianchi@example.com", "laura123");
        idleUntil(() -> find(main.findViewById(R.id.lista_eventi), "Tech Conference Milano") != null);
        View v = find(main.findViewById(R.id.lista_eventi), "Tech Conference Milano");
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Activity event = Robolectric.buildActivity(SchedaEventoActivity.class, nextScreen(main)).setup().get();
        TabLayout tabs = event.findViewById(R.id.tab_layout);
        idleUntil(() -> tabs.getTabCount() > 3);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        shadowOf(Looper.getMainLooper()).idle();
        event.findViewById(R.id.sendBroadcast).performClick();
        Intent open = nextScreen(event);
        assertEquals(101, open.getIntExtra("eid", 0));
        ChatActivity chat = chat(Robolectric.buildActivity(ChatActivity.class, open).setup()).get();
        ListView msgs = chat.findViewById(R.id.chatListView);
        idleUntil(() -> msgs.getAdapter().getCount() == 1);
        assertEquals("Tech Conference Milano", ((Toolbar) chat.findViewById(R.id.toolbar)).getTitle().toString());
        int unread = server.data.unreadMessages(1);

        ((EditText) chat.findViewById(R.id.editMsg)).setText("Si parte tra 5 minuti");
        chat.findViewById(R.id.sendMsgButton).performClick();
        idleUntil(() -> msgs.getAdapter().getCount() == 2 && ((PinEventMessage) msgs.getAdapter().getItem(1)).timestamp != 0);
        assertEquals(unread + 1, server.data.unreadMessages(1));
        assertEquals("Laura Bianchi: Si parte tra 5 minuti", lastPush(1, "1").data.get("messaggio"));
    }

    /** P3: the notification centre lists the notices, a tap marks one read and opens its event or the visitors. */
    @Test
    public void p3_notificationCentre() {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        drawer(main, R.id.notifiche);
        RecyclerView list = main.findViewById(R.id.listView);
        idleUntil(() -> list.getChildCount() == 3);
        assertEquals(0, PineventApplication.getInstance().getSession().getTextBadgeNotification());
        View today = list.getChildAt(0);
        assertEquals("Oggi: Tech Conference Milano", ((TextView) today.findViewById(R.id.row)).getText().toString());
        assertTrue(today.isSelected());
        assertEquals(View.VISIBLE, today.findViewById(R.id.image).getVisibility());

        today.findViewById(R.id.cell).performClick();
        Intent open = nextScreen(main);
        assertEquals(SchedaEventoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("eid", 0));
        assertEquals(3, MainActivity.typeNotification);
        idleUntil(() -> !list.getChildAt(0).isSelected());
        assertEquals(1, server.data.unreadNotices(1));

        list.getChildAt(1).findViewById(R.id.cell).performClick();
        assertEquals(ChiTiHaVisitatoActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    /** P4: who visited my profile, opened from its notice in the notification centre of the action bar; each visit says how it came (LinkedIn, Facebook, chat, Twitter).
     * (The row tap to ProfiloPartecipante serializes a PinEventUser with Gson, which on JDK 17 needs
     * --add-opens java.base/java.lang.ref=ALL-UNNAMED in surefire's argLine, so it is not run here.) */
    @Test
    public void p4_profileVisitors() {
        visit(5, 1, 3, 5);
        visit(2, 1, 2, 30);
        MainActivity main = login("mario.rossi@example.com", "mario123");
        shadowOf(main).clickMenuItem(R.id.item_notifiche);
        Activity centre = Robolectric.buildActivity(NotificationCenterActivity.class, nextScreen(main)).setup().get();
        RecyclerView notices = centre.findViewById(R.id.listView);
        idleUntil(() -> notices.getChildCount() == 3);
        notices.getChildAt(1).findViewById(R.id.cell).performClick();
        Activity visits = Robolectric.buildActivity(ChiTiHaVisitatoActivity.class, nextScreen(centre)).setup().get();
        ListView list = visits.findViewById(R.id.visitListView);
        idleUntil(() -> list.getAdapter().getCount() == 4);
        String chat = visits.getString(R.string.chat_con_te), from = visits.getString(R.string.visita);
        assertRow(row(list, 0), "Paolo\nRusso", chat + " ");
        assertRow(row(list, 1), "Laura\nBianchi", from + " Twitter ");
        assertRow(row(list, 2), "Luca\nVerdi", from + " LinkedIn ");
        assertRow(row(list, 3), "Giulia\nNeri", from + " Facebook ");
    }

    /** P5: contacts from their drawer item, sorted by surname. */
    @Test
    public void p5_contacts() {
        server.data.user(1).contacts.add(5);
        MainActivity main = login("mario.rossi@example.com", "mario123");
        drawer(main, R.id.contatti);
        assertEquals(main.getString(R.string.contatti), ((TextView) main.findViewById(R.id.title)).getText().toString());
        ListView list = main.findViewById(R.id.contListView);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Paolo\nRusso", ((TextView) row(list, 0).findViewById(R.id.user_row1)).getText().toString());
        assertEquals("Verdi Tech", ((TextView) row(list, 1).findViewById(R.id.user_row2)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.contViewPlaceholder).getVisibility());
    }

    /** P6: the profile saves company, role and mail, then a new password. */
    @Test
    public void p6_profileDataAndPassword() {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        openProfile(main);
        assertEquals("Rossi Consulting", ((EditText) main.findViewById(R.id.editEditProfileCompany)).getText().toString());
        type(main, R.id.editEditProfileCompany, "Rossi & Figli");
        type(main, R.id.editEditProfilePosition, "Amministratore");
        type(main, R.id.editEditProfileMail, " mario@rossi.example.com ");
        main.findViewById(R.id.editProfile).performClick();
        idleUntil(() -> main.getString(R.string.modifica_fatta).equals(ShadowToast.getTextOfLatestToast()));
        StubData.User mario = server.data.user(1);
        assertEquals("Rossi & Figli|Amministratore|mario@rossi.example.com", mario.company + "|" + mario.role + "|" + mario.mail);
        assertEquals("mario@rossi.example.com", PineventApplication.getInstance().getSession().getMail());

        main.findViewById(R.id.cambiaPassText).performClick();
        type(main, R.id.editEditProfilePwd, "nuova123");
        type(main, R.id.editEditProfileConfirmPwd, "nuova123");
        ShadowToast.reset();
        main.findViewById(R.id.changePwdButton).performClick();
        idleUntil(() -> main.getString(R.string.modifica_fatta).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("nuova123", mario.password);
        assertEquals("", ((EditText) main.findViewById(R.id.editEditProfilePwd)).getText().toString());
    }

    /** P6: a new picture from the gallery, from the camera and from the linked Facebook account. */
    @Test
    public void p6_profilePicture() throws Exception {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        openProfile(main);
        File picked = new File(main.getExternalFilesDir(null), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.findViewById(R.id.editPicProfile).performClick();
        blockItem(main.getString(R.string.seleziona_galleria));
        grant(main, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = nextForResult(main);
        assertEquals(3, pick.requestCode);
        String before = server.data.user(1).pic;
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idleUntil(() -> main.getString(R.string.cambio_img_ok).equals(ShadowToast.getTextOfLatestToast()));
        String uploaded = server.data.user(1).pic;
        assertTrue(uploaded, !uploaded.equals(before) && uploaded.startsWith("/files/uploads/"));
        assertEquals(server.baseUrl() + uploaded, PineventApplication.getInstance().getSession().getPic());

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, capture);
        ShadowToast.reset();
        main.findViewById(R.id.editPicProfile).performClick();
        blockItem(main.getString(R.string.scatta_foto));
        grant(main, 8, Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult shot = nextForResult(main);
        assertEquals(2, shot.requestCode);
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        idleUntil(() -> main.getString(R.string.cambio_img_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!server.data.user(1).pic.equals(uploaded) && server.data.user(1).pic.startsWith("/files/uploads/"));

        ShadowToast.reset();
        main.findViewById(R.id.profilePic).performClick();
        blockItem(main.getString(R.string.importa_fb));
        idleUntil(() -> main.getString(R.string.cambio_img_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("/files/social/fb_2001.png", server.data.user(1).pic);
    }

    /** P7: settings save the push channels on the server and the calendar option on the device; reopened, they show as saved. */
    @Test
    public void p7_settings() {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        drawer(main, R.id.impostazioni);
        CheckBox messages = main.findViewById(R.id.checkBox0), calendar = main.findViewById(R.id.eventi_sul_cal);
        assertTrue(messages.isChecked());
        assertTrue(calendar.isChecked());
        messages.performClick();
        calendar.performClick();
        main.findViewById(R.id.editProfile).performClick();
        idleUntil(() -> main.getString(R.string.modifica_fatta).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1011111111111111", server.data.user(1).push_channels);
        assertEquals(0, PreferencesManager.getEventiSulCal(main));
        drawer(main, R.id.impostazioni);
        assertFalse(((CheckBox) main.findViewById(R.id.checkBox0)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.checkBox1)).isChecked());
    }

    /** P8: favourite photos from the drawer; a tap opens the photo viewer on it. */
    @Test
    public void p8_favouritePhotos() {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        drawer(main, R.id.gallery);
        GridView grid = main.findViewById(R.id.gridview);
        idleUntil(() -> grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        Intent viewer = nextScreen(main);
        assertEquals(ActivityGallery.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("gallery").contains("\"photo_id\":\"2\""));
    }

    /** P9: the push token made on the device goes with the login; a chat push with the app closed becomes a
     * notification whose tap opens the chat; the Wear reply to it sends the answer. */
    @Test
    public void p9_pushNotificationTapAndWearReply() throws Exception {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, PreferencesManager.getSharePreferenceRegId(main));
        assertEquals(token, server.data.user(1).pushtoken);

        mainController.pause().stop();
        asUser("luca.verdi%40example.com", "luca123", "messages.php", "req=send&receiver=1&message=Sei+in+sala%3F");
        StubData.Push push = lastPush(1, "1");
        assertEquals(token, push.pushtoken);
        deliver(push);
        Notification n = notification(1);
        assertEquals("Luca Verdi: Sei in sala?", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        mainController.newIntent(tap).start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chat = nextScreen(main);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("3", chat.getStringExtra("userId"));
        assertEquals("Luca Verdi", chat.getStringExtra("username"));

        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(n).getActions().get(0);
        Intent answer = shadowOf(reply.getActionIntent()).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("reply", "Arrivo!");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        Robolectric.buildService(ResponderService.class, answer).create().startCommand(0, 1);
        idleUntil(() -> "Arrivo!".equals(server.data.messages.get(server.data.messages.size() - 1).text));
        StubData.Message sent = server.data.messages.get(server.data.messages.size() - 1);
        assertEquals(1, sent.from);
        assertEquals(3, sent.to);
        assertNull(notification(1));
    }

    /** P9: with the app open the same pushes show no notification but update the badges and the conversations list. */
    @Test
    public void p9_pushWhileAppOpen() throws Exception {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        drawer(main, R.id.chat);
        ListView list = main.findViewById(R.id.conversationsListView);
        idleUntil(() -> list.getChildCount() == 2);
        idleFor(300);

        asUser("luca.verdi%40example.com", "luca123", "messages.php", "req=send&receiver=1&message=Sei+in+sala%3F");
        broadcast(lastPush(1, "1"));
        assertNull(notification(1));
        assertEquals(3, PineventApplication.getInstance().getSession().getTextBadgeMessages());
        assertEquals("3", main.chatBadgeTextview.getText().toString());
        assertEquals(View.VISIBLE, main.chatBadgeTextview.getVisibility());
        idleUntil(() -> "Sei in sala?".equals(((TextView) list.getChildAt(0).findViewById(R.id.conv_row3)).getText().toString()));
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.badge)).getText().toString());

        asUser("giulia.neri%40example.com", "giulia123", "visitors.php", "action=add&type=0&visited=1");
        broadcast(lastPush(1, "5"));
        assertNull(notification(5));
        assertEquals("3", main.notificheBadgeTextview.getText().toString());
        assertEquals(View.VISIBLE, main.notificheBadgeTextview.getVisibility());
    }

    /** P9: with the app open, a push without its unread count (general, chat) or without its event (slides, poll) is
     * taken and leaves the badges as they were. */
    @Test
    public void p9_pushWithoutCountOrEventWhileAppOpen() {
        login("mario.rossi@example.com", "mario123");
        idleUntil(() -> PineventApplication.getInstance().getSession().getTextBadgeMessages() == 2
                && PineventApplication.getInstance().getSession().getTextBadgeNotification() == 2);
        for (int type : new int[]{0, 1, 10, 11}) {
            server.data.push(server.data.user(1), type, 0, "push " + type, null);
            StubData.Push p = lastPush(1, "" + type);
            p.data.remove("unread");
            broadcast(p);
        }
        assertEquals(2, PineventApplication.getInstance().getSession().getTextBadgeMessages());
        assertEquals(2, PineventApplication.getInstance().getSession().getTextBadgeNotification());
    }

    /** The profile checks: mail required and well formed, the server's refusal shown with its message; password
     * required, at least 6 characters and confirmed. Nothing refused reaches the server. */
    @Test
    public void profileAndPasswordChecks() {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        openProfile(main);
        StubData.User mario = server.data.user(1);
        String[][] mails = {{"  ", main.getString(R.string.email_obbligatoria)}, {"mario.rossi.example.com", main.getString(R.string.mail_non_valida)},
                {"mario@rossi", main.getString(R.string.mail_non_valida)}, {"laura.bianchi@example.com", main.getString(R.string.errore) + "Mail già in uso"}};
        for (String[] c : mails) {
            ShadowToast.reset();
            type(main, R.id.editEditProfileMail, c[0]);
            main.findViewById(R.id.editProfile).performClick();
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("mario.rossi@example.com", mario.mail);
        assertEquals("mario.rossi@example.com", PineventApplication.getInstance().getSession().getMail());

        String[][] pwds = {{"", "", main.getString(R.string.psw_obbligatoria)}, {"abc12", "abc12", main.getString(R.string.psw_corta)},
                {"abc123", "abc124", main.getString(R.string.psw_non_corrispondenti)}};
        for (String[] c : pwds) {
            type(main, R.id.editEditProfilePwd, c[0]);
            type(main, R.id.editEditProfileConfirmPwd, c[1]);
            main.findViewById(R.id.changePwdButton).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        idleFor(300);
        assertEquals("mario123", mario.password);
    }

    /** The push types and the screens their notifications open: 0 and 11 the event over the event list, 2, 3 and 4
     * the event over the agenda, 5 the profile visits (also when the tap starts the app); the type 0 "save in agenda"
     * action asks to save, the type 4 "check-in" action asks to check in, the plain taps ask neither. */
    @Test
    public void pushTypeToScreen() throws Exception {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        String events = main.getString(R.string.menu_eventi), agenda = main.getString(R.string.menu_agenda);
        Object[][] cases = {{0, 102, events}, {2, 104, agenda}, {3, 101, agenda}, {11, 101, events}, {4, 101, agenda}};
        for (Object[] c : cases) {
            mainController.pause().stop();
            int type = (Integer) c[0], eid = (Integer) c[1];
            Notification n = pushAndNotify(type, eid);
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(type, tap.getIntExtra("type", -1));
            assertEquals(eid, tap.getIntExtra("eventid", -1));
            assertFalse(tap.getBooleanExtra("checkin", false));
            if (type == 0) assertEquals(1, shadowOf(n.actions[0].actionIntent).getSavedIntent().getIntExtra("agenda", 0));
            if (type == 4) assertTrue(shadowOf(n.actions[1].actionIntent).getSavedIntent().getBooleanExtra("checkin", false));
            mainController.newIntent(tap).start().resume();
            Intent open = nextScreen(main);
            assertEquals(SchedaEventoActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(eid, open.getIntExtra("eid", 0));
            assertEquals(0, open.getIntExtra("agenda", -1));
            assertEquals(c[2], ((TextView) main.findViewById(R.id.title)).getText().toString());
            idleFor(300);
            shadowOf(main).clearNextStartedActivities();
        }

        mainController.pause().stop().destroy();
        Intent tap = shadowOf(pushAndNotify(5, 0).contentIntent).getSavedIntent();
        PreferencesManager.setSharePreferenceTutorial2Shown(main, true); // seen at the previous start
        MainActivity.eventidFromPush = -1; // a new process starts with MainActivity's statics unset
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(ChiTiHaVisitatoActivity.class.getName(), nextScreen(cold).getComponent().getClassName());
        assertEquals(events, ((TextView) cold.findViewById(R.id.title)).getText().toString());
    }

    /** Starts the app, runs the push-token service it starts, and logs in by mail from the start screen. */
    MainActivity login(String mail, String pwd) {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        Intent svc = shadowOf(main).getNextStartedService();
        Robolectric.buildIntentService(RegistrationTokenServices.class, svc).create().handleIntent();
        main.findViewById(R.id.loginPE).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.fai_login));
        ShadowActivity.IntentForResult asked = nextForResult(main);
        LoginActivity la = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        ((EditText) la.findViewById(R.id.editLoginMail)).setText(mail);
        ((EditText) la.findViewById(R.id.editLoginPwd)).setText(pwd);
        la.findViewById(R.id.loginButton).performClick();
        shadowOf(main).receiveResult(asked.intent, shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());
        idleUntil(() -> PineventApplication.getInstance().getSession().isLogged());
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private ActivityController<ChatActivity> chat(ActivityController<ChatActivity> chat) {
        chats.add(chat);
        return chat;
    }

    /** Mario opens his chat with Luca from the conversations list, as P1 hands it to P2. */
    ActivityController<ChatActivity> openChatWithLuca() {
        MainActivity main = login("mario.rossi@example.com", "mario123");
        drawer(main, R.id.chat);
        ListView list = main.findViewById(R.id.conversationsListView);
        idleUntil(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = nextScreen(main);
        assertEquals("3", open.getStringExtra("userId"));
        ActivityController<ChatActivity> chat = chat(Robolectric.buildActivity(ChatActivity.class, open).setup());
        ListView msgs = chat.get().findViewById(R.id.chatListView);
        idleUntil(() -> msgs.getAdapter().getCount() == 3);
        return chat;
    }

    /** Opens the profile by tapping the drawer header, as the user does. */
    static void openProfile(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getHeaderView(0).findViewById(R.id.header_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a drawer item the way the user does. */
    static void drawer(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity started, skipping Android's permission requests (MainActivity asks for the
     * location 10 s after its start). */
    static Intent nextScreen(Activity a) {
        idleUntil(() -> {
            while (isPermissionRequest(shadowOf(a).peekNextStartedActivity())) shadowOf(a).getNextStartedActivity();
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        return shadowOf(a).getNextStartedActivity();
    }

    /** The next activity started for a result, skipping the permission requests. */
    static ShadowActivity.IntentForResult nextForResult(Activity a) {
        ShadowActivity.IntentForResult r;
        do r = shadowOf(a).getNextStartedActivityForResult(); while (r != null && isPermissionRequest(r.intent));
        return r;
    }

    static boolean isPermissionRequest(Intent i) {
        return i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction());
    }

    /** The user grants the permission the app asked for; Android then calls back the activity. */
    static void grant(Activity a, int requestCode, String permission) {
        shadowOf(a.getApplication()).grantPermissions(permission);
        a.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Taps the item of the BlockAlert on screen whose title is text. */
    static void blockItem(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = popup.getContentView().findViewById(R.id.items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            TextView title = row.findViewById(R.id.block_item_title);
            if (text.contentEquals(title.getText())) {
                title.performClick();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Clicks the view under root whose text is text. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view with text " + text, v);
        v.performClick();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The row the list shows at position i (also below the fold). */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static void assertRow(View row, String name, String visitPrefix) {
        assertEquals(name, ((TextView) row.findViewById(R.id.user_row1)).getText().toString());
        String when = ((TextView) row.findViewById(R.id.quando_ti_ha_visitato)).getText().toString();
        assertTrue(when, when.startsWith(visitPrefix));
    }

    /** A profile visit as the server records it after visitors.php action=add. */
    void visit(int visitor, int visited, int type, int minutesAgo) {
        StubData.Visit v = new StubData.Visit();
        v.visitor = visitor;
        v.visited = visited;
        v.type = type;
        v.time = System.currentTimeMillis() - minutesAgo * 60000L;
        server.data.visits.add(v);
    }

    /** The last push the server sent to uid with that type. */
    StubData.Push lastPush(int uid, String type) {
        StubData.Push found = null;
        for (StubData.Push p : server.pushes()) if (p.uid == uid && type.equals(p.data.get("type"))) found = p;
        assertNotNull(found);
        return found;
    }

    /** The server sends Mario a push of that type; with the app in the background it becomes notification id = type. */
    Notification pushAndNotify(int type, int eid) {
        server.data.push(server.data.user(1), type, eid, "push " + type, null);
        deliver(lastPush(1, "" + type));
        return notification(type);
    }

    /** Firebase hands a push the server sent to the app's messaging service. */
    static void deliver(StubData.Push p) {
        GcmListenerService service = Robolectric.buildService(GcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder(p.pushtoken + "@gcm.googleapis.com").setData(p.data).build());
    }

    /** While the app is open, Play services' broadcast of the same push reaches the resumed activity. */
    static void broadcast(StubData.Push p) {
        deliver(p);
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> e : p.data.entrySet()) receive.putExtra(e.getKey(), e.getValue());
        // Play services holds the permission the receiver asks of its sender; here the sender is the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
        RuntimeEnvironment.getApplication().sendBroadcast(receive);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** Another user, on another device, calls the server: login.php, then the call with his uid and token. */
    String asUser(String mail, String pwd, String endpoint, String query) throws Exception {
        JSONObject login = new JSONObject(get("login.php?mail=" + mail + "&pass=" + pwd));
        return get(endpoint + "?uid=" + login.getString("uid") + "&token=" + login.getString("token") + "&" + query);
    }

    String get(String rel) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/api/" + rel).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
