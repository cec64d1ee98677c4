/*
 * Tests the update flow against an HttpServer on a loopback port: downloading an APK into the
 * cache, checking it before opening the installer, installing a file already cached, and the
 * settings page's update check. Robolectric cannot parse a signed archive, so registerUpdate tells
 * the shadow package manager which package and signer the cached file has. The installed app is
 * given a signer each time for the comparison. Each test stops its server afterwards.
 */
package com.elrevia.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

public class UpdateTest extends AppTest {
    /**
     * Signer of the installed app; in these tests an update passes with this signer and the app's
     * package name, and fails with either changed.
     */
    private static final Signature APP_SIGNER = new Signature(new byte[] {1, 2, 3, 4});
    private HttpServer server;

    @After
    public void stopServer() {
        // stop(0) closes the server at once without waiting for open exchanges.
        if (server != null) server.stop(0);
        // FileProvider keeps the roots of the first test's data folder
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void downloadOfThisAppsUpdateOpensTheInstaller() throws Exception {
        // 50000 zero bytes; the archive's package and signer come from registerUpdate, not from
        // the content.
        String url = serve("/app.apk", new byte[50000]);
        registerUpdate("com.elrevia.vendor", APP_SIGNER);
        Page page = new Page(activity);
        open(page, "elrevia://download?url=" + URLEncoder.encode(url, "UTF-8"));
        // The download runs off the main thread, so the test polls until the installer start is
        // queued.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertInstaller(shadowOf(activity).getNextStartedActivity());
        assertTrue(page.ran("__nugDownloadProgress(100,50000,50000)"));
        assertTrue(page.ran("__nugDownloadProgress(100,1,1)"));
    }

    @Test
    public void downloadThatFailsTheCheckIsDeletedAndReported() throws Exception {
        String url = serve("/app.apk", new byte[1000]);
        // Same package, but a signer other than the installed app's.
        registerUpdate("com.elrevia.vendor", new Signature(new byte[] {9, 9}));
        Page page = new Page(activity);
        open(page, "elrevia://download?url=" + URLEncoder.encode(url, "UTF-8"));
        await(() -> page.ran("__nugDownloadError"));
        assertTrue(page.ran("__nugDownloadError('package verification failed')"));
        // The rejected file is removed from the cache.
        assertFalse(updateApk().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installOpensTheInstallerForAVerifiedUpdateOnly() throws Exception {
        // The update file is written to the cache directly, with no download.
        try (FileOutputStream out = new FileOutputStream(updateApk())) {
            out.write(new byte[100]);
        }
        // Right signer, wrong package name: no installer opens.
        registerUpdate("com.elrevia.other", APP_SIGNER);
        open(webView, "elrevia://install");
        assertNull(shadowOf(activity).getNextStartedActivity());
        registerUpdate("com.elrevia.vendor", APP_SIGNER);
        open(webView, "elrevia://install");
        assertInstaller(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsPageChecksTheUpdateServer() throws Exception {
        // 1.2.0 is newer than the app, so the page gets update_available with the version, url and
        // notes.
        Page page = checkUpdate("{\"version\":\"1.2.0\",\"url\":\"http://127.0.0.1/app.apk\",\"notes\":\"Faster\"}");
        assertTrue(page.ran("status:'update_available',version:'1.2.0',url:'http://127.0.0.1/app.apk',notes:'Faster'"));
        assertTrue(page.ran("st.style.display='none'"));
        // A 1.0.0 answer counts as up to date.
        assertTrue(checkUpdate("{\"version\":\"1.0.0\",\"url\":\"http://127.0.0.1/app.apk\"}").ran("status:'up_to_date'"));
        server.stop(0);
        // With the server stopped, checkUpdate(null) keeps the old update_url, so the check cannot
        // connect.
        page = checkUpdate(null);
        assertTrue(page.ran("Promise.reject('Cannot connect to server')"));
    }

    private Page checkUpdate(String latest) throws Exception {
        // A new JSON answer replaces the running server and its URL is saved as update_url; null
        // leaves both as they are.
        if (latest != null) {
            if (server != null) server.stop(0);
            prefs().edit().putString("update_url", serve("/latest.json", latest.getBytes(StandardCharsets.UTF_8))).apply();
        }
        Page page = new Page(activity);
        client.onPageFinished(page, "file:///android_asset/public/settings.html");
        // Waits until the script defining the native update check function has been evaluated in
        // the page.
        await(() -> page.ran("window.__elrevia_native_check_update=function"));
        return page;
    }

    private String serve(String path, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which the returned URL carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // The body's length is sent up front, then the body, then the exchange is closed.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File updateApk() {
        // The cache file the app downloads into and installs from.
        return new File(activity.getCacheDir(), "update.apk");
    }

    // Robolectric reads no signed archive: the downloaded file is registered with its package and signer
    private void registerUpdate(String packageName, Signature signer) {
        // The installed app is signed with APP_SIGNER every time, so the archive's signer decides
        // the match.
        signWith(shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.elrevia.vendor"), APP_SIGNER);
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        signWith(archive, signer);
        // Keyed by the cache file's path, so a lookup of that file gets this info.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(updateApk().getPath(), archive);
    }

    private static void signWith(PackageInfo info, Signature signer) {
        info.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(new Signature[] {signer});
    }

    private static void assertInstaller(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        // The APK is shared through the app's FileProvider as a content URI, not a file path.
        assertEquals("com.elrevia.vendor.fileprovider", intent.getData().getAuthority());
    }
}
