/*
 * Launches MainActivity and, through the WebViewClient and service-worker client it installed,
 * checks what the app serves from its packaged image manifest. Setup builds a second
 * Asiv4PackagedStaticImages only to read its private entries, and one test also reads its store
 * and the store's directory by reflection, so renaming those fields breaks these tests. The
 * immutable PNG comes with a one-year immutable cache policy, a mutable splash comes with
 * must-revalidate and switches to a refreshed download, Range requests and Capacitor file URLs are
 * left alone, and the service worker never gets the splash.
 */
package com.zennobex.livitrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Asiv4ImageJobsTest {
    private static final String SPLASH = "https://www.app-host.example/app/brand/mobile-splash.webp";
    private MainActivity activity;
    private Asiv4PackagedStaticImages images;
    private Map<String, Asiv4PublicImagePolicy.Entry> entries;
    private Asiv4PublicImagePolicy.Entry png, hashedSplash;

    /** Takes the entries of the app's own Asiv4PackagedStaticImages, which its store owns. */
    @Before
    public void launch() throws ReflectiveOperationException {
        activity = MainActivityTest.launch();
        images = Asiv4PackagedStaticImages.create(activity);
        entries = field(images, "entries");
        // The last PNG and the last immutable non-PNG entry win; if the manifest lacks either, the
        // field stays null and the tests fail with a NullPointerException.
        for (Asiv4PublicImagePolicy.Entry entry : entries.values()) {
            if (entry.mime.equals("image/png")) png = entry;
            else if (!entry.mutable) hashedSplash = entry;
        }
    }

    private WebResourceResponse page(String url) { return page(HostRequest.get(url)); }

    private WebResourceResponse page(HostRequest request) {
        WebView webView = activity.getBridge().getWebView();
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    private static byte[] bytes(WebResourceResponse response) throws IOException { return response.getData().readAllBytes(); }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    public void pageGetsPackagedImmutableImageAndCapacitorTheRest() throws IOException {
        WebResourceResponse response = page(png.url());
        assertEquals(200, response.getStatusCode());
        assertEquals("image/png", response.getMimeType());
        // 31536000 seconds is 365 days.
        assertEquals("public, max-age=31536000, immutable", response.getResponseHeaders().get("Cache-Control"));
        assertEquals("nosniff", response.getResponseHeaders().get("X-Content-Type-Options"));
        // Hashing the served body and comparing it with the manifest's SHA-256 shows the exact
        // packaged bytes were returned.
        assertEquals(png.sha256, Asiv4PublicImagePolicy.sha(bytes(response)));

        File file = new File(activity.getCacheDir(), "local.txt");
        Files.write(file.toPath(), "local file".getBytes());
        // The file sits in the cache directory and is asked for through the _capacitor_file_
        // prefix plus its absolute path; getting its bytes back shows the app's client let
        // Capacitor answer it.
        assertArrayEquals("local file".getBytes(), bytes(page("https://www.app-host.example/_capacitor_file_" + file.getPath())));
    }

    @Test
    public void mutableSplashServesTheRefreshedDownload() throws Exception {
        Asiv4PublicImageStore store = field(images, "store");
        Asiv4PublicImagePolicy.Entry splash = entries.get("/app/brand/mobile-splash.webp");
        WebResourceResponse response = page(SPLASH);
        assertEquals("public, max-age=0, must-revalidate", response.getResponseHeaders().get("Cache-Control"));
        assertEquals(splash.sha256, Asiv4PublicImagePolicy.sha(bytes(response)));
        // The hashed splash asset's bytes serve as the download body.
        byte[] fresh = activity.getAssets().open(hashedSplash.asset).readAllBytes();
        MockWebServer server = MockHttps.start();
        try {
            server.enqueue(MockHttps.webp(fresh));
            // The fetcher is bound to the mock server's client; true means the store accepted and
            // kept the download.
            assertTrue(store.refresh(splash, url -> Asiv4AnonymousImageHttp.fetchWith(MockHttps.client(server), url)));
            // The path shows the refresh fetched the mutable splash URL itself.
            assertEquals("/app/brand/mobile-splash.webp", server.takeRequest().getPath());
            assertArrayEquals(fresh, bytes(page(SPLASH)));
        } finally {
            server.shutdown();
            // Deletes the stored download so the splash falls back to the packaged asset after
            // this test.
            new File(Asiv4ImageJobsTest.<File>field(store, "directory"), splash.cacheName()).delete();
        }
    }

    @Test
    public void rangedRequestIsLeftToCapacitor() {
        // Two spellings of the header name show the Range check ignores case.
        for (String name : new String[] {"Range", "rANGE"})
            assertNull(name, page(new HostRequest(png.url(), "GET", Map.of(name, "bytes=0-"))));
    }

    @Test
    public void serviceWorkerGetsImmutableImageButNeverTheSplash() throws IOException {
        WebResourceResponse response = ShadowServiceWorkerController.CONTROLLER.client.shouldInterceptRequest(HostRequest.get(png.url()));
        assertEquals(200, response.getStatusCode());
        assertEquals(png.sha256, Asiv4PublicImagePolicy.sha(bytes(response)));
        // The same client that serves the immutable PNG declines the mutable splash.
        assertNull(ShadowServiceWorkerController.CONTROLLER.client.shouldInterceptRequest(HostRequest.get(SPLASH)));
    }
}
