package com.elrevia.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Adds the print shadow to the base class's service worker shadow.
 */
@Config(shadows = {AppTest.ShadowServiceWorkerController.class, MainActivityTest.ShadowPrints.class})
public class MainActivityTest extends AppTest {
    @Test
    public void startsWithTheClientAndGoesBackToTheApp() {
        // True because the client handles the URL itself and then loads the local server's root.
        assertTrue(open(webView, "elrevia://back"));
        assertEquals("http://localhost:3003/", lastUrl());
    }

    @Test
    public void startRestoresWhatTheCommandsSaved() {
        prefs().edit().putBoolean("screen_on", true).putBoolean("serial_scanner", true).putBoolean("keypad_awake", true).apply();
        // Preferences are written first, so this fresh activity reads them during startup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(keepsScreenOn());
        assertTrue(MainActivity.serialScannerMode);
        assertNotNull(activity.serialScanner);
        assertNotNull(activity.keypadAwake);
    }

    @Test
    public void disconnectClearsThePrefsAndReconfigures() {
        prefs().edit().putString("business_name", "Cafe").apply();
        open(webView, "elrevia://disconnect");
        assertFalse(prefs().contains("business_name"));
        assertEquals("https://localhost/?reconfigure=1", lastUrl());
    }

    @Test
    public void savesTheWaiterOnlineStatus() {
        open(webView, "elrevia://waiter-online?on=0");
        assertFalse(prefs().getBoolean("waiter_online", true));
        open(webView, "elrevia://waiter-online?on=1");
        assertTrue(prefs().getBoolean("waiter_online", false));
    }

    @Test
    public void kioskLocksUntilTheRightPin() {
        prefs().edit().putBoolean("screen_on", true).apply();
        // Enabling with a PIN stores it and keeps the screen on; screen_on was seeded true
        // beforehand.
        open(webView, "elrevia://kiosk?action=enable&pin=1234");
        assertTrue(activity.kioskActive);
        assertTrue(prefs().getBoolean("kiosk_enabled", false));
        assertEquals("1234", prefs().getString("kiosk_pin", null));
        assertTrue(keepsScreenOn());
        // Kiosk mode sets an explicit brightness instead of the system default.
        assertNotEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        // Back is consumed in kiosk mode, so the activity is not finished.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        // A wrong PIN leaves kiosk on and reports the error through an evaluated script.
        open(webView, "elrevia://kiosk?action=disable&pin=0000");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Wrong PIN"));
        assertTrue(activity.kioskActive);

        open(webView, "elrevia://kiosk?action=disable&pin=1234");
        assertFalse(activity.kioskActive);
        assertFalse(prefs().getBoolean("kiosk_enabled", true));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        // Keep screen on stays set after kiosk ends, because screen_on is still true in
        // preferences.
        assertTrue(keepsScreenOn());
    }

    @Test
    public void fullscreenHidesTheBarsOutsideTheAdminPages() {
        open(webView, "elrevia://fullscreen?enabled=true");
        assertEquals("true", prefs().getString("fullscreen", null));
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // The settings page resolves to no fullscreen even while fullscreen is enabled.
        assertFalse(activity.resolveFullscreenForUrl("file:///android_asset/public/settings.html"));
        open(webView, "elrevia://fullscreen?enabled=false");
        assertEquals("false", prefs().getString("fullscreen", null));
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void screenOnKeepsTheScreenOn() {
        open(webView, "elrevia://screenon?enabled=true");
        assertTrue(prefs().getBoolean("screen_on", false));
        assertTrue(keepsScreenOn());
        open(webView, "elrevia://screenon?enabled=false");
        assertFalse(prefs().getBoolean("screen_on", true));
        assertFalse(keepsScreenOn());
    }

    @Test
    public void homeAppOpensTheHomeSettingsElseAnAlert() {
        open(webView, "elrevia://homeapp");
        assertEquals("android.settings.HOME_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // From here Robolectric starts only activities that resolve, and none handles the home
        // settings action, so the second tap falls back to an alert.
        shadowOf(activity.getApplication()).checkActivities(true);
        open(webView, "elrevia://homeapp");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("alert("));
    }

    @Test
    public void restartSetsTheRelaunchAlarm() {
        open(webView, "elrevia://restart");
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it would fire.
        Intent relaunch = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void printsTheWebView() {
        open(webView, "elrevia://print");
        assertEquals("Elrevia Receipt", ShadowPrints.lastJob);
    }

    @Test
    public void settingsSavesTheLocalStorageAndOpensTheSettingsPage() {
        open(webView, "elrevia://settings");
        // Answers the evaluated script as evaluateJavascript would: a JSON string whose content is
        // {"b":"Cafe Luna","m":"pos","s":"cafe-luna"}.
        shadowOf(webView).getLastEvaluatedJavascriptCallback()
            .onReceiveValue("\"{\\\"b\\\":\\\"Cafe Luna\\\",\\\"m\\\":\\\"pos\\\",\\\"s\\\":\\\"cafe-luna\\\"}\"");
        // Keys b, m and s land in business_name, device_mode and device_slug.
        assertEquals("Cafe Luna", prefs().getString("business_name", null));
        assertEquals("pos", prefs().getString("device_mode", null));
        assertEquals("cafe-luna", prefs().getString("device_slug", null));
        assertEquals("file:///android_asset/public/settings.html", lastUrl());
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    // Robolectric has no print service: the job's name is kept
    @Implements(PrintManager.class)
    public static class ShadowPrints {
        /**
         * Static, so it holds the last job name across activity instances.
         */
        static String lastJob;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            lastJob = name;
            // No real job exists, so null comes back; the test reads only the name.
            return null;
        }
    }
}
