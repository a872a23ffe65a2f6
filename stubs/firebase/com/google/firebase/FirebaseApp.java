// Stand-in for Firebase's FirebaseApp (firebase-messaging is served only as an AAR and needs Google
// Play services, which can't be had here): keeps this process's default app.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();
    private final Context context;

    private FirebaseApp(Context context) { this.context = context; }

    public static synchronized List<FirebaseApp> getApps(Context c) { return new ArrayList<>(APPS); }

    public static synchronized FirebaseApp initializeApp(Context c, FirebaseOptions options) {
        if (!APPS.isEmpty()) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        FirebaseApp app = new FirebaseApp(c.getApplicationContext());
        APPS.add(app);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        if (APPS.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return APPS.get(0);
    }

    public Context getApplicationContext() { return context; }
}
