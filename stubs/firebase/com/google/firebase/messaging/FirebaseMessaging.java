// Stand-in for Firebase's FirebaseMessaging (see FirebaseApp): this install's token, made once at
// random and kept in the app's storage, so it stays the same across starts.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private final Context context;

    private FirebaseMessaging(Context context) { this.context = context; }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences p = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
            String token = p.getString("token", "");
            if (token.isEmpty()) {
                token = UUID.randomUUID().toString();
                p.edit().putString("token", token).commit();
            }
            return new Task<>(token);
        }
    }
}
