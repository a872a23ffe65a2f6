// The app's start (README: mvn -q test -Dtest=Start): starts the portal's stand-in (stubs/portal),
// then Robolectric, its Android host here, creates ClientApplication and MainActivity from the
// manifest, as Android would. It does what the user and the cabinet page do after sign-in, hands the
// stand-in's pushes to the messaging service and prints what the user would see.
package ru.daltador.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Portal portal = new Portal(Path.of(System.getProperty("downloads", "stubs/portal/downloads")));
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Кабинет: " + shadowOf(a.web).getLastLoadedUrl());
        System.out.println("Токен этой установки: " + ClientPush.prefs(a).getString("fcm", ""));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CookieManager.getInstance().setCookie(LinkPolicy.INVITE_URL, portal.cookie);
        MainActivity.Bridge page = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("GarageClient");
        page.bind(portal.nonce);
        page.test(portal.nonce);
        ClientPush.IO.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        if (update != null) System.out.println("Окно: " + shadowOf(update).getTitle());
        System.out.println("Сообщение: " + ShadowToast.getTextOfLatestToast());
        for (Portal.Push p : portal.outbox) Robolectric.setupService(ClientMessagingService.class).onMessageReceived(new RemoteMessage(p.data()));
        for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("Уведомление: " + n.extras.getString(Notification.EXTRA_TITLE) + " — " + n.extras.getString(Notification.EXTRA_TEXT));
        portal.stop();
    }
}
