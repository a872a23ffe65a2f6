// The app's start (README: mvn -q test -Dtest=Start): Robolectric, its Android host here, creates
// ClientApplication and MainActivity from the manifest, as Android would; this prints what they show.
package ru.daltador.client;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Кабинет: " + shadowOf(a.web).getLastLoadedUrl());
        System.out.println("Токен этой установки: " + ClientPush.prefs(a).getString("fcm", ""));
    }
}
