// Stand-in for the app's server: the data it keeps in memory. Loaded at start from the seed JSON
// (stubserver/seed.json, times given in minutes relative to the load time), then changed by the requests.
// It also makes the small files it serves (PNG images, PDF slides).
package com.elnemex.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubData {

    public static class User {
        public int uid;
        public String password, name, surname, company, role, mail, pic;
        public String fbid, fbauth, twid, lkid, lkauth, lkurl;
        public String push_channels = "1111111111111111";
        public List<String> skills = new ArrayList<>();
        public Set<Integer> contacts = new LinkedHashSet<>();
        public Set<Integer> favourite_photos = new LinkedHashSet<>();
        public boolean marketing, third_marketing;
        /** Login tokens handed out, each with the device id (udid) it was given to. */
        public Map<String, String> tokens = new LinkedHashMap<>();
        public String pushtoken, udid;
    }

    public static class Sponsor {
        public String name = "", link = "", descrizione = "", logo = "", logo_esteso = "";
    }

    public static class Pdf {
        public int pdf_id;
        public String title = "", description = "", relator = "", link;
        public boolean download, presale, pdf_enable, visible_without_checkin, visible_before_start;
        /** Presale requests received: name, surname, mail, tel, uid. */
        public List<Map<String, String>> presale_requests = new ArrayList<>();
    }

    public static class Photo {
        public int photo_id, uid;
        public boolean approved;
        public int ago;
        public long time;
        public String path, path_thumb;
        public Set<Integer> liked_by = new LinkedHashSet<>();
    }

    public static class Answer {
        public int answer_id;
        public String description;
    }

    public static class Question {
        public int question_id, type, mandatory = 1, max_answers = 1, hide, disabled;
        public String description;
        public List<Answer> answers = new ArrayList<>();
    }

    public static class Event {
        public int id, type, geolocated_checkin, paid, organizer_uid;
        public String name, desc, city = "", place = "", location = "", hashtag = "", screen_name_organizer = "", link = "", img;
        /** Start and end in minutes from the load time; startMs/endMs are computed from them. */
        public int start, end;
        public long startMs, endMs;
        public double latitude, longitude;
        public boolean featured, gallery, allow_upload_photo, allow_moderation_photo, qrcode_checkin, reserved, show_pdf_after_follow;
        /** The plain access code of a reserved event; the app gets md5(lower-cased code). */
        public String access_code = "";
        public List<Integer> categories = new ArrayList<>();
        public List<Integer> relators = new ArrayList<>();
        public List<Sponsor> sponsors = new ArrayList<>();
        public List<Pdf> pdfs = new ArrayList<>();
        public List<Photo> photos = new ArrayList<>();
        public List<Question> questions = new ArrayList<>();
        /** Poll answers: uid -> question id -> comma answer ids (choice) or the text (open). */
        public Map<String, Map<String, String>> poll_answers = new LinkedHashMap<>();
        public Set<Integer> fav = new LinkedHashSet<>();
        public Set<Integer> checked = new LinkedHashSet<>();
        public Set<String> newsletter = new LinkedHashSet<>();
        /** The users who subscribed, whatever mail they gave. */
        public Set<Integer> newsletterUsers = new LinkedHashSet<>();
        public List<String> suggested_hashtags = new ArrayList<>();

        public Set<Integer> participants() {
            Set<Integer> s = new LinkedHashSet<>(fav);
            s.addAll(checked);
            return s;
        }
    }

    public static class Message {
        public int id, from, to, eid, type, ago;
        public String text;
        public long time;
        public boolean read;
        public Set<Integer> hidden_for = new LinkedHashSet<>();
    }

    public static class Notice {
        public int id, uid, eid, type, ago;
        public String message;
        public long time;
        public boolean read;
    }

    public static class Visit {
        public int visitor, visited, type, ago;
        public long time;
    }

    /** A push the server would send through Firebase: the target user, its push token and the data map. */
    public static class Push {
        public final int uid;
        public final String pushtoken;
        public final Map<String, String> data;

        Push(int uid, String pushtoken, Map<String, String> data) {
            this.uid = uid;
            this.pushtoken = pushtoken;
            this.data = data;
        }

        @Override
        public String toString() {
            return "push to " + uid + " " + data;
        }
    }

    public static class TwUser {
        public long id;
        public String screen_name, name;
        public Set<Long> following = new LinkedHashSet<>();
    }

    public static class Tweet {
        public long id, user, reply_to, retweet_of;
        public String text;
        public int ago, base_likes, base_retweets;
        public long time;
        public Set<Long> liked_by = new LinkedHashSet<>();
        public Set<Long> retweeted_by = new LinkedHashSet<>();
    }

    // ---- the seed (filled by Gson) and the state ----
    /** The app config that login, check and register replies carry under "config". */
    public JsonObject config = new JsonObject();
    public int ask_pin;
    public String app_code = "";
    public List<User> users = new ArrayList<>();
    public List<Event> events = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<Notice> notices = new ArrayList<>();
    public List<Visit> visits = new ArrayList<>();
    public List<TwUser> tw_users = new ArrayList<>();
    public List<Tweet> tweets = new ArrayList<>();

    public transient List<Push> pushes = new ArrayList<>();
    public transient Set<String> recoveryMails = new LinkedHashSet<>();
    public transient List<Map<String, String>> shares = new ArrayList<>();
    /** Served files: path (e.g. "/files/pics/u1.png") -> bytes. */
    public transient Map<String, byte[]> files = new LinkedHashMap<>();
    public transient int nextId = 1000;

    public static StubData load() {
        InputStream in = StubData.class.getResourceAsStream("/stubserver/seed.json");
        if (in == null) throw new IllegalStateException("stubserver/seed.json not on the class path");
        StubData d = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), StubData.class);
        d.pushes = new ArrayList<>();
        d.recoveryMails = new LinkedHashSet<>();
        d.shares = new ArrayList<>();
        d.files = new LinkedHashMap<>();
        d.nextId = 1000;
        d.prepare(System.currentTimeMillis());
        return d;
    }

    /** Turns the relative times into dates and makes the files the seed points to. */
    private void prepare(long now) {
        long min = 60000L;
        for (User u : users) {
            u.pic = "/files/pics/u" + u.uid + ".png";
            files.put(u.pic, png(96, 96, color(u.uid * 7)));
        }
        for (Event e : events) {
            e.startMs = now + e.start * min;
            e.endMs = now + e.end * min;
            e.img = "/files/events/" + e.id + ".png";
            files.put(e.img, png(128, 128, color(e.id)));
            for (int i = 0; i < e.sponsors.size(); i++) {
                Sponsor s = e.sponsors.get(i);
                s.logo = "/files/sponsors/" + e.id + "_" + i + ".png";
                s.logo_esteso = "/files/sponsors/" + e.id + "_" + i + "_wide.png";
                files.put(s.logo, png(80, 80, color(e.id + i + 3)));
                files.put(s.logo_esteso, png(240, 80, color(e.id + i + 3)));
            }
            for (Pdf p : e.pdfs) {
                p.link = "/files/pdf/" + p.pdf_id + ".pdf";
                files.put(p.link, pdf(p.title, p.relator, e.name));
            }
            for (Photo p : e.photos) {
                p.time = now - p.ago * min;
                photoFiles(p, png(320, 240, color(p.photo_id * 5)));
            }
        }
        for (Notice n : notices) n.time = now - n.ago * min;
        for (Visit v : visits) v.time = now - v.ago * min;
        for (Tweet t : tweets) t.time = now - t.ago * min;
        for (TwUser t : tw_users) twFiles(t.id);
        List<Message> seeded = new ArrayList<>(messages);
        messages.clear();
        for (Message m : seeded) {
            m.time = now - m.ago * min;
            if (m.to == -1) {
                broadcastCopies(m);
            }
            messages.add(m);
        }
        files.put("/images/icon_512.png", png(512, 512, color(1)));
    }

    /**
     * The copies of an organizer's broadcast that land in each participant's chat with the organizer (the organizer
     * sees the broadcast once, in the event's thread).
     */
    List<Message> broadcastCopies(Message m) {
        List<Message> out = new ArrayList<>();
        Event e = event(m.eid);
        if (e == null) return out;
        for (int uid : e.participants()) {
            if (uid == m.from) continue;
            Message c = new Message();
            c.id = id();
            c.from = m.from;
            c.to = uid;
            c.text = m.text;
            c.type = m.type;
            c.time = m.time;
            c.read = m.read;
            c.hidden_for.add(m.from);
            messages.add(c);
            out.add(c);
        }
        return out;
    }

    void photoFiles(Photo p, byte[] image) {
        p.path = "/files/gallery/" + p.photo_id + ".png";
        p.path_thumb = "/files/gallery/" + p.photo_id + "_thumb.png";
        files.put(p.path, image);
        files.put(p.path_thumb, image);
    }

    void twFiles(long id) {
        byte[] img = png(48, 48, color((int) (id % 97)));
        files.put("/files/tw/" + id + "_normal.png", img);
        files.put("/files/tw/" + id + ".png", img);
    }

    int id() {
        return ++nextId;
    }

    // ---- lookups ----
    public User user(String uid) {
        if (uid == null) return null;
        for (User u : users) if (String.valueOf(u.uid).equals(uid.trim())) return u;
        return null;
    }

    public User user(int uid) {
        return user(String.valueOf(uid));
    }

    public User userBy(String field, String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) return null;
        for (User u : users) {
            String v = "mail".equals(field) ? u.mail : "fbid".equals(field) ? u.fbid : "twid".equals(field) ? u.twid : u.lkid;
            if (v != null && v.equalsIgnoreCase(value.trim())) return u;
        }
        return null;
    }

    public Event event(String eid) {
        try {
            return eid == null ? null : event(Integer.parseInt(eid.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Event event(int eid) {
        for (Event e : events) if (e.id == eid) return e;
        return null;
    }

    public Photo photo(String photoId) {
        for (Event e : events) for (Photo p : e.photos) if (String.valueOf(p.photo_id).equals(photoId)) return p;
        return null;
    }

    public Event eventOfPhoto(Photo p) {
        for (Event e : events) if (e.photos.contains(p)) return e;
        return null;
    }

    public TwUser twUser(long id) {
        for (TwUser t : tw_users) if (t.id == id) return t;
        return null;
    }

    public TwUser twUser(String screenName) {
        for (TwUser t : tw_users) if (t.screen_name.equalsIgnoreCase(screenName)) return t;
        return null;
    }

    /** The stand-in Twitter account of the device (system properties twitter.user.id / twitter.user.name). */
    public TwUser twMe() {
        long id = Long.parseLong(System.getProperty("twitter.user.id", "1001"));
        TwUser me = twUser(id);
        if (me == null) {
            me = new TwUser();
            me.id = id;
            me.screen_name = System.getProperty("twitter.user.name", "pinevent_user");
            me.name = me.screen_name;
            tw_users.add(me);
            twFiles(id);
        }
        return me;
    }

    public Tweet tweet(long id) {
        for (Tweet t : tweets) if (t.id == id) return t;
        return null;
    }

    public int unreadMessages(int uid) {
        int n = 0;
        for (Message m : messages) if (m.to == uid && !m.read && !m.hidden_for.contains(uid)) n++;
        return n;
    }

    public int unreadNotices(int uid) {
        int n = 0;
        for (Notice m : notices) if (m.uid == uid && !m.read) n++;
        return n;
    }

    /**
     * Records the push the server would send, when the user's channel for that type is on
     * (push_channels: 0 general, 1 messages, 2 weekly, 3 daily, 4 check-in, 5 profile visits).
     * Types other than 1 (chat) and 10 (slides) also go to the user's notification centre.
     */
    public void push(User to, int type, int eid, String message, Map<String, String> extra) {
        int channel = type == 0 ? 0 : type == 1 ? 1 : type == 2 ? 2 : type == 3 ? 3 : type == 4 ? 4 : type == 5 ? 5 : -1;
        if (channel >= 0 && to.push_channels != null && to.push_channels.length() > channel && to.push_channels.charAt(channel) == '0') return;
        int pushId = id();
        if (type != 1 && type != 10) {
            Notice n = new Notice();
            n.id = pushId;
            n.uid = to.uid;
            n.eid = eid;
            n.type = type;
            n.message = message;
            n.time = System.currentTimeMillis();
            notices.add(n);
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", String.valueOf(type));
        data.put("push_id", String.valueOf(pushId));
        data.put("messaggio", message);
        if (eid != 0) data.put("eid", String.valueOf(eid));
        data.put("unread", String.valueOf(type == 1 ? unreadMessages(to.uid) : unreadNotices(to.uid)));
        if (extra != null) data.putAll(extra);
        pushes.add(new Push(to.uid, to.pushtoken, data));
    }

    // ---- small files ----
    static String md5(String s) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int color(int seed) {
        int[] c = {0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0xE53935, 0x00ACC1, 0x6D4C41, 0x3949AB, 0xC0CA33, 0xD81B60};
        return c[Math.abs(seed) % c.length];
    }

    /** A small RGB PNG: the colour with a lighter diagonal band. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    boolean band = Math.abs(x - y * w / h) < w / 8;
                    int c = band ? (rgb | 0x808080) : rgb;
                    raw.write(c >> 16 & 0xff);
                    raw.write(c >> 8 & 0xff);
                    raw.write(c & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, w);
            int32(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void int32(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24);
        o.write(v >>> 16 & 0xff);
        o.write(v >>> 8 & 0xff);
        o.write(v & 0xff);
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws java.io.IOException {
        int32(o, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(o, (int) crc.getValue());
    }

    /** A two-page PDF (title page and a page with the speaker and event), Helvetica, Latin-1 text. */
    static byte[] pdf(String title, String relator, String eventName) {
        String[] pages = {
                "BT /F1 28 Tf 60 760 Td (" + esc(title) + ") Tj 0 -40 Td /F1 16 Tf (" + esc(relator) + ") Tj ET",
                "BT /F1 18 Tf 60 760 Td (" + esc(eventName) + ") Tj 0 -30 Td (Pagina 2) Tj ET"};
        List<String> objs = new ArrayList<>();
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>");
        objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 6 0 R >>");
        objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 7 0 R >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (String p : pages) objs.add("<< /Length " + p.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + p + "\nendstream");
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(sb.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            sb.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = sb.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        sb.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
