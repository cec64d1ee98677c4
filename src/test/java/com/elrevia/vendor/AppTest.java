/*
 * Shared base for Robolectric tests of the app. open feeds the client a tapped main-frame link and
 * then runs whatever it posted to the main looper, while await polls for work handed over by
 * background threads. Page records the scripts the client evaluates so tests can search and answer
 * them. The service worker shadow supplies the controller the bridge asks for during setup.
 */
package com.elrevia.vendor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// Starts MainActivity as the launcher does; its tests drive the ElreviaWebViewClient that it sets
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public abstract class AppTest {
    MainActivity activity;
    WebView webView;
    ElreviaWebViewClient client;

    @Before
    public void startApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        // A current WebView package is registered before the activity is built, so code that asks
        // for it gets a value.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        client = (ElreviaWebViewClient) shadowOf(webView).getWebViewClient();
    }

    boolean open(WebView view, String url) {
        // The request is a main-frame GET with a gesture; the result says whether the client took
        // the URL over instead of letting the WebView load it.
        boolean handled = client.shouldOverrideUrlLoading(view, request(url, true));
        // Work the client posts to the main looper runs before the test asserts.
        ShadowLooper.idleMainLooper();
        return handled;
    }

    // Runs the main looper until what a background thread hands it is done
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times 25 ms, about 10 seconds; on timeout it returns quietly and the
        // next assertion reports the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    SharedPreferences prefs() {
        // Tests seed and read the app's settings through this file.
        return activity.getSharedPreferences("elrevia_prefs", Context.MODE_PRIVATE);
    }

    String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A GET with a gesture, no headers and no redirect; mainFrame chooses whether the client
        // treats it as a page or as a subresource.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // A page that keeps every script the client runs in it; Robolectric's WebView keeps only the last
    static class Page extends WebView {
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        Page(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Scripts are stored, never run; the callback at the same index lets a test answer a
            // script by hand.
            scripts.add(script);
            callbacks.add(callback);
        }

        boolean ran(String part) {
            // True when any recorded script contains the given text.
            return scripts.stream().anyMatch(script -> script.contains(part));
        }
    }

    // Robolectric has no service worker controller; Capacitor's Bridge asks for one
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A controller with no settings and a no-op client setter is enough for the bridge's
            // setup.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
