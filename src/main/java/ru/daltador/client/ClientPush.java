/*
 * Registers this install for push reminders and turns incoming pushes into notifications.
 * initialize creates the channel, makes the per-install secret, configures Firebase from a bundled
 * asset if no Firebase app exists yet, and stores the messaging token under "fcm". bind later
 * posts that token, the secret and the permission state to the server on the single IO thread, and
 * records the outcome as "registered". receive reads only the type and delivery_id from a push,
 * fetches the text from the server using the secret, and shows each delivery once. The state lives
 * in the "client_push" preferences file, which ClientUpdates and the messaging service also use.
 */
package ru.daltador.client;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ClientPush {
    /**
     * The same id is used by channel() and by the builder in receive, so posted notifications
     * follow this channel's user settings.
     */
    static final String CHANNEL = "client_booking_reminders_v1";
    /**
     * A single worker thread, so the requests from bind and ClientUpdates.check run one at a time,
     * in the order they were submitted.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("client_push", Context.MODE_PRIVATE);
    }
    /**
     * Synchronized so that the first callers, on the main thread and on background threads, cannot
     * each create and store a different secret. commit writes to disk before the lock is released.
     * The 32 random bytes become 64 lowercase hex characters; for example, byte -1 is masked to
     * 255 and becomes "ff".
     */
    static synchronized String secret(Context c) {
        String s = prefs(c).getString("install_secret", "");
        if (s.isEmpty()) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            StringBuilder h = new StringBuilder();
            for (byte x : b) h.append(String.format("%02x", x & 0xff));
            s = h.toString();
            prefs(c).edit().putString("install_secret", s).commit();
        }
        return s;
    }
    /**
     * The channel and secret come first, so they exist even if Firebase setup throws. Any
     * exception, such as a missing asset or key, ends setup and sets "registered" to false. The
     * token is stored later, asynchronously, and until then bind finds "fcm" empty and sends
     * nothing.
     */
    static void initialize(Context c) {
        try {
            channel(c);
            secret(c);
            // Manual setup happens only when no Firebase app exists, because initializing a second
            // default app throws.
            if (FirebaseApp.getApps(c).isEmpty()) {
                JSONObject o = new JSONObject(read(c.getAssets().open("firebase-public.json")));
                FirebaseApp.initializeApp(c, new FirebaseOptions.Builder()
                    .setApplicationId(o.getString("app_id"))
                    .setApiKey(o.getString("api_key"))
                    .setProjectId(o.getString("project_id"))
                    .setGcmSenderId(o.getString("sender_id"))
                    .build());
            }
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                    prefs(c).edit().putString("fcm", token).apply());
        } catch (Exception ignored) {
            prefs(c).edit().putBoolean("registered", false).apply();
        }
    }
    // Reads the whole stream as UTF-8, refusing anything over 64 KiB.
    static String read(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] x = new byte[4096]; int n;
        while ((n = in.read(x)) != -1) {
            // The size is checked before each write. A 65536-byte stream passes, but one byte more
            // fails on the read that crosses the limit.
            if (b.size() + n > 65536) throw new Exception("Response too large");
            b.write(x, 0, n);
        }
        return b.toString("UTF-8");
    }
    /**
     * True only when the app's notifications are on and, from API 33, the POST_NOTIFICATIONS
     * runtime permission has been granted.
     */
    static boolean enabled(Context c) {
        NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return m.areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Called at startup and before every notification. Creating a channel with an existing id does
     * not add a second channel.
     */
    static void channel(Context c) {
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Записи и напоминания", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Подтверждение записи, напоминания за 3 часа и за час до аренды");
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }

    /**
     * POSTs the body to a path under the portal host. Redirects are not followed, so a 3xx
     * response fails the 200 check. A non-200 status, a body over 64 KiB or a body that is not
     * JSON all throw. The connection is closed in finally.
     */
    static JSONObject request(String endpoint, String body, String type, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://client-portal.example/" + endpoint).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(6000); c.setReadTimeout(6000);
        c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", type);
        c.setRequestProperty("User-Agent", "TvoyGarazhClient/1.7");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try {
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            if (c.getResponseCode() != 200) throw new Exception("HTTP failure");
            return new JSONObject(read(c.getInputStream()));
        } finally { c.disconnect(); }
    }

    /**
     * Background registration that shows nothing to the user.
     */
    static void bind(Context c, String nonce, String cookie) {
        bind(c, nonce, cookie, false);
    }

    /**
     * The token is read on the caller's thread. If it is empty, nothing is queued, and only an
     * interactive call shows the wait message. The interactive mode adds operation=test and shows
     * the result as a toast.
     */
    static void bind(Context c, String nonce, String cookie, boolean interactive) {
        String t = prefs(c).getString("fcm", ""); if (t.isEmpty()) {
            if (interactive) toast(c, "Телефон ещё подключается к уведомлениям. Проверьте интернет и повторите через минуту.");
            return;
        }
        IO.execute(() -> {
            try {
                JSONObject r = request("wp-admin/admin-ajax.php",
                    "action=gm_client_push&nonce=" + enc(nonce) + "&secret=" + enc(secret(c)) +
                    "&token=" + enc(t) + "&enabled=" + (enabled(c) ? "1" : "0") + (interactive ? "&operation=test" : ""),
                    "application/x-www-form-urlencoded; charset=UTF-8", cookie);
                // Stored as true only if both success and data.registered are true. For example,
                // {"success":true,"data":{"registered":false}} stores false, and a missing data
                // object also gives false.
                prefs(c).edit().putBoolean("registered", r.optBoolean("success") && r.optJSONObject("data") != null && r.getJSONObject("data").optBoolean("registered")).apply();
                if (interactive) toast(c, r.optBoolean("success")
                        ? "Проверка отправлена. Откройте шторку уведомлений." : "Не удалось отправить проверку. Повторите позже.");
            } catch (Exception e) {
                prefs(c).edit().putBoolean("registered", false).apply();
                if (interactive) toast(c, "Проверка не отправлена. Проверьте интернет и обновите кабинет.");
            }
        });
    }
    /**
     * Posts to the main looper, because bind calls this from the IO thread.
     */
    static void toast(Context c, String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(c, text, Toast.LENGTH_LONG).show());
    }
    /**
     * Form-encodes each value so that a '&' or '=' cannot split parameters; for example, "a&b"
     * becomes "a%26b".
     */
    static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return ""; } }

    // The push carries only a delivery id; the text is fetched and validated from the server.
    static void receive(Context c, Map<String, String> d) {
        boolean news = "client_news".equals(d.get("type"));
        boolean test = "client_test".equals(d.get("type"));
        boolean confirmation = "client_confirmation".equals(d.get("type"));
        // Pushes of an unknown type, and any push while notifications are blocked, are dropped
        // before any network call.
        if (!enabled(c) || (!(news || test || confirmation || "client_reminder".equals(d.get("type"))))) return;
        // The id must be 1 to 18 digits: "42" passes, while "", "4a" and a 19-digit value return
        // here.
        String id = d.getOrDefault("delivery_id", ""); if (!id.matches("[0-9]{1,18}")) return;
        // The prefix comes from the type, and reminders fall through to "booking_". For example,
        // test id 42 gives "test_42", and a later push with the same key is ignored.
        String key = (test ? "test_" : news ? "news_" : confirmation ? "confirmation_" : "booking_") + id;
        if (prefs(c).getBoolean("received_" + key, false)) return;
        try {
            JSONObject r = request("wp-json/garage-client/v1/" + (test ? "connection" : news ? "news" : confirmation ? "confirmation" : "notice"),
                new JSONObject().put("secret", secret(c)).put("delivery_id", id).toString(),
                "application/json", null);
            // The server must return valid=true and an expires_ts, in epoch seconds, later than
            // now. For example, expires_ts 1000 at a current time of 1001 drops the push silently.
            if (!r.optBoolean("valid") || r.optLong("expires_ts") <= System.currentTimeMillis() / 1000) return;
            channel(c);
            // News opens the news screen, and every other type opens bookings. SINGLE_TOP with
            // CLEAR_TOP reuses a running MainActivity instead of stacking a new one.
            Intent open = new Intent(c, MainActivity.class).putExtra(news ? "open_news" : "open_bookings", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // key.hashCode is both the request code and the notification id, so a repeat of the
            // same key replaces its notification and PendingIntent.
            PendingIntent p = PendingIntent.getActivity(c, key.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The collapsed text turns newlines into spaces, the expanded style shows the full
            // body, and private visibility hides the content on the lock screen.
            Notification n = new Notification.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(r.getString("title")).setContentText(r.getString("body").replace('\n', ' '))
                .setStyle(new Notification.BigTextStyle().bigText(r.getString("body"))).setContentIntent(p).setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PRIVATE).build();
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify("garage-client", key.hashCode(), n);
            // The marker is set only after notify succeeds, so a failed fetch or build lets a
            // later push with the same id try again.
            prefs(c).edit().putBoolean("received_" + key, true).apply();
        } catch (Exception ignored) {}
    }
}
