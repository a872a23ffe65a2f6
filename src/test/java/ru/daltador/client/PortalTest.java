/*
 * Robolectric tests that run the app against an in-process Portal. Each test signs in with the
 * Portal's cookie and nonce, then calls the page's GarageClient bridge. It waits for background
 * work with drain, then checks preferences, toasts, dialogs, started activities and notifications.
 * Pushes reach ClientMessagingService either from the Portal's outbox through deliver, or forged
 * through push. The JSON written by version is the file the update checks fetch from the Portal's
 * downloads folder, so rewriting it changes what they find.
 */
package ru.daltador.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * Points at the Portal's own host, so the version file's link passes the same-host check that
     * updateChecks tests with another host.
     */
    private static final String APK = "https://client-portal.example/downloads/app-client.apk";
    @Rule public TemporaryFolder files = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Portal portal;
    private MainActivity a;
    private MainActivity.Bridge bridge;

    /**
     * The version file is written before the activity starts, so onCreate's update check already
     * finds code 18 and shows the offer dialog that the update tests read.
     */
    @Before public void signIn() throws Exception {
        version("ru.daltador.client", 18, APK);
        portal = new Portal(files.getRoot().toPath());
        a = Robolectric.setupActivity(MainActivity.class);
        notifications(true);
        CookieManager.getInstance().setCookie(LinkPolicy.INVITE_URL, portal.cookie);
        // The bridge object is the one the activity registered on its WebView under GarageClient.
        bridge = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("GarageClient");
        // Lets onCreate's update check finish before any test step.
        drain();
    }

    @After public void stop() { portal.stop(); }

    /**
     * Example: version("ru.daltador.client", 18, APK) writes
     * {"package":"ru.daltador.client","version_code":18,"version_name":"1.8","download_url":APK}.
     * The Portal serves this file under /downloads/ by its file name.
     */
    private void version(String pkg, long code, String link) throws Exception {
        Files.writeString(files.getRoot().toPath().resolve("client-version.json"), "{\"package\":\"" + pkg
                + "\",\"version_code\":" + code + ",\"version_name\":\"1.8\",\"download_url\":\"" + link + "\"}");
    }

    /**
     * Waits for an empty task on ClientPush.IO, then runs the main looper's pending work, where
     * the toasts and dialogs these tests read appear.
     */
    private void drain() throws Exception {
        ClientPush.IO.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void notifications(boolean on) {
        if (on) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private boolean registered() { return ClientPush.prefs(app).getBoolean("registered", false); }

    private String toast() { return ShadowToast.getTextOfLatestToast().toString(); }

    /**
     * Builds a message straight for the service, skipping the Portal's outbox, so a test can forge
     * any type and delivery id.
     */
    private void push(String type, String id) {
        Robolectric.setupService(ClientMessagingService.class).onMessageReceived(new RemoteMessage(Map.of("type", type, "delivery_id", id)));
    }

    private void deliver() {
        for (Portal.Push p : portal.outbox) {
            // Each queued push must be addressed to the token this install currently holds.
            assertEquals(ClientPush.prefs(app).getString("fcm", ""), p.token());
            Robolectric.setupService(ClientMessagingService.class).onMessageReceived(new RemoteMessage(p.data()));
        }
        // Cleared so that a later deliver call does not hand the same pushes over again.
        portal.outbox.clear();
    }

    private NotificationManager manager() { return app.getSystemService(NotificationManager.class); }

    /**
     * A bind with notifications off leaves the install unregistered. After a registered bind, a
     * refused nonce also resets the local flag to false.
     */
    @Test public void bindRegistersWhileNotificationsAreOn() throws Exception {
        bridge.bind(portal.nonce); drain();
        assertTrue(registered());
        notifications(false);
        bridge.bind(portal.nonce); drain();
        assertFalse(registered());
        notifications(true);
        bridge.bind(portal.nonce); drain();
        bridge.bind("wrong-nonce"); drain();
        assertFalse(registered());
    }

    /**
     * A test notice succeeds only with the right nonce and a stored token. Once the fcm token is
     * removed, the app refuses and nothing is queued.
     */
    @Test public void testNoticeIsSentAndShown() throws Exception {
        bridge.test(portal.nonce); drain();
        assertTrue(toast().startsWith("Проверка отправлена"));
        deliver();
        assertEquals("Проверка уведомлений", shadowOf(manager()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        bridge.test("wrong-nonce"); drain();
        assertTrue(toast().startsWith("Проверка не отправлена"));
        ClientPush.prefs(app).edit().remove("fcm").commit();
        bridge.test(portal.nonce); drain();
        assertTrue(toast().startsWith("Телефон ещё подключается"));
        assertTrue(portal.outbox.isEmpty());
    }

    @Test public void eachPushTypeShowsItsNotice() throws Exception {
        bridge.bind(portal.nonce); drain();
        // One hour ahead, so no delivery has expired when it is checked.
        long later = System.currentTimeMillis() / 1000 + 3600;
        Set<String> types = Set.of("client_news", "client_test", "client_confirmation", "client_reminder"), shown = new HashSet<>();
        // Each title is set to its type, so a shown notification's title tells which type it came
        // from.
        for (String type : types) portal.queue(type, ClientPush.secret(app), type, "Текст", later);
        deliver();
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            String type = n.extras.getString(Notification.EXTRA_TITLE);
            shown.add(type);
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            // News taps open the news section; every other type opens bookings.
            assertEquals(type.equals("client_news"), tap.getBooleanExtra("open_news", false));
            assertEquals(!type.equals("client_news"), tap.getBooleanExtra("open_bookings", false));
        }
        assertEquals(types, shown);
    }

    @Test public void pushesThatMustNotShowAreDropped() throws Exception {
        bridge.bind(portal.nonce); drain();
        String secret = ClientPush.secret(app);
        long now = System.currentTimeMillis() / 1000;
        // Delivery ids count up from 1, so expired is 1, reminder 2 and news 3. The expired one
        // ends at the current second and shows nothing.
        long expired = portal.queue("client_confirmation", secret, "Запись подтверждена", "Текст", now);
        long reminder = portal.queue("client_reminder", secret, "Напоминание", "Текст", now + 3600);
        long news = portal.queue("client_news", secret, "Новости", "Текст", now + 3600);
        push("client_confirmation", "" + expired);
        // Each of these shows nothing: a news id sent as a confirmation, an unknown type, an id
        // with leading zeros such as "0000000000000000003", and an id with a plus sign.
        push("client_confirmation", "" + news);
        push("client_promo", "" + reminder);
        push("client_news", "000000000000000000" + news);
        push("client_news", "+" + news);
        // Even a valid push is not shown while notifications are off.
        notifications(false);
        push("client_news", "" + news);
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
        notifications(true);
        push("client_news", "" + news);
        // With permission back, the same valid push shows exactly once.
        assertEquals(1, shadowOf(manager()).getAllNotifications().size());
        manager().cancelAll();
        // After the notice is cancelled, the same delivery id does not show again.
        push("client_news", "" + news);
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }

    /**
     * In this setup a version_code of 17 counts as current and 18 as an update, and only this
     * app's package is accepted.
     */
    @Test public void updateChecks() throws Exception {
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступно обновление 1.8", shadowOf(offer).getTitle().toString());
        ClientUpdates.check(a, false); drain();
        // A repeated start-up check opens no second dialog; the first offer stays the latest.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        version("ru.daltador.client", 17, APK);
        bridge.checkUpdates(); drain();
        assertEquals("Установлена актуальная версия", toast());
        version("ru.other.client", 18, APK);
        bridge.checkUpdates(); drain();
        assertTrue(toast().startsWith("Не удалось проверить обновления"));
        version("ru.daltador.client", 18, "https://other.example/app.apk");
        bridge.checkUpdates(); drain();
        // A download link on another host is ignored: no new dialog appears.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void downloadOpensABrowserOrGivesTheLink() throws Exception {
        // With no browser installed, accepting the offer opens the manual download dialog.
        // Accepting that one copies the APK link to the clipboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); drain();
        AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Скачать обновление", shadowOf(manual).getTitle().toString());
        manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); drain();
        assertEquals(APK, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        // Registers one browser both as the default browser app and as a handler for viewing the
        // APK URL. After that, accepting the offer starts a chooser aimed at that browser's
        // package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER), browser);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(APK))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage("org.example.browser"), browser);
        bridge.checkUpdates(); drain();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); drain();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("org.example.browser", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
    }
}
