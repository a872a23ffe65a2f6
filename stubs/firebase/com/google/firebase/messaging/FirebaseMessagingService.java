// Stand-in for Firebase's FirebaseMessagingService (see FirebaseApp): the service that the messaging
// client hands new tokens and incoming pushes to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
