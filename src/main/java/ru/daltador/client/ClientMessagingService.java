/*
 * Hands Firebase messaging callbacks to ClientPush: a refreshed token replaces the stored "fcm"
 * value that bind sends, and each message's data map goes to receive.
 */
package ru.daltador.client;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class ClientMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        ClientPush.prefs(this).edit().putString("fcm", token).apply();
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        ClientPush.receive(this, message.getData());
    }
}
