/*
 * Turns custom-scheme navigations from the embedded web UI into native actions and keeps the
 * WebView's page state in step with the host activity. shouldOverrideUrlLoading matches each URL
 * by prefix, runs the matching action and returns true, or hands the URL to the Capacitor bridge
 * superclass. The actions include saving preferences, switching kiosk lock, USB helpers, immersive
 * mode and screen-on, downloading and launching a signature-checked update package, restarting and
 * printing. onPageStarted and onPageFinished inject JavaScript objects that wrap the ElreviaBridge
 * plugin, record the last real URL and business slug, and apply per-URL fullscreen; onPageFinished
 * also fills the settings page and fetches update info on a worker thread. The error callbacks
 * share the activity's hasLoadError, lastLoadedUrl and hasEverRenderedRealPage fields to choose
 * between the packaged boot page, an offline card and a delayed retry.
 */
package com.elrevia.vendor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

// ── WebViewClient that intercepts elrevia:// URLs ──
class ElreviaWebViewClient extends BridgeWebViewClient {
    /**
     * Owning activity; every handler below reads or changes its fields (kioskActive,
     * lastLoadedUrl, hasLoadError, hasEverRenderedRealPage, serialScanner, keypadAwake), calls its
     * window and lock-task methods, and uses it as the Context for preferences, the package
     * manager and system services.
     */
    final MainActivity mainActivity;

    /**
     * The bridge goes to BridgeWebViewClient so that any URL this class does not claim still gets
     * Capacitor's default routing through the super calls.
     */
    ElreviaWebViewClient(MainActivity mainActivity, Bridge bridge) {
        super(bridge);
        this.mainActivity = mainActivity;
    }

