/*
 * A Capacitor bridge activity that installs a custom web view client and, on creation, re-applies
 * three saved switches: keep-screen-on, a USB serial scanner and a USB keypad keep-alive. Its
 * other methods are helpers that return checks on URLs and connectivity, toggle immersive mode,
 * and pin or release the window brightness. Kiosk state lives in instance fields, and
 * dispatchKeyEvent reads it on every key. Scanner mode and the business slug are static, so they
 * are shared beyond this activity instance.
 */
package com.elrevia.vendor;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    static boolean serialScannerMode;
    static String currentBizSlug = "";

    boolean kioskActive;
    boolean hasLoadError;
    boolean hasEverRenderedRealPage;
    String lastLoadedUrl;
    UsbSerialScanner serialScanner;
    UsbKeyboardKeepAlive keypadAwake;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridge only exists once super.onCreate has run, so this call has to follow it.
        bridge.setWebViewClient(new ElreviaWebViewClient(this, bridge));

        // What the elrevia:// commands saved takes effect again
        SharedPreferences prefs = getSharedPreferences("elrevia_prefs", MODE_PRIVATE);
        // Every switch defaults to false, so a fresh install leaves all three features off.
        if (prefs.getBoolean("screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (prefs.getBoolean("serial_scanner", false)) {
            serialScannerMode = true;
            serialScanner = new UsbSerialScanner(this);
            serialScanner.start();
        }
        if (prefs.getBoolean("keypad_awake", false)) {
            keypadAwake = new UsbKeyboardKeepAlive(this);
            keypadAwake.start();
        }
    }

    // The app's local server, which serves the shop web app
    boolean isLocalServerUrl(String url) {
        return url != null && (url.startsWith("http://localhost:3003") || url.startsWith("http://127.0.0.1:3003"));
    }

    boolean hasNetworkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    // Fullscreen as saved, except on the admin pages, which keep the system bars
    boolean resolveFullscreenForUrl(String url) {
        if (url != null && (url.contains("/settings.html") || url.contains("/device/setup"))) return false;
        // Only the exact stored string "true" enables fullscreen, and a missing key falls back to
        // a default that is not "true".
        return "true".equals(getSharedPreferences("elrevia_prefs", MODE_PRIVATE).getString("fullscreen", ""));
    }

    void enableImmersiveMode() {
        // With sticky immersive mode, a swipe shows the bars briefly before they hide again. The
        // LAYOUT flags keep content laid out as if the bars were gone, so it doesn't jump when
        // they appear.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    void disableImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    // Kiosk: the screen brightness is held at its current level; back and volume keys do nothing
    void applyKioskHardwareLock() {
        int level = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // The window field takes 0–1, so the 0–255 system level is scaled. The max with 1 keeps a
        // level of 0 at 1/255 (about 0.004), and 128 gives about 0.50.
        attrs.screenBrightness = Math.max(level, 1) / 255f;
        getWindow().setAttributes(attrs);
    }

    void releaseKioskBrightnessLock() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // This hands brightness back to the system setting.
        attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(attrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Returning true consumes both the down and up events, so back navigation and volume
        // changes never happen while kiosk is on. Every other key, and every key with kiosk off,
        // goes through normal dispatch.
        if (kioskActive && (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_VOLUME_UP
                || key == KeyEvent.KEYCODE_VOLUME_DOWN || key == KeyEvent.KEYCODE_VOLUME_MUTE)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
