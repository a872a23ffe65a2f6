/*
 * Shows the garage cabinet in a full-screen WebView and uses LinkPolicy, through open, to sort
 * each link the page follows. A link can load in place, share the invite text, go to another app
 * or be dropped. Each launch or later intent loads the invite URL, with a section fragment that
 * page takes from the intent's extras. The page calls back through the GarageClient bridge to bind
 * this install for pushes, send a test notice or check for updates, passing its nonce and the
 * WebView's cookies.
 */
package ru.daltador.client;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
    /**
     * Package-private so the tests can reach the WebView's loaded URL, client and bridge through
     * Robolectric's shadows.
     */
    WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "GarageClient");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL, hence the negation of
                // open.
                return !open(url);
            }
        });
        setContentView(web);
        web.loadUrl(page(getIntent()));
        // ClientPush.enabled drops every push while this runtime permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        ClientUpdates.check(this, false);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later intent reloads the cabinet at the section it asks for, replacing whatever page
        // was open.
        web.loadUrl(page(intent));
    }

    // A notification's tap opens the cabinet at its news or bookings section.
    static String page(Intent i) {
        // Example: with both extras true the fragment is #news; with neither it is the bare
        // INVITE_URL.
        return LinkPolicy.INVITE_URL + (i.getBooleanExtra("open_news", false) ? "#news"
                : i.getBooleanExtra("open_bookings", false) ? "#bookings" : "");
    }

    // True when the WebView itself loads the link; the invite, external links and refused ones stay out.
    boolean open(String url) {
        if (LinkPolicy.inviteAction(url)) {
            // Only the fixed invite text is shared, nothing from the URL, and the chooser gets no
            // title.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, LinkPolicy.INVITE_TEXT), null));
        } else if (LinkPolicy.internal(url)) {
            return true;
        } else if (LinkPolicy.external(url)) {
            // With no app to take the link, the tap is dropped and the link still does not load in
            // place.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException ignored) {}
        }
        return false;
    }

    // The cabinet page calls these after sign-in, with the nonce it holds.
    final class Bridge {
        /**
         * These run on the WebView's own background thread, not the main thread.
         */
        @JavascriptInterface public void bind(String nonce) { ClientPush.bind(MainActivity.this, nonce, cookie()); }
        @JavascriptInterface public void test(String nonce) { ClientPush.bind(MainActivity.this, nonce, cookie(), true); }
        @JavascriptInterface public void checkUpdates() { ClientUpdates.check(MainActivity.this, true); }
    }

    /**
     * CookieManager gives null when the WebView holds no cookie for this URL.
     */
    static String cookie() { return CookieManager.getInstance().getCookie(LinkPolicy.INVITE_URL); }
}
