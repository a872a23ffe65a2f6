/*
 * Checks a version manifest on the portal and offers a browser download of a newer APK. check
 * skips automatic runs within 24 hours of the last successful check ("update_check" in the shared
 * preferences). It fetches the manifest on ClientPush.IO and requires the expected package and
 * download URL. It then compares version_code with the installed version and shows the result on
 * the UI thread. download lists installed browsers in a chooser aimed at the APK URL, and falls
 * back to a dialog that copies the link.
 */
package ru.daltador.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

final class ClientUpdates {
    /**
     * The only download URL a manifest may name; check rejects any other.
     */
    private static final String APK_URL = "https://client-portal.example/downloads/app-client.apk";

    /**
     * Each browser package is added once, even if it has several activities, and each intent is
     * addressed to it. An intent is kept only if that package can open the URL.
     */
    private static void download(Activity a) {
        ArrayList<Intent> intents = new ArrayList<>(); HashSet<String> packages = new HashSet<>();
        Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER);
        for (ResolveInfo r : a.getPackageManager().queryIntentActivities(probe, 0)) {
            if (r.activityInfo == null || !packages.add(r.activityInfo.packageName)) continue;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(APK_URL))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(r.activityInfo.packageName);
            if (i.resolveActivity(a.getPackageManager()) != null) intents.add(i);
        }
        if (!intents.isEmpty()) {
            // The first intent is the chooser target and the rest are passed as initial intents,
            // so every browser found is offered.
            Intent picker = Intent.createChooser(intents.remove(0), "Скачать обновление — выберите браузер");
            picker.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Intent[0]));
            // Returns on success; if the chooser cannot start, execution falls through to the
            // manual dialog.
            try { a.startActivity(picker); return; } catch (ActivityNotFoundException ignored) {}
        }
        new AlertDialog.Builder(a).setTitle("Скачать обновление").setMessage("Откройте Chrome или другой браузер вручную и вставьте ссылку. После скачивания откройте APK из папки «Загрузки» и установите поверх приложения.\n\n" + APK_URL)
        .setPositiveButton("Скопировать ссылку", (d,i)->{ android.content.ClipboardManager cm=(android.content.ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("Обновление Твой гараж", APK_URL)); Toast.makeText(a, "Ссылка скопирована — вставьте её в браузере", Toast.LENGTH_LONG).show(); })
        .setNegativeButton("Закрыть",null).show();
    }
    static void check(Activity a, boolean manual) {
        SharedPreferences p = ClientPush.prefs(a); long now = System.currentTimeMillis(), last = p.getLong("update_check", 0);
        // 86400000 ms is 24 hours. An automatic call 23 hours after the last stored check returns
        // here, while a manual call always proceeds.
        if (!manual && now - last < 86400000L) return;
        ClientPush.IO.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://client-portal.example/downloads/client-version.json").openConnection();
                c.setConnectTimeout(6000); c.setReadTimeout(6000); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
                JSONObject u;
                // A non-200 status throws and ends in the failure toast for manual checks.
                try { if (c.getResponseCode() != 200) throw new Exception(); u = new JSONObject(ClientPush.read(c.getInputStream())); }
                finally { c.disconnect(); }
                // Both fields must match exactly, otherwise the manifest is rejected like a
                // network error.
                if (!"ru.daltador.client".equals(u.optString("package")) || !APK_URL.equals(u.optString("download_url"))) throw new Exception();
                PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
                // Uses the long version code from API 28 and the int field before that.
                long current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
                // Stored only after a valid manifest, so failed checks are retried on the next
                // automatic call.
                p.edit().putLong("update_check", System.currentTimeMillis()).apply();
                // The activity may have closed during the request, so no dialog is attached to it.
                a.runOnUiThread(() -> { if (a.isFinishing() || a.isDestroyed()) return;
                    // Only a strictly higher version_code prompts. An equal or lower one shows a
                    // toast on manual checks and nothing otherwise.
                    if (u.optLong("version_code") > current) new AlertDialog.Builder(a).setTitle("Доступно обновление "+u.optString("version_name")).setMessage("Скачайте новую версию и установите поверх текущей. Ваши автомобили и записи сохранятся в аккаунте.\n\n"+u.optString("notes","")).setPositiveButton("Выбрать браузер и скачать",(d,i)->download(a)).setNegativeButton("Позже",null).show();
                    else if (manual) Toast.makeText(a,"Установлена актуальная версия",Toast.LENGTH_LONG).show(); });
            } catch (Exception e) { if (manual) a.runOnUiThread(() -> Toast.makeText(a,"Не удалось проверить обновления. Попробуйте позже.",Toast.LENGTH_LONG).show()); }
        });
    }
}
