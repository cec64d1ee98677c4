/*
 * Drives ElreviaWebViewClient's page callbacks directly and checks their effects: URL and shop
 * tracking plus injected scripts on page start, fallbacks for load and HTTP errors, and the
 * scripts run on the settings and login pages. Page instances record what the client evaluates,
 * and assertOfflineCardThenRetry checks the offline card followed by a reload of the same URL five
 * seconds later.
 */
package com.elrevia.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class PageEventsTest extends AppTest {
    @Test
    public void pageStartedKeepsTheShopAndInjectsTheBridgeAndToken() {
        // The push token comes from its own preferences file and is injected as a global.
        activity.getSharedPreferences("elrevia_fcm", Context.MODE_PRIVATE).edit().putString("fcm_token", "tok-1").apply();
        prefs().edit().putString("fullscreen", "true").apply();
        Page page = new Page(activity);
        // The segment after /shop/ gives the slug cafe-luna and the next one the mode pos.
        client.onPageStarted(page, "http://localhost:3003/shop/cafe-luna/pos?table=4", null);
        assertEquals("http://localhost:3003/shop/cafe-luna/pos?table=4", activity.lastLoadedUrl);
        assertEquals("cafe-luna", MainActivity.currentBizSlug);
        assertEquals("cafe-luna", prefs().getString("device_slug", null));
        assertEquals("pos", prefs().getString("device_mode", null));
        assertTrue(page.ran("window.elreviaAndroid = { isAndroid: true"));
        assertTrue(page.ran("window.__elrevia_fcm_token='tok-1';"));
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        client.onPageStarted(page, "http://localhost:3003/shop/admin/orders", null);
        // An admin path clears the current slug but leaves the saved one.
        assertEquals("", MainActivity.currentBizSlug);
        assertEquals("cafe-luna", prefs().getString("device_slug", null));
    }

    @Test
    public void loadErrorsFallBackToTheBootPageOrTheOfflineCard() {
        // A failure on the local server falls back to the bundled boot page and sets no load
        // error.
        client.onReceivedError(webView, -6, "refused", "http://localhost:3003/pos");
        assertEquals("file:///android_asset/public/index.html", lastUrl());
        // Resets the last URL so the next check proves a second fallback load.
        webView.loadUrl("about:blank");
        client.onReceivedError(webView, -6, "refused", "https://localhost/");
        assertEquals("file:///android_asset/public/index.html", lastUrl());
        assertFalse(activity.hasLoadError);

        // A failure on another host shows the offline card instead.
        client.onReceivedError(webView, -2, "no host", "https://shop.example/pos");
        assertTrue(activity.hasLoadError);
        assertOfflineCardThenRetry("https://shop.example/pos");
    }

    @Test
    public void serverErrorsOnTheMainFrameShowTheOfflineCard() {
        // A subresource error loads no card.
        client.onReceivedHttpError(webView, request("https://shop.example/logo.png", false), response(503));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
        client.onReceivedHttpError(webView, request("https://shop.example/pos", true), response(503));
        assertOfflineCardThenRetry("https://shop.example/pos");
    }

    @Test
    public void settingsPageShowsTheDeviceAndTheToggles() {
        prefs().edit().putString("business_name", "Luna's").putString("device_mode", "kds")
            .putBoolean("kiosk_enabled", true).putBoolean("screen_on", true).apply();
        Page page = new Page(activity);
        client.onPageFinished(page, "file:///android_asset/public/settings.html");
        assertTrue(page.ran("document.getElementById('s-version').textContent='v1.0.0';"));
        // The apostrophe in Luna's is escaped as \' inside the quoted script string.
        assertTrue(page.ran("document.getElementById('s-business').textContent='Luna\\'s';"));
        assertTrue(page.ran("var m='kds';"));
        assertTrue(page.ran("document.getElementById('toggle-kiosk').classList.add('on');"
            + "document.getElementById('toggle-screenon').classList.add('on');"));
        // No gear button is injected on the settings page.
        assertFalse(page.ran("nug-gear"));
    }

    @Test
    public void loginPagesGetTheGearTheTokenAndTheProxyErrorCheck() {
        Page page = new Page(activity);
        client.onPageFinished(page, "http://localhost:3003/staff-login");
        // Scripts the client posts to the main looper are run here.
        ShadowLooper.idleMainLooper();
        assertTrue(page.ran("b.id='nug-gear';"));
        String token = activity.getSharedPreferences("elrevia_fcm", Context.MODE_PRIVATE).getString("fcm_token", null);
        assertTrue(page.ran("window.__elrevia_fcm_token = '" + token + "';"));

        // The script that checks for a proxy error page is answered with "error", a JSON string as
        // evaluateJavascript returns.
        page.callbacks.get(page.scripts.indexOf(page.scripts.stream()
            .filter(script -> script.contains("Bad Gateway")).findFirst().get())).onReceiveValue("\"error\"");
        assertTrue(activity.hasLoadError);
        // The offline card is loaded into the page that reported the error.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Server offline"));
    }

    private void assertOfflineCardThenRetry(String url) {
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Server offline"));
        assertEquals(url, activity.lastLoadedUrl);
        // The retry is scheduled five seconds out, so the clock is advanced that far.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(url, lastUrl());
    }

    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "Server Error", Collections.emptyMap(),
            new ByteArrayInputStream(new byte[0]));
    }
}