    // An update package must carry this app's package name and signing certificate
    private boolean isOwnUpdateApk(File apk) {
        // Reads the archive's package info from the file, compares its package name with the
        // running app's, then compares the two signer sets. It returns false when the archive
        // cannot be parsed (null info), when the names differ, when the archive has no signers or
        // the installed app's signers are null, and on any exception such as
        // NameNotFoundException. Callers can therefore treat false as "do not install" without
        // handling errors themselves.
        try {
            PackageManager pm = mainActivity.getPackageManager();
            String pkg = mainActivity.getPackageName();
            // API 28 (P) added GET_SIGNING_CERTIFICATES and signingInfo; older releases only fill
            // the legacy signatures array. The flag must agree with the branch taken in signersOf,
            // or the field it reads stays null and the check fails.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), flags);
            if (archive == null || !pkg.equals(archive.packageName)) return false;
            Signature[] apkSigners = signersOf(archive);
            Signature[] appSigners = signersOf(pm.getPackageInfo(pkg, flags));
            // Compared as sets, so signer order and duplicates do not matter. For example, apk {A}
            // against app {A} passes, while apk {A,B} against app {A} fails. The length check
            // rejects an unsigned archive, whose empty set would otherwise equal an empty app set.
            return apkSigners != null && apkSigners.length > 0 && appSigners != null
                && new HashSet<>(Arrays.asList(apkSigners)).equals(new HashSet<>(Arrays.asList(appSigners)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the current content signers on API 28 and above, or null when signingInfo is absent.
     * Below that it returns the legacy signatures array, which may also be null, so callers must
     * null-check the result.
     */
    private static Signature[] signersOf(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : null;
        }
        return info.signatures;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Each branch below matches with startsWith on the full URL string, checked in order, so a
        // longer URL that begins with a listed prefix is handled by that branch. Every handled
        // branch returns true so the WebView never tries to load the custom scheme itself.
        String url = request.getUrl().toString();

        // Back to main app
        if (url.startsWith("elrevia://back")) {
            // Navigates to the local server's root page in place of the custom URL.
            view.loadUrl("http://localhost:3003/");
            return true;
        }

        // Clear all settings, go to setup
        if (url.startsWith("elrevia://disconnect")) {
            // clear() removes every key in elrevia_prefs, including screen_on, fullscreen,
            // serial_scanner, keypad_awake, waiter_online and the stored business and device
            // fields. The encrypted kiosk store is a separate file and is not touched here.
            SharedPreferences main = mainActivity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE);
            main.edit().clear().apply();
            // The reconfigure=1 query is passed to the page loaded from the Capacitor asset
            // origin.
            view.loadUrl("https://localhost/?reconfigure=1");
            return true;
        }

        // ── Native bridge URLs ──

        // Save waiter online status
        if (url.startsWith("elrevia://waiter-online")) {
            // Any value other than the literal "0" counts as online, including a missing parameter
            // (null). So "?on=1" and "?" both store true, and only "?on=0" stores false.
            boolean isOnline = !"0".equals(Uri.parse(url).getQueryParameter("on"));
            mainActivity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("waiter_online", isOnline).apply();
            return true;
        }

        // Enable kiosk mode, or disable it with the saved PIN
        if (url.startsWith("elrevia://kiosk")) {
            // Only action=enable turns kiosk on. Any other action, or no action at all, is treated
            // as a disable attempt that must present the saved PIN.
            Uri kioskUri = Uri.parse(url);
            String action = kioskUri.getQueryParameter("action");
            String pin = kioskUri.getQueryParameter("pin");
            try {
                SharedPreferences securePrefs;
                try {
                    // Opens the encrypted store with an AES256-GCM master key. If the keystore or
                    // the file cannot be opened, the handler falls back to plain elrevia_prefs so
                    // kiosk mode still works. onPageFinished builds the same store with the same
                    // fallback, so both places read and write the same kiosk_enabled value.
                    MasterKey masterKey = new MasterKey.Builder(mainActivity)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();
                    securePrefs = EncryptedSharedPreferences.create(
                        mainActivity,
                        "elrevia_secure_prefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );
                } catch (Exception e) {
                    securePrefs = mainActivity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE);
                }
                if ("enable".equals(action)) {
                    // The PIN is stored exactly as received and is null when the URL has no pin
                    // parameter; that null is written as the saved PIN.
                    securePrefs.edit().putBoolean("kiosk_enabled", true)
                        .putString("kiosk_pin", pin).apply();
                    // The in-memory flag and keep-screen-on flag are set first. startLockTask can
                    // throw when the app is not allowed to pin, and that exception is swallowed so
                    // the hardware lock and the UI toggle still run.
                    mainActivity.kioskActive = true;
                    mainActivity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        mainActivity.startLockTask();
                    } catch (Exception ignored) {}
                    mainActivity.applyKioskHardwareLock();
                    // WebView methods must run on the UI thread, so the toggle's 'on' class is
                    // added through runOnUiThread.
                    mainActivity.runOnUiThread(() -> view.evaluateJavascript(
                        "document.getElementById('toggle-kiosk').classList.add('on')", null));
                    return true;
                }
                // The default "" is returned when no PIN was ever saved. A null pin from the URL
                // never matches because of the null check. Example: with saved "1234", pin=1234
                // disables kiosk, while pin=12 falls through to the wrong-PIN script.
                String savedPin = securePrefs.getString("kiosk_pin", "");
                if (pin != null && pin.equals(savedPin)) {
                    // Only the enabled flag is cleared; the saved PIN stays in the store for the
                    // next enable.
                    securePrefs.edit().putBoolean("kiosk_enabled", false).apply();
                    mainActivity.kioskActive = false;
                    // Keep the screen on if the user asked for it separately
                    if (!mainActivity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE).getBoolean("screen_on", false)) {
                        mainActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    try {
                        // Failures to leave lock task mode are ignored so that the brightness lock
                        // is still released and the toggle still updates.
                        mainActivity.stopLockTask();
                    } catch (Exception ignored) {}
                    mainActivity.releaseKioskBrightnessLock();
                    mainActivity.runOnUiThread(() -> view.evaluateJavascript(
                        "document.getElementById('toggle-kiosk').classList.remove('on')", null));
                    return true;
                }
                // Wrong PIN: the script shows the error text, empties the input and reopens the
                // PIN modal (display flex) so the user can retry.
                mainActivity.runOnUiThread(() -> view.evaluateJavascript(
                    "document.getElementById('pin-error').textContent='Wrong PIN';document.getElementById('pin-error').style.display='block';document.getElementById('pin-input').value='';document.getElementById('pin-modal').style.display='flex';", null));
                return true;
            } catch (Exception e) {
                // Single quotes are stripped from the message so it cannot end the alert's quoted
                // JS string early; the toString fallback covers exceptions without a message.
                mainActivity.runOnUiThread(() -> view.evaluateJavascript(
                    "alert('Kiosk error: " + (e.getMessage() != null ? e.getMessage() : e.toString()).replace("'", "") + "')", null));
                return true;
            }
        }

        // Toggle serial/HID barcode scanner (passive reader)
        if (url.startsWith("elrevia://serialscanner")) {
            // The flag is found by substring, not by parsing the query: "enabled=false", a missing
            // parameter or any other text gives false.
            boolean enabled = url.contains("enabled=true");
            mainActivity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("serial_scanner", enabled).apply();
            // The static mode flag and the preference change at once, before the scanner itself is
            // started or stopped on the UI thread.
            MainActivity.serialScannerMode = enabled;
            // The scanner is created lazily and reused while enabled. On disable it is stopped and
            // nulled, so the next enable builds a fresh instance. Failures are only logged; the
            // preference written above is not rolled back.
            mainActivity.runOnUiThread(() -> {
                try {
                    if (enabled) {
                        if (mainActivity.serialScanner == null) {
                            mainActivity.serialScanner = new UsbSerialScanner(mainActivity);
                        }
                        mainActivity.serialScanner.start();
                    } else {
                        if (mainActivity.serialScanner != null) {
                            mainActivity.serialScanner.stop();
                            mainActivity.serialScanner = null;
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.w("UsbSerialScan", "toggle failed: " + e.getMessage());
                }
            });
            return true;
        }

        // Toggle USB keypad keep-alive
        if (url.startsWith("elrevia://keypadawake")) {
            // Same substring rule as the serial scanner toggle: only "enabled=true" turns the
            // keep-alive on.
            boolean enabled = url.contains("enabled=true");
            mainActivity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("keypad_awake", enabled).apply();
            mainActivity.runOnUiThread(() -> {
                try {
                    if (enabled) {
                        if (mainActivity.keypadAwake == null) {
                            mainActivity.keypadAwake = new UsbKeyboardKeepAlive(mainActivity);
                        }
                        // start runs before the interactive permission request, so the helper is
                        // already running when the USB permission prompt appears.
                        mainActivity.keypadAwake.start();
                        // Also request USB permission interactively
                        mainActivity.keypadAwake.requestPermissionInteractive();
                    } else {
                        // Disabling stops and drops the instance; a later enable constructs a new
                        // one.
                        if (mainActivity.keypadAwake != null) {
                            mainActivity.keypadAwake.stop();
                            mainActivity.keypadAwake = null;
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.w("UsbKbdAwake", "toggle failed: " + e.getMessage());
                }
            });
            return true;
        }

        // Save fullscreen pref
        if (url.startsWith("elrevia://fullscreen")) {
            // Stored as the string "true" or "false", not as a boolean. onPageFinished reads it
            // with getString and compares to "true", so changing the type here would break that
            // read.
            boolean enabled = url.contains("enabled=true");
            mainActivity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE)
                .edit().putString("fullscreen", enabled ? "true" : "false").apply();
            mainActivity.runOnUiThread(() -> {
                if (enabled) mainActivity.enableImmersiveMode();
                else mainActivity.disableImmersiveMode();
            });
            return true;
        }

        // Save screen-on pref
        if (url.startsWith("elrevia://screenon")) {
            // screen_on is also read by the kiosk disable branch, which keeps FLAG_KEEP_SCREEN_ON
            // set while this preference is true.
            boolean enabled = url.contains("enabled=true");
            mainActivity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("screen_on", enabled).apply();
            mainActivity.runOnUiThread(() -> {
                if (enabled) mainActivity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else mainActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
            return true;
        }

        // Open Android home app settings (set launcher)
        if (url.startsWith("elrevia://homeapp")) {
            try {
                // When no activity handles ACTION_HOME_SETTINGS, startActivity throws, and the
                // page gets an alert with manual menu directions instead.
                mainActivity.startActivity(new Intent(android.provider.Settings.ACTION_HOME_SETTINGS));
            } catch (Exception e) {
                mainActivity.runOnUiThread(() -> view.evaluateJavascript(
                    "alert('Open Android Settings > Apps > Default Apps > Home App')", null));
            }
            return true;
        }

        // Download and install APK update
        if (url.startsWith("elrevia://download")) {
            try {
                String downloadUrl = java.net.URLDecoder.decode(url.replace("elrevia://download?url=", ""), "UTF-8");
                // The transfer runs on a new thread because this callback is on the UI thread,
                // where Android refuses network access. Every WebView call from the thread is
                // posted back with runOnUiThread.
                new Thread(() -> {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
                        // Allows 30 s to connect and 60 s of silence on each read before an
                        // exception ends the download through the outer catch.
                        conn.setConnectTimeout(30000);
                        conn.setReadTimeout(60000);
                        conn.connect();
                        // The length is -1 when the server sends no Content-Length. Progress
                        // events are then skipped and only the start and finish calls reach the
                        // page.
                        long totalBytes = conn.getContentLengthLong();
                        // The fixed cache path overwrites any earlier download. The install
                        // handler below reads this same file.
                        File tmpFile = new File(mainActivity.getCacheDir(), "update.apk");
                        try (InputStream in = conn.getInputStream();
                             FileOutputStream out = new FileOutputStream(tmpFile)) {
                            byte[] buffer = new byte[16384];
                            // lastPct starts at -1 so the first computed percentage, usually 0, is
                            // always sent.
                            int len, lastPct = -1; long done = 0;
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                                done += len;
                                if (totalBytes > 0) {
                                    // The math is done in long, so large files cannot overflow
                                    // int. Example: 1,048,576 of 4,194,304 bytes gives 25. An
                                    // update is posted only when the whole percentage changes, so
                                    // there are at most 101 calls however many 16 KB chunks
                                    // arrive.
                                    int pct = (int)(done * 100 / totalBytes);
                                    if (pct != lastPct) {
                                        lastPct = pct;
                                        // The lambda needs an effectively final copy because done
                                        // keeps changing in the loop.
                                        final long fdone = done;
                                        mainActivity.runOnUiThread(() -> view.evaluateJavascript(
                                            "window.__nugDownloadProgress&&window.__nugDownloadProgress(" + pct + "," + fdone + "," + totalBytes + ")", null));
                                    }
                                }
                            }
                        }
                        // Verification runs after try-with-resources has closed both streams, so
                        // the file is complete on disk. A rejected file is deleted, and the thrown
                        // IOException reaches the catch below, which reports it through
                        // __nugDownloadError.
                        if (!isOwnUpdateApk(tmpFile)) {
                            tmpFile.delete();
                            throw new java.io.IOException("package verification failed");
                        }
                        mainActivity.runOnUiThread(() -> {
                            try {
                                // Sets the page's progress to 100 before the system installer is
                                // opened.
                                view.evaluateJavascript("window.__nugDownloadProgress&&window.__nugDownloadProgress(100,1,1)", null);
                                // FileProvider builds a content URI under the authority
                                // packageName + ".fileprovider". If no provider with that
                                // authority covers the cache directory, getUriForFile throws and
                                // the message goes to __nugDownloadError.
                                Uri apkUri = FileProvider.getUriForFile(mainActivity,
                                    mainActivity.getPackageName() + ".fileprovider", tmpFile);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                // NEW_TASK is set for the installer launch, and
                                // GRANT_READ_URI_PERMISSION lets the installer read the content
                                // URI without access to the app's cache directory.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                mainActivity.startActivity(intent);
                            } catch (Exception e) {
                                view.evaluateJavascript("window.__nugDownloadError&&window.__nugDownloadError('" + (e.getMessage() != null ? e.getMessage().replace("'", " ") : "install failed") + "')", null);
                            }
                        });
                    } catch (Exception e) {
                        // Apostrophes are replaced with spaces so the message fits inside the
                        // single-quoted JS argument; a null message becomes "download failed".
                        String msg = e.getMessage() != null ? e.getMessage().replace("'", " ") : "download failed";
                        mainActivity.runOnUiThread(() -> view.evaluateJavascript(
                            "window.__nugDownloadError&&window.__nugDownloadError('" + msg + "')", null));
                    }
                }).start();
                // Tells the page at once that a download began (0 percent, 0 of 1 bytes), while
                // the worker thread is still connecting.
                mainActivity.runOnUiThread(() -> view.evaluateJavascript(
                    "window.__nugDownloadProgress&&window.__nugDownloadProgress(0,0,1)", null));
            } catch (Exception e) { /* ignore */ }
            return true;
        }

        // Install downloaded APK
        if (url.startsWith("elrevia://install")) {
            // Re-verifies the cached file before offering it. When the file is missing or fails
            // the package and signer check, nothing is launched and no error is sent to the page.
            mainActivity.runOnUiThread(() -> {
                try {
                    File tmpFile = new File(mainActivity.getCacheDir(), "update.apk");
                    if (tmpFile.exists() && isOwnUpdateApk(tmpFile)) {
                        Uri apkUri = FileProvider.getUriForFile(mainActivity,
                            mainActivity.getPackageName() + ".fileprovider", tmpFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mainActivity.startActivity(intent);
                    }
                } catch (Exception e) {
                    view.evaluateJavascript("window.__nugDownloadError&&window.__nugDownloadError('" + (e.getMessage() != null ? e.getMessage().replace("'", " ") : "install failed") + "')", null);
                }
            });
            return true;
        }

        // Restart the app (after update install)
        if (url.startsWith("elrevia://restart")) {
            mainActivity.runOnUiThread(() -> {
                try {
                    // The launch intent can be null when the package has no launcher activity;
                    // then no restart is scheduled, but the process is still killed below.
                    Intent launch = mainActivity.getPackageManager()
                        .getLaunchIntentForPackage(mainActivity.getPackageName());
                    if (launch != null) {
                        // CLEAR_TASK with NEW_TASK starts the relaunched activity in a fresh task.
                        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12
                        // and above.
                        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        android.app.PendingIntent pending = android.app.PendingIntent.getActivity(
                            mainActivity, 0, launch,
                            android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE
                        );
                        android.app.AlarmManager am = (android.app.AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
                        // RTC schedules against wall-clock time 500 ms ahead without waking the
                        // device, so the relaunch fires after the kill posted below.
                        am.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
                    }
                } catch (Exception e) {
                    android.util.Log.e("Elrevia", "Restart scheduling failed: " + e.getMessage());
                }
                // Small delay before kill so alarm is scheduled
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    // The kill runs 200 ms later on the main looper so the alarm call above has
                    // returned first. It happens whether or not scheduling succeeded. System.exit
                    // only runs if killProcess returns.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }, 200);
            });
            return true;
        }

        // Trigger Android print
        if (url.startsWith("elrevia://print")) {
            mainActivity.runOnUiThread(() -> {
                try {
                    // Uses the bridge's own WebView rather than the view parameter.
                    // createPrintDocumentAdapter has to be called on the UI thread, hence
                    // runOnUiThread. The page size is fixed at ISO A4.
                    android.print.PrintManager printManager =
                        (android.print.PrintManager) mainActivity.getSystemService(Context.PRINT_SERVICE);
                    WebView webView = mainActivity.getBridge().getWebView();
                    printManager.print("Elrevia Receipt",
                        webView.createPrintDocumentAdapter("Elrevia Receipt"),
                        new android.print.PrintAttributes.Builder()
                            .setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4)
                            .build()
                    );
                } catch (Exception e) {
                    android.util.Log.e("Elrevia", "Print failed: " + e.getMessage());
                }
            });
            return true;
        }

        // Open settings page (with current info injected)
        if (url.startsWith("elrevia://settings")) {
            // Read localStorage values from WebView before navigating
            view.evaluateJavascript(
                "JSON.stringify({b:localStorage.getItem('elrevia_business_name')||'',m:localStorage.getItem('elrevia_device_type')||'',s:localStorage.getItem('elrevia_device_slug')||''})",
                (result) -> {
                    // JSON.stringify yields a string, so evaluateJavascript hands back that string
                    // JSON-encoded, with outer quotes and escaped inner quotes. For example,
                    // "{\"b\":\"Cafe\",...}" becomes {"b":"Cafe",...} after the replace and the
                    // strip of the first and last characters.
                    try {
                        String json = result.replace("\\\"", "\"");
                        if (json.startsWith("\"")) json = json.substring(1, json.length() - 1);
                        JSONObject obj = new JSONObject(json);
                        // These three keys are the ones onPageFinished reads to fill the settings
                        // page; missing fields become "". On a parse failure only a log line is
                        // written and the settings page still opens.
                        mainActivity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE).edit()
                            .putString("business_name", obj.optString("b", ""))
                            .putString("device_mode", obj.optString("m", ""))
                            .putString("device_slug", obj.optString("s", ""))
                            .apply();
                    } catch (Exception e) {
                        android.util.Log.e("ElreviaVendor", "Read localStorage: " + e.getMessage());
                    }
                    // Navigation runs only after the preference edit. apply() updates the
                    // in-memory values at once, so the settings page's onPageFinished sees them
                    // even before the disk write ends.
                    mainActivity.runOnUiThread(() -> {
                        view.loadUrl("file:///android_asset/public/settings.html");
                    });
                }
            );
            // Returns at once; the navigation itself happens later, from the JS callback.
            return true;
        }

        // Any URL not matched above goes to Capacitor's default handling, which decides whether
        // the WebView loads it.
        return super.shouldOverrideUrlLoading(view, request);
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Runs before the slug and bridge work so the base class's page-start handling happens
        // first.
        super.onPageStarted(view, url, favicon);
        // Never record data: URLs as the last loaded page; keep tracking the
        // previous real URL instead.
        if (url != null && !url.startsWith("data:")) {
            mainActivity.lastLoadedUrl = url;
        }
        // Example: ".../shop/cafe-42/pos?x=1" gives slug "cafe-42" and mode "pos"; the second
        // group stops at '/', '?' or '#'. The slug "admin", a /shop/ URL without a second segment,
        // or a regex error clears the static slug without saving anything. Other non-data,
        // non-file URLs also clear it, while data: and file: pages leave the previous slug in
        // place.
        if (url != null && url.contains("/shop/")) {
            try {
                java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("/shop/([^/]+)/([^/?#]+)").matcher(url);
                if (m.find()) {
                    String slug = m.group(1);
                    String mode = m.group(2);
                    if (!slug.equals("admin")) {
                        MainActivity.currentBizSlug = slug;
                        // These writes overwrite the device_slug and device_mode that the settings
                        // handler copies from localStorage, so whichever runs last wins.
                        mainActivity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE)
                            .edit().putString("device_slug", slug)
                            .putString("device_mode", mode).apply();
                    } else {
                        MainActivity.currentBizSlug = "";
                    }
                } else {
                    MainActivity.currentBizSlug = "";
                }
            } catch (Exception e) {
                MainActivity.currentBizSlug = "";
            }
        } else if (url != null && !url.startsWith("data:") && !url.startsWith("file:")) {
            MainActivity.currentBizSlug = "";
        }
        // Bridge JS
        view.evaluateJavascript(
            "window.elreviaAndroid = { isAndroid: true," +
            "  getSavedAuth: () => window.Capacitor.Plugins.ElreviaBridge.getSavedAuth()," +
            "  saveAuth: (d) => window.Capacitor.Plugins.ElreviaBridge.saveAuth(d)," +
            "  clearAuth: () => window.Capacitor.Plugins.ElreviaBridge.clearAuth()," +
            "  refreshSession: () => window.Capacitor.Plugins.ElreviaBridge.refreshSession()," +
            "  getConfig: () => window.Capacitor.Plugins.ElreviaBridge.getConfig()," +
            "  setConfig: (k,v) => window.Capacitor.Plugins.ElreviaBridge.setConfig({key:k,value:v})," +
            "  printReceipt: (d) => window.Capacitor.Plugins.ElreviaBridge.printReceipt(d)," +
            "  printHtml: (title, html) => window.Capacitor.Plugins.ElreviaBridge.printHtml({title:title,html:html})," +
            "  printEditFiscal: (d) => window.Capacitor.Plugins.ElreviaBridge.printEditFiscal(d)," +
            "  printRawTcp: (d) => window.Capacitor.Plugins.ElreviaBridge.printRawTcp(d)," +
            "  scanPrinterPorts: (d) => window.Capacitor.Plugins.ElreviaBridge.scanPrinterPorts(d)," +
            "  checkForUpdate: () => window.Capacitor.Plugins.ElreviaBridge.checkForUpdate()," +
            "  downloadUpdate: (url) => window.Capacitor.Plugins.ElreviaBridge.downloadUpdate(url ? {url:url} : {})," +
            "  installUpdate: () => window.Capacitor.Plugins.ElreviaBridge.installUpdate ? window.Capacitor.Plugins.ElreviaBridge.installUpdate() : Promise.resolve(false)," +
            "  getAppVersion: async () => { const r = await window.Capacitor.Plugins.ElreviaBridge.getAppVersion(); return r.version; }," +
            "  setSystemVolume: (v) => window.Capacitor.Plugins.ElreviaBridge.setSystemVolume({volume:v})," +
            "  getSystemVolume: () => window.Capacitor.Plugins.ElreviaBridge.getSystemVolume()," +
            "  enableKioskMode: (pin) => window.Capacitor.Plugins.ElreviaBridge.enableKioskMode({pin:pin||'0000'})," +
            "  disableKioskMode: (pin) => window.Capacitor.Plugins.ElreviaBridge.disableKioskMode({pin:pin||''})," +
            "  forceDisableKiosk: () => window.Capacitor.Plugins.ElreviaBridge.forceDisableKiosk()," +
            "  getKioskStatus: () => window.Capacitor.Plugins.ElreviaBridge.getKioskStatus()," +
            "  setScreenBrightness: (b) => window.Capacitor.Plugins.ElreviaBridge.setScreenBrightness({brightness:b})," +
            "  getFCMToken: () => window.Capacitor.Plugins.ElreviaBridge.getFCMToken()," +
            "  openCashDrawer: () => window.Capacitor.Plugins.ElreviaBridge.openCashDrawer()," +
            "  playNewOrderSound: () => window.Capacitor.Plugins.ElreviaBridge.playNewOrderSound()," +
            "  stopNewOrderSound: () => window.Capacitor.Plugins.ElreviaBridge.stopNewOrderSound()" +
            " };" +
            // ElreviaDevice SDK with Cast & Music
            "var B = window.Capacitor && window.Capacitor.Plugins && window.Capacitor.Plugins.ElreviaBridge;" +
            "window.ElreviaDevice = {" +
            "  isNativeApp: true, version: '4.0.0'," +
            "  scanner: { open: (o) => B.openScanner(o||{}) }," +
            "  location: {" +
            "    getCurrent: () => B.getCurrentLocation()," +
            "    startUpdates: (i) => B.startLocationUpdates({interval:i||5000})," +
            "    stopUpdates: () => B.stopLocationUpdates()" +
            "  }," +
            "  biometric: { authenticate: (r) => B.authenticate({reason:r||'Authenticate'}) }," +
            "  nfc: { isAvailable: () => B.isNfcAvailable() }," +
            "  device: { getInfo: () => B.getDeviceInfo() }," +
            "  network: { getStatus: () => B.getNetworkStatus() }," +
            "  haptics: { vibrate: (p) => B.vibrate(Array.isArray(p)?{pattern:p}:{duration:p||100}) }," +
            "  printer: {" +
            "    print: (d) => B.printReceipt(d)," +
            "    openCashDrawer: () => B.openCashDrawer()" +
            "  }," +
            "  kiosk: {" +
            "    enable: (pin) => B.enableKioskMode({pin:pin||'0000'})," +
            "    disable: (pin) => B.disableKioskMode({pin:pin||''})," +
            "    forceDisable: () => B.forceDisableKiosk()," +
            "    getStatus: () => B.getKioskStatus()" +
            "  }," +
            "  audio: {" +
            "    setVolume: (v) => B.setSystemVolume({volume:v})," +
            "    getVolume: () => B.getSystemVolume()" +
            "  }," +
            "  display: { setBrightness: (b) => B.setScreenBrightness({brightness:b}) }," +
            "  auth: {" +
            "    get: () => B.getSavedAuth()," +
            "    save: (d) => B.saveAuth(d)," +
            "    clear: () => B.clearAuth()" +
            "  }," +
            "  update: {" +
            "    check: () => B.checkForUpdate()," +
            "    download: (url) => B.downloadUpdate(url?{url:url}:{})" +
            "  }," +
            "  fcm: { getToken: () => B.getFCMToken() }," +
            "  sound: {" +
            "    playNewOrder: () => B.playNewOrderSound()," +
            "    stopNewOrder: () => B.stopNewOrderSound()" +
            "  }," +
            "  music: {" +
            "    play: (o) => B.musicPlay(o||{})," +
            "    pause: () => B.musicPause()," +
            "    resume: () => B.musicResume()," +
            "    stop: () => B.musicStop()," +
            "    seek: (ms) => B.musicSeek({ms: ms||0})," +
            "    setVolume: (v) => B.musicSetVolume({volume: v})," +
            "    getState: () => B.musicGetState()," +
            "    listOutputs: () => B.musicListOutputs()," +
            "    setOutput: (id) => B.musicSetOutput({deviceId: (id==null? -1 : id)})," +
            "    cacheTrack: (o) => B.musicCacheTrack(o||{})," +
            "    isCached: (id) => B.musicIsCached({trackId: id||''})," +
            "    pickLocal: () => B.musicPickLocal()," +
            "    onEnded: (cb) => B.addListener('musicEnded', cb)," +
            "    onPrepared: (cb) => B.addListener('musicPrepared', cb)," +
            "    castList: () => B.castList()," +
            "    castConnect: (routeId) => B.castConnect({routeId: routeId||''})," +
            "    castLoadMedia: (o) => B.castLoadMedia(o||{})," +
            "    castPlay: () => B.castPlay()," +
            "    castPause: () => B.castPause()," +
            "    castStop: () => B.castStop()," +
            "    castSeek: (ms) => B.castSeek({ms: ms||0})," +
            "    castSetVolume: (v) => B.castSetVolume({volume: v})," +
            "    castDisconnect: () => B.castDisconnect()," +
            "    castGetState: () => B.castGetState()" +
            "  }" +
            " };" +
            // window.elreviaScanner for HTML pages
            "window.elreviaScanner = {" +
            "  isAvailable: function(){ return true; }," +
            "  scanWithCamera: function(){ return B.scanWithCamera(); }," +
            "  setNativeEnabled: function(v){ return B.setNativeScannerEnabled({enabled:!!v}); }" +
            "};"
        , null);
        // Inject stored FCM token
        String fcmToken = mainActivity.getSharedPreferences("elrevia_fcm", Context.MODE_PRIVATE)
            .getString("fcm_token", null);
        // The token comes from the Firebase listener at the end of onPageFinished, which saves it
        // in elrevia_fcm. Injecting it here gives the new page the token before a fresh fetch
        // finishes. On the first launch nothing has been saved yet, so nothing is injected.
        if (fcmToken != null) {
            view.evaluateJavascript(
                "window.__elrevia_fcm_token='" + fcmToken + "';", null);
        }
        // Apply fullscreen mode for this URL
        if (mainActivity.resolveFullscreenForUrl(url)) {
            // resolveFullscreenForUrl picks immersive or normal mode from the URL, and the change
            // is posted to the UI thread. onPageFinished repeats this after load.
            mainActivity.runOnUiThread(() -> mainActivity.enableImmersiveMode());
        } else {
            mainActivity.runOnUiThread(() -> mainActivity.disableImmersiveMode());
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This four-argument overload reports failures of the main document. data: and file:
        // failures return right after logging-free exit, so the offline card and boot page loaded
        // by the code below cannot start their own error loop.
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Ignore errors for data: and file: URLs (our own pages)
        if (failingUrl != null && (failingUrl.startsWith("data:") || failingUrl.startsWith("file:"))) return;
        android.util.Log.w("ElreviaVendor", "WebView error " + errorCode + " on " + failingUrl + ": " + description);

        // Local server down — bounce back to the packaged boot screen
        if (mainActivity.isLocalServerUrl(failingUrl) && !failingUrl.contains("/api/")) {
            // A local-server page failure, other than an /api/ path, sends the view back to the
            // packaged boot page and clears hasLoadError. lastLoadedUrl is left unchanged, and no
            // retry is scheduled from this branch.
            android.util.Log.w("ElreviaVendor", "Local server down — returning to boot screen for recovery");
            mainActivity.hasLoadError = false;
            view.loadUrl("file:///android_asset/public/index.html");
            return;
        }

        // https://localhost refused — fall back to the packaged boot page
        if (failingUrl != null && failingUrl.startsWith("https://localhost")) {
            // The refused asset origin also falls back to the boot page. Nulling lastLoadedUrl
            // makes any retry already queued by an earlier error skip its reload when it fires, so
            // the refused URL is not loaded again.
            android.util.Log.w("ElreviaVendor", "Capacitor asset origin refused — falling back to the packaged boot page");
            mainActivity.hasLoadError = false;
            mainActivity.lastLoadedUrl = null;
            view.loadUrl("file:///android_asset/public/index.html");
            return;
        }

        // The failing URL becomes the retry target. data: URLs are excluded so the offline card
        // itself is never retried.
        mainActivity.hasLoadError = true;
        if (failingUrl != null && !failingUrl.startsWith("data:")) mainActivity.lastLoadedUrl = failingUrl;
        // Only show the offline card if no real page has rendered yet
        if (!mainActivity.hasEverRenderedRealPage) {
            // The card only appears until the first clean page load sets hasEverRenderedRealPage.
            // After that, errors leave the current page on screen and rely on the timed retry
            // alone. The card's button reloads the view's current document.
            view.loadDataWithBaseURL(null, "<!DOCTYPE html><html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1.0'>" +
                "<style>*{margin:0;padding:0;box-sizing:border-box}body{background:#0a0a0f;color:#e4e4ef;font-family:-apple-system,sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh;text-align:center;padding:20px}" +
                ".icon{width:56px;height:56px;border-radius:14px;background:rgba(248,113,113,0.12);display:flex;align-items:center;justify-content:center;margin-bottom:18px}" +
                ".icon svg{width:28px;height:28px;color:#f87171}" +
                ".retry-btn{margin-top:22px;padding:12px 24px;background:#0057af;color:#fff;border:none;border-radius:10px;font-size:14px;font-weight:600;cursor:pointer}.retry-btn:active{background:#004a95}" +
                "@keyframes pulse{0%,100%{opacity:1}50%{opacity:0.4}}" +
                ".dot{width:8px;height:8px;background:#f87171;border-radius:50%;animation:pulse 1.5s ease-in-out infinite;margin-right:8px;display:inline-block;vertical-align:middle}" +
                "</style></head><body>" +
                "<div class='icon'><svg viewBox='0 0 24 24' fill='none' stroke='currentColor' stroke-width='2'><path d='M1 1l22 22'/><path d='M16.72 11.06A10.94 10.94 0 0119 12.55'/><path d='M5 12.55a10.94 10.94 0 015.17-2.39'/><path d='M10.71 5.05A16 16 0 0122.58 9'/><path d='M1.42 9a15.91 15.91 0 014.7-2.88'/><path d='M8.53 16.11a6 6 0 016.95 0'/><line x1='12' y1='20' x2='12.01' y2='20'/></svg></div>" +
                "<h2 style='font-size:18px;font-weight:700;margin-bottom:8px;'><span class='dot'></span>Server offline</h2>" +
                "<p style='font-size:13px;color:#a1a1aa;line-height:1.5;max-width:280px;'>The POS can't reach the server right now. We'll try again automatically.</p>" +
                "<button class='retry-btn' onclick='location.reload()'>Retry now</button>" +
                "</body></html>", "text/html", "UTF-8", null);
        }

        // Auto-reconnect: retry the failed URL after 5 seconds
        view.postDelayed(() -> {
            // lastLoadedUrl and connectivity are read when the 5 s timer fires, not when it is
            // queued, so a navigation in between changes the target. Without connectivity nothing
            // is reloaded; a new retry is queued only if a later load fails again.
            if (mainActivity.lastLoadedUrl != null && !mainActivity.lastLoadedUrl.isEmpty() && mainActivity.hasNetworkConnectivity()) {
                android.util.Log.i("ElreviaVendor", "Retrying connection to " + mainActivity.lastLoadedUrl);
                view.loadUrl(mainActivity.lastLoadedUrl);
            }
        }, 5000);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only main-frame responses with status 500 or above are handled. 4xx responses and
        // subresource errors pass through. A null response gives 0, which is below the threshold.
        super.onReceivedHttpError(view, request, errorResponse);
        if (request != null && request.isForMainFrame()) {
            int statusCode = errorResponse != null ? errorResponse.getStatusCode() : 0;
            if (statusCode >= 500) {
                // A null URL becomes "", so lastLoadedUrl keeps its earlier value.
                String failingUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                android.util.Log.w("ElreviaVendor", "HTTP " + statusCode + " on " + failingUrl);
                // Same guard as onReceivedError: don't overlay an already-rendered page
                mainActivity.hasLoadError = true;
                if (!failingUrl.isEmpty()) mainActivity.lastLoadedUrl = failingUrl;
                // Uses the same offline card as onReceivedError, and the same rule: it is shown
                // only while no page has yet passed the check in onPageFinished.
                if (!mainActivity.hasEverRenderedRealPage) {
                    view.loadDataWithBaseURL(null, "<!DOCTYPE html><html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1.0'>" +
                        "<style>*{margin:0;padding:0;box-sizing:border-box}body{background:#0a0a0f;color:#e4e4ef;font-family:-apple-system,sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh;text-align:center;padding:20px}" +
                        ".icon{width:56px;height:56px;border-radius:14px;background:rgba(248,113,113,0.12);display:flex;align-items:center;justify-content:center;margin-bottom:18px}" +
                        ".icon svg{width:28px;height:28px;color:#f87171}" +
                        ".retry-btn{margin-top:22px;padding:12px 24px;background:#0057af;color:#fff;border:none;border-radius:10px;font-size:14px;font-weight:600;cursor:pointer}.retry-btn:active{background:#004a95}" +
                        "@keyframes pulse{0%,100%{opacity:1}50%{opacity:0.4}}" +
                        ".dot{width:8px;height:8px;background:#f87171;border-radius:50%;animation:pulse 1.5s ease-in-out infinite;margin-right:8px;display:inline-block;vertical-align:middle}" +
                        "</style></head><body>" +
                        "<div class='icon'><svg viewBox='0 0 24 24' fill='none' stroke='currentColor' stroke-width='2'><path d='M1 1l22 22'/><path d='M16.72 11.06A10.94 10.94 0 0119 12.55'/><path d='M5 12.55a10.94 10.94 0 015.17-2.39'/><path d='M10.71 5.05A16 16 0 0122.58 9'/><path d='M1.42 9a15.91 15.91 0 014.7-2.88'/><path d='M8.53 16.11a6 6 0 016.95 0'/><line x1='12' y1='20' x2='12.01' y2='20'/></svg></div>" +
                        "<h2 style='font-size:18px;font-weight:700;margin-bottom:8px;'><span class='dot'></span>Server offline</h2>" +
                        "<p style='font-size:13px;color:#a1a1aa;line-height:1.5;max-width:280px;'>The POS can't reach the server right now. We'll try again automatically.</p>" +
                        "<button class='retry-btn' onclick='location.reload()'>Retry now</button>" +
                        "</body></html>", "text/html", "UTF-8", null);
                }
                // Auto-retry after 5s
                view.postDelayed(() -> {
                    // Same deferred retry as in onReceivedError: it reads the target and
                    // connectivity when it fires, 5 s later.
                    if (mainActivity.lastLoadedUrl != null && !mainActivity.lastLoadedUrl.isEmpty() && mainActivity.hasNetworkConnectivity()) {
                        view.loadUrl(mainActivity.lastLoadedUrl);
                    }
                }, 5000);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The bridge objects injected below repeat the onPageStarted script, so both copies must
        // change together. Running it again after load means the finished document has
        // window.elreviaAndroid, window.ElreviaDevice and window.elreviaScanner even if the
        // page-start injection ran before that document replaced the old one.
        super.onPageFinished(view, url);
        // Re-inject JS bridges after page loads
        view.evaluateJavascript(
            "window.elreviaAndroid = { isAndroid: true," +
            "  getSavedAuth: () => window.Capacitor.Plugins.ElreviaBridge.getSavedAuth()," +
            "  saveAuth: (d) => window.Capacitor.Plugins.ElreviaBridge.saveAuth(d)," +
            "  clearAuth: () => window.Capacitor.Plugins.ElreviaBridge.clearAuth()," +
            "  refreshSession: () => window.Capacitor.Plugins.ElreviaBridge.refreshSession()," +
            "  getConfig: () => window.Capacitor.Plugins.ElreviaBridge.getConfig()," +
            "  setConfig: (k,v) => window.Capacitor.Plugins.ElreviaBridge.setConfig({key:k,value:v})," +
            "  printReceipt: (d) => window.Capacitor.Plugins.ElreviaBridge.printReceipt(d)," +
            "  printHtml: (title, html) => window.Capacitor.Plugins.ElreviaBridge.printHtml({title:title,html:html})," +
            "  printEditFiscal: (d) => window.Capacitor.Plugins.ElreviaBridge.printEditFiscal(d)," +
            "  printRawTcp: (d) => window.Capacitor.Plugins.ElreviaBridge.printRawTcp(d)," +
            "  scanPrinterPorts: (d) => window.Capacitor.Plugins.ElreviaBridge.scanPrinterPorts(d)," +
            "  checkForUpdate: () => window.Capacitor.Plugins.ElreviaBridge.checkForUpdate()," +
            "  downloadUpdate: (url) => window.Capacitor.Plugins.ElreviaBridge.downloadUpdate(url ? {url:url} : {})," +
            "  installUpdate: () => window.Capacitor.Plugins.ElreviaBridge.installUpdate ? window.Capacitor.Plugins.ElreviaBridge.installUpdate() : Promise.resolve(false)," +
            "  getAppVersion: async () => { const r = await window.Capacitor.Plugins.ElreviaBridge.getAppVersion(); return r.version; }," +
            "  setSystemVolume: (v) => window.Capacitor.Plugins.ElreviaBridge.setSystemVolume({volume:v})," +
            "  getSystemVolume: () => window.Capacitor.Plugins.ElreviaBridge.getSystemVolume()," +
            "  enableKioskMode: (pin) => window.Capacitor.Plugins.ElreviaBridge.enableKioskMode({pin:pin||'0000'})," +
            "  disableKioskMode: (pin) => window.Capacitor.Plugins.ElreviaBridge.disableKioskMode({pin:pin||''})," +
            "  forceDisableKiosk: () => window.Capacitor.Plugins.ElreviaBridge.forceDisableKiosk()," +
            "  getKioskStatus: () => window.Capacitor.Plugins.ElreviaBridge.getKioskStatus()," +
            "  setScreenBrightness: (b) => window.Capacitor.Plugins.ElreviaBridge.setScreenBrightness({brightness:b})," +
            "  getFCMToken: () => window.Capacitor.Plugins.ElreviaBridge.getFCMToken()," +
            "  openCashDrawer: () => window.Capacitor.Plugins.ElreviaBridge.openCashDrawer()," +
            "  playNewOrderSound: () => window.Capacitor.Plugins.ElreviaBridge.playNewOrderSound()," +
            "  stopNewOrderSound: () => window.Capacitor.Plugins.ElreviaBridge.stopNewOrderSound()" +
            " };" +
            // ElreviaDevice SDK
            "var B = window.Capacitor && window.Capacitor.Plugins && window.Capacitor.Plugins.ElreviaBridge;" +
            "window.ElreviaDevice = {" +
            "  isNativeApp: true, version: '4.0.0'," +
            "  scanner: { open: (o) => B.openScanner(o||{}) }," +
            "  location: {" +
            "    getCurrent: () => B.getCurrentLocation()," +
            "    startUpdates: (i) => B.startLocationUpdates({interval:i||5000})," +
            "    stopUpdates: () => B.stopLocationUpdates()" +
            "  }," +
            "  biometric: { authenticate: (r) => B.authenticate({reason:r||'Authenticate'}) }," +
            "  nfc: { isAvailable: () => B.isNfcAvailable() }," +
            "  device: { getInfo: () => B.getDeviceInfo() }," +
            "  network: { getStatus: () => B.getNetworkStatus() }," +
            "  haptics: { vibrate: (p) => B.vibrate(Array.isArray(p)?{pattern:p}:{duration:p||100}) }," +
            "  printer: {" +
            "    print: (d) => B.printReceipt(d)," +
            "    openCashDrawer: () => B.openCashDrawer()" +
            "  }," +
            "  kiosk: {" +
            "    enable: (pin) => B.enableKioskMode({pin:pin||'0000'})," +
            "    disable: (pin) => B.disableKioskMode({pin:pin||''})," +
            "    forceDisable: () => B.forceDisableKiosk()," +
            "    getStatus: () => B.getKioskStatus()" +
            "  }," +
            "  audio: {" +
            "    setVolume: (v) => B.setSystemVolume({volume:v})," +
            "    getVolume: () => B.getSystemVolume()" +
            "  }," +
            "  display: { setBrightness: (b) => B.setScreenBrightness({brightness:b}) }," +
            "  auth: {" +
            "    get: () => B.getSavedAuth()," +
            "    save: (d) => B.saveAuth(d)," +
            "    clear: () => B.clearAuth()" +
            "  }," +
            "  update: {" +
            "    check: () => B.checkForUpdate()," +
            "    download: (url) => B.downloadUpdate(url?{url:url}:{})" +
            "  }," +
            "  fcm: { getToken: () => B.getFCMToken() }," +
            "  sound: {" +
            "    playNewOrder: () => B.playNewOrderSound()," +
            "    stopNewOrder: () => B.stopNewOrderSound()" +
            "  }," +
            "  music: {" +
            "    play: (o) => B.musicPlay(o||{})," +
            "    pause: () => B.musicPause()," +
            "    resume: () => B.musicResume()," +
            "    stop: () => B.musicStop()," +
            "    seek: (ms) => B.musicSeek({ms: ms||0})," +
            "    setVolume: (v) => B.musicSetVolume({volume: v})," +
            "    getState: () => B.musicGetState()," +
            "    listOutputs: () => B.musicListOutputs()," +
            "    setOutput: (id) => B.musicSetOutput({deviceId: (id==null? -1 : id)})," +
            "    cacheTrack: (o) => B.musicCacheTrack(o||{})," +
            "    isCached: (id) => B.musicIsCached({trackId: id||''})," +
            "    pickLocal: () => B.musicPickLocal()," +
            "    onEnded: (cb) => B.addListener('musicEnded', cb)," +
            "    onPrepared: (cb) => B.addListener('musicPrepared', cb)," +
            "    castList: () => B.castList()," +
            "    castConnect: (routeId) => B.castConnect({routeId: routeId||''})," +
            "    castLoadMedia: (o) => B.castLoadMedia(o||{})," +
            "    castPlay: () => B.castPlay()," +
            "    castPause: () => B.castPause()," +
            "    castStop: () => B.castStop()," +
            "    castSeek: (ms) => B.castSeek({ms: ms||0})," +
            "    castSetVolume: (v) => B.castSetVolume({volume: v})," +
            "    castDisconnect: () => B.castDisconnect()," +
            "    castGetState: () => B.castGetState()" +
            "  }" +
            " };" +
            "window.elreviaScanner = {" +
            "  isAvailable: function(){ return true; }," +
            "  scanWithCamera: function(){ return B.scanWithCamera(); }," +
            "  setNativeEnabled: function(v){ return B.setNativeScannerEnabled({enabled:!!v}); }" +
            "};" +
                "", null);
        // Only pages from network or other non-data, non-file schemes are checked. The script
        // looks at the title and the first 300 characters of body text for gateway or proxy error
        // wording, and returns 'error' or 'ok'.
        if (url != null && !url.startsWith("data:") && !url.startsWith("file:")) {
            // Detect Cloudflare/proxy error pages (502, 503, 504, "Bad gateway", etc.) — treat as offline
            view.evaluateJavascript("(function(){var t=document.title||'';var b=document.body?document.body.innerText.substring(0,300):'';if(t.match(/502|503|504|Bad Gateway|Service Unavailable|Gateway Timeout/)||b.match(/Bad gateway|cloudflare|Error code 5|Web server is down|Host Error/i))return 'error';return 'ok';})()", (result) -> {
                // The callback gets a JSON-encoded string such as "\"error\"", so contains is used
                // rather than equals; null counts as ok.
                if (result != null && result.contains("error")) {
                    android.util.Log.w("ElreviaVendor", "Cloudflare/proxy error page detected on " + url);
                    // A proxy error page is handled like a network failure: the card is shown
                    // (only before any clean page) and a 5 s retry is queued. lastLoadedUrl keeps
                    // the value onPageStarted recorded for this URL, so the retry reloads it.
                    mainActivity.hasLoadError = true;
                    if (!mainActivity.hasEverRenderedRealPage) {
                        view.loadDataWithBaseURL(null, "<!DOCTYPE html><html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1.0'>" +
                            "<style>*{margin:0;padding:0;box-sizing:border-box}body{background:#0a0a0f;color:#e4e4ef;font-family:-apple-system,sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh;text-align:center;padding:20px}" +
                            ".icon{width:56px;height:56px;border-radius:14px;background:rgba(248,113,113,0.12);display:flex;align-items:center;justify-content:center;margin-bottom:18px}" +
                            ".icon svg{width:28px;height:28px;color:#f87171}" +
                            ".retry-btn{margin-top:22px;padding:12px 24px;background:#0057af;color:#fff;border:none;border-radius:10px;font-size:14px;font-weight:600;cursor:pointer}.retry-btn:active{background:#004a95}" +
                            "@keyframes pulse{0%,100%{opacity:1}50%{opacity:0.4}}" +
                            ".dot{width:8px;height:8px;background:#f87171;border-radius:50%;animation:pulse 1.5s ease-in-out infinite;margin-right:8px;display:inline-block;vertical-align:middle}" +
                            "</style></head><body>" +
                            "<div class='icon'><svg viewBox='0 0 24 24' fill='none' stroke='currentColor' stroke-width='2'><path d='M1 1l22 22'/><path d='M16.72 11.06A10.94 10.94 0 0119 12.55'/><path d='M5 12.55a10.94 10.94 0 015.17-2.39'/><path d='M10.71 5.05A16 16 0 0122.58 9'/><path d='M1.42 9a15.91 15.91 0 014.7-2.88'/><path d='M8.53 16.11a6 6 0 016.95 0'/><line x1='12' y1='20' x2='12.01' y2='20'/></svg></div>" +
                            "<h2 style='font-size:18px;font-weight:700;margin-bottom:8px;'><span class='dot'></span>Server offline</h2>" +
                            "<p style='font-size:13px;color:#a1a1aa;line-height:1.5;max-width:280px;'>The POS can't reach the server right now. We'll try again automatically.</p>" +
                            "<button class='retry-btn' onclick='location.reload()'>Retry now</button>" +
                            "</body></html>", "text/html", "UTF-8", null);
                    }
                    // Auto-retry after 5s
                    view.postDelayed(() -> {
                        if (mainActivity.lastLoadedUrl != null && !mainActivity.lastLoadedUrl.isEmpty() && mainActivity.hasNetworkConnectivity()) {
                            view.loadUrl(mainActivity.lastLoadedUrl);
                        }
                    }, 5000);
                } else {
                    // A clean load clears the error flag and sets hasEverRenderedRealPage, which
                    // nothing in this class resets. From then on none of the three error paths
                    // shows the offline card.
                    mainActivity.hasLoadError = false;
                    mainActivity.hasEverRenderedRealPage = true;
                }
            });
        }
        // The settings page and device setup count as admin pages; they skip the localStorage
        // fullscreen replay and the gear button below.
        boolean isAdminPage = url.contains("/settings.html") || url.contains("/device/setup");
        if (url.contains("/settings.html")) {
            // Fill in device and business info on the settings page
            try {
                // versionName feeds the labels shown below and is the string compared against the
                // remote update version.
                String appVer = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
                String devModel = Build.MANUFACTURER + " " + Build.MODEL;
                String androidVer = Build.VERSION.RELEASE;
                SharedPreferences sp = mainActivity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE);
                // Falls back to "—" for name and mode when the settings handler has never stored
                // them; the slug defaults to "".
                String bizName = sp.getString("business_name", "—");
                String mode = sp.getString("device_mode", "—");
                String deviceSlug = sp.getString("device_slug", "");
                // Escape single-quotes in values to avoid JS syntax errors
                bizName = bizName.replace("'", "\\'");
                mode = mode.replace("'", "\\'");
                deviceSlug = deviceSlug.replace("'", "\\'");
                // Map mode to friendly label
                String modeLabel = "var ml={pos:'POS Terminal',kds:'Kitchen Display',waiter:'Waiter',door:'Door Scanner',box_office:'Box Office',vendor:'Vendor Dashboard',table:'Table Ordering'};" +
                    "var m='" + mode + "';";
                // Fill in all fields one by one
                view.evaluateJavascript(
                    modeLabel +
                    "document.getElementById('s-version').textContent='v" + appVer + "';" +
                    "document.getElementById('s-device').textContent='" + devModel.replace("'", "\\'") + " — Android " + androidVer + "';" +
                    "document.getElementById('s-business').textContent='" + bizName + "';" +
                    "document.getElementById('s-mode').textContent=ml[m]||m||'—';" +
                    "document.getElementById('s-app-id').textContent='com.elrevia.vendor v" + appVer + "';", null);

                // Restore toggle states; kiosk state lives in secure storage
                boolean kiosk;
                // Kiosk state is read from the same encrypted store, with the same fallback, as
                // the kiosk URL handler. Any failure reads as kiosk off.
                try {
                    SharedPreferences securePrefs;
                    try {
                        MasterKey masterKey = new MasterKey.Builder(mainActivity)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build();
                        securePrefs = EncryptedSharedPreferences.create(
                            mainActivity,
                            "elrevia_secure_prefs",
                            masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        );
                    } catch (Exception e) {
                        securePrefs = mainActivity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE);
                    }
                    kiosk = securePrefs.getBoolean("kiosk_enabled", false);
                } catch (Exception e) {
                    kiosk = false;
                }
                // Matches the string form written by the fullscreen handler; a missing key gives
                // "" and reads as off.
                boolean fs = "true".equals(sp.getString("fullscreen", ""));
                boolean screenOn = sp.getBoolean("screen_on", false);

                // The script only adds the 'on' class for settings that are true and removes
                // nothing.
                view.evaluateJavascript(
                    (kiosk ? "document.getElementById('toggle-kiosk').classList.add('on');" : "") +
                    (fs ? "document.getElementById('toggle-fullscreen').classList.add('on');" : "") +
                    (screenOn ? "document.getElementById('toggle-screenon').classList.add('on');" : ""), null);

                // Store app version for the update checker
                view.evaluateJavascript("window.__elrevia_app_version='" + appVer +
                    "';window.__elrevia_device_slug='" + deviceSlug +
                    "';" +
                    "window.elreviaAndroid={isAndroid:true,"+
                    "  getAppVersion:function(){return Promise.resolve('" + appVer + "')},"+
                    "  checkForUpdate:function(){"+
                    "    return window.__elrevia_native_check_update();"+
                    "  },"+
                    "  downloadUpdate:function(u){window.__elrevia_native_download(u)}"+
                    "};", null);

                // Check for updates using a native HTTP request
                new Thread(() -> {
                    // The reduced window.elreviaAndroid injected just above sends checkForUpdate
                    // and downloadUpdate to __elrevia_native_check_update and
                    // __elrevia_native_download, and this thread defines those two functions.
                    // Until it finishes they are undefined on the page. The endpoint comes from
                    // the update_url preference or a built-in default.
                    try {
                        HttpURLConnection conn = (HttpURLConnection)
                            new URL(sp.getString("update_url", "https://updates.example/updates/android-waiter/latest.json")).openConnection();
                        // Allows 5 s to connect and 5 s per read, so an unreachable server ends
                        // quickly in the error branch.
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        // Lines are joined without newlines, which does not change the meaning of
                        // the JSON.
                        StringBuilder json = new StringBuilder();
                        try (java.io.BufferedReader br = new java.io.BufferedReader(
                            new java.io.InputStreamReader(conn.getInputStream()))) {
                            String line;
                            while ((line = br.readLine()) != null) json.append(line);
                        }
                        // getString throws when version or url is missing, which sends control to
                        // the error branch; notes is optional and defaults to "".
                        JSONObject updateInfo = new JSONObject(json.toString());
                        String remoteVer = updateInfo.getString("version");
                        String dlUrl = updateInfo.getString("url");
                        String notes = updateInfo.optString("notes", "");

                        // Inject results back into WebView (UI thread)
                        mainActivity.runOnUiThread(() -> {
                            String js;
                            // This is plain string inequality, not version ordering. For example,
                            // local "4.1.0" against remote "4.0.9" still reports update_available.
                            if (!remoteVer.equals(appVer)) {
                                // Apostrophes in the notes are escaped so they stay inside the
                                // single-quoted JS literal.
                                js = "window.__elrevia_update_result={status:'update_available',"+
                                    "version:'" + remoteVer + "',url:'" + dlUrl + "',notes:'" + notes.replace("'", "\\'") + "'};"+
                                    "window.__elrevia_native_check_update=function(){return Promise.resolve(window.__elrevia_update_result)};";
                            } else {
                                js = "window.__elrevia_update_result={status:'up_to_date'};"+
                                    "window.__elrevia_native_check_update=function(){return Promise.resolve(window.__elrevia_update_result)};";
                            }
                            // Native download goes through elrevia://download
                            js += "window.__elrevia_native_download=function(u){"+
                                "  window.location.href='elrevia://download?url='+encodeURIComponent(u);};";
                            // Hide the "Offline" update status
                            js += "var st=document.getElementById('update-status');if(st&&st.textContent.indexOf('Offline')>=0)st.style.display='none';";
                            view.evaluateJavascript(js, null);
                        });
                    } catch (Exception e) {
                        // Inject error status
                        mainActivity.runOnUiThread(() -> {
                            // When the fetch or the parse fails, the check function rejects and
                            // the download function only shows an alert.
                            String err = "window.__elrevia_native_check_update=function(){return Promise.reject('Cannot connect to server')};"+
                                "window.__elrevia_native_download=function(){alert('Cannot download while offline')};";
                            view.evaluateJavascript(err, null);
                        });
                    }
                }).start();

            } catch (Exception e) {
                // Any failure while filling the settings page is only logged; the fullscreen, gear
                // and token steps below still run.
                android.util.Log.e("ElreviaVendor", "Settings inject error: " + e.getMessage());
            }
        }

        // Register fullscreen toggle callback
        view.evaluateJavascript(
            "window.__elrevia_setFullscreen = function(on) {" +
            "  window.Capacitor.Plugins.ElreviaBridge.setConfig({key:'fullscreen',value:on?'true':'false'});" +
            "};" +
            "window.__elrevia_setScreenOn = function(on) {" +
            "  window.Capacitor.Plugins.ElreviaBridge.setConfig({key:'screen_on',value:on?'true':'false'});" +
            "};", null);
        // Re-apply the fullscreen preference saved in localStorage on non-admin pages
        if (!isAdminPage) {
            // Replays the fullscreen choice saved in localStorage through the plugin's setConfig.
            // Only the exact strings 'true' and 'false' act; a missing key does nothing.
            view.evaluateJavascript("(function(){ var fs = localStorage.getItem('elrevia_fullscreen');if (fs === 'true') { window.__elrevia_setFullscreen && window.__elrevia_setFullscreen(true); }else if (fs === 'false') { window.__elrevia_setFullscreen && window.__elrevia_setFullscreen(false); }})()", null);
        }
        // Fullscreen is decided again for the finished URL. In the non-fullscreen case,
        // disableImmersiveMode runs once now and once more 500 ms later on the main looper.
        if (mainActivity.resolveFullscreenForUrl(url)) {
            mainActivity.runOnUiThread(() -> mainActivity.enableImmersiveMode());
        } else {
            mainActivity.runOnUiThread(() -> mainActivity.disableImmersiveMode());
            // Re-apply after a short delay in case the first call gets overridden
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> mainActivity.runOnUiThread(() -> mainActivity.disableImmersiveMode()), 500);
        }
        // Inject settings gear button on login pages
        if ((url.contains("/device/setup") || url.contains("/login") || url.contains("/staff-login") || url.contains("/vendor/staff")) && !isAdminPage) {
            view.evaluateJavascript(
                "(function(){" +
                "  if(document.getElementById('nug-gear'))return;" +
                "  var b=document.createElement('div');" +
                "  b.id='nug-gear';" +
                "  b.style.cssText='position:fixed;bottom:20px;right:20px;z-index:99999;';" +
                "  var btn=document.createElement('button');" +
                "  btn.style.cssText='width:44px;height:44px;border-radius:50%;background:#111118;border:1px solid rgba(255,255,255,0.1);color:#71717a;font-size:18px;cursor:pointer;box-shadow:0 4px 12px rgba(0,0,0,0.4);display:flex;align-items:center;justify-content:center;';" +
                "  btn.innerHTML='\\u2699\\uFE0F';" +
                "  btn.onclick=function(){window.location.href='elrevia://settings';};" +
                "  b.appendChild(btn);" +
                "  document.body.appendChild(b);" +
                "})();", null);
        }
        // Get FCM token
        try {
            // A token is requested on every page finish. On success it is saved to elrevia_fcm for
            // the next onPageStarted, set on window and passed to __elrevia_fcm_callback when the
            // page defines one; failures are only logged.
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    android.util.Log.i("ElreviaVendor", "FCM token obtained");
                    mainActivity.getSharedPreferences("elrevia_fcm", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply();
                    view.evaluateJavascript(
                        "window.__elrevia_fcm_token = '" + token + "';" +
                        "if(window.__elrevia_fcm_callback) window.__elrevia_fcm_callback('" + token + "');", null);
                }).addOnFailureListener(e -> {
                    android.util.Log.e("ElreviaVendor", "FCM token error: " + e.getMessage());
                });
        } catch (Exception e) {
            // FirebaseMessaging.getInstance throws when Firebase was never initialised; the catch
            // keeps that from ending onPageFinished.
            android.util.Log.e("ElreviaVendor", "FCM init error: " + e.getMessage());
        }
    }
}
