/*
 * Runs push setup once, each time the app process starts.
 */
package ru.daltador.client;

import android.app.Application;

public final class ClientApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        ClientPush.initialize(this);
    }
}
