/*
 * Robolectric tests of the app's start-up state, token storage, MainActivity's link routing and
 * LinkPolicy's rules. The start-up test expects the application to have created the notification
 * channel, install secret and token before the test body runs. The routing test drives the
 * activity's own WebViewClient and reads the activities it starts.
 */
package ru.daltador.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void startSetsUpChannelSecretAndToken() {
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(ClientPush.CHANNEL));
        String secret = ClientPush.prefs(app).getString("install_secret", "");
        // The install secret is 64 lowercase hex characters, i.e. 32 bytes.
        assertTrue(secret.matches("[0-9a-f]{64}"));
        assertFalse(ClientPush.prefs(app).getString("fcm", "").isEmpty());
        // Setting registered and then starting again checks that a second initialize keeps both
        // the secret and the registration flag.
        ClientPush.prefs(app).edit().putBoolean("registered", true).commit();
        ClientPush.initialize(app);
        assertEquals(secret, ClientPush.secret(app));
        assertTrue(ClientPush.prefs(app).getBoolean("registered", false));
    }

    @Test public void newTokenIsStored() {
        // The service stores a new token under the same fcm key that the start-up test reads.
        Robolectric.setupService(ClientMessagingService.class).onNewToken("new-token");
        assertEquals("new-token", ClientPush.prefs(app).getString("fcm", ""));
    }

    @Test public void cabinetRoutesLinksAndOpensNotices() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        ShadowActivity shadow = shadowOf(a);
        while (shadow.getNextStartedActivity() != null) continue;
        assertEquals(LinkPolicy.INVITE_URL, shadowOf(a.web).getLastLoadedUrl());
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // The invite needs this exact URL; one more query parameter makes it an ordinary link, as
        // linkPolicyRules shows.
        assertTrue(client.shouldOverrideUrlLoading(a.web, LinkPolicy.INVITE_URL + "?garage_action=invite"));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent carries the invite
        // text.
        assertEquals(LinkPolicy.INVITE_TEXT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // False means a cabinet page under INVITE_URL loads inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(a.web, LinkPolicy.INVITE_URL + "bookings/"));
        assertTrue(client.shouldOverrideUrlLoading(a.web, "tel:+7(900)123-45-67"));
        // The tel link reaches the viewing app as given, punctuation included.
        assertEquals(Uri.parse("tel:+7(900)123-45-67"), shadow.getNextStartedActivity().getData());
        // Plain http to the portal's own host is neither internal (which needs https) nor
        // external, so it is blocked and nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(a.web, "http://client-portal.example/"));
        assertNull(shadow.getNextStartedActivity());
        // A new intent with open_news reloads the cabinet at its #news section.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("open_news", true));
        assertEquals(LinkPolicy.INVITE_URL + "#news", shadowOf(a.web).getLastLoadedUrl());
    }

    @Test public void linkPolicyRules() {
        // The host is matched regardless of case, and an explicit port 443 is accepted.
        assertTrue(LinkPolicy.internal("https://CLIENT-PORTAL.example:443/kabinet/"));
        // Admin pages, the APK download, paths escaping via "..", user info, other ports and plain
        // http are all kept out of the WebView.
        assertFalse(LinkPolicy.internal("https://client-portal.example/wp-admin/"));
        assertFalse(LinkPolicy.internal("https://client-portal.example/downloads/app-client.apk"));
        assertFalse(LinkPolicy.internal("https://client-portal.example/kabinet/../wp-admin/"));
        assertFalse(LinkPolicy.internal("https://user@client-portal.example/"));
        assertFalse(LinkPolicy.internal("https://client-portal.example:8443/"));
        assertFalse(LinkPolicy.internal("http://client-portal.example/"));
        assertFalse(LinkPolicy.inviteAction(LinkPolicy.INVITE_URL + "?garage_action=invite&from=app"));
        assertTrue(LinkPolicy.external("https://maps.example/route"));
        assertFalse(LinkPolicy.external("https://user@maps.example/"));
        // Percent-encoded spaces in a phone number pass; a short number or one with an extension
        // does not.
        assertTrue(LinkPolicy.external("tel:+7%20900%20123-45-67"));
        assertFalse(LinkPolicy.external("tel:1234"));
        assertFalse(LinkPolicy.external("tel:+7900123456;ext=1"));
        // This navigator scheme passes only for building a route; showing a point is refused.
        assertTrue(LinkPolicy.external("yandexnavi://build_route_on_map?lat_to=55.7&lon_to=37.6"));
        assertFalse(LinkPolicy.external("yandexnavi://show_point_on_map?lat=55.7"));
        assertFalse(LinkPolicy.external("javascript:alert(1)"));
    }
}
