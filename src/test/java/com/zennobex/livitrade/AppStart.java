/*
 * Launches MainActivity under Robolectric and sends a plain GET for three URLs (the manifest's
 * PNG, the mutable splash and a path outside the manifest) through both the WebView client and the
 * service-worker client the activity installed, printing each answer instead of asserting on it.
 */
package com.zennobex.livitrade;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches MainActivity on the Robolectric host and sends GET requests through
 * the clients it installed, as the WebView and a service worker would. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        WebView webView = activity.getBridge().getWebView();
        String png = null;
        // Keeps the last image/png entry of the packaged manifest, so the first URL is always one
        // the manifest lists; png stays null if there is none.
        for (Asiv4PublicImagePolicy.Entry entry : Asiv4PublicImagePolicy.load(activity.getAssets().open("asiv4-public-images.tsv")).values())
            if (entry.mime.equals("image/png")) png = entry.url();
        String[] urls = {png, "https://www.app-host.example/app/brand/mobile-splash.webp", "https://www.app-host.example/app/private/report.png"};
        for (String url : urls) {
            print("page", url, shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, HostRequest.get(url)));
            print("service worker", url, ShadowServiceWorkerController.CONTROLLER.client.shouldInterceptRequest(HostRequest.get(url)));
        }
    }

    private static void print(String side, String url, WebResourceResponse response) throws Exception {
        // A null response means the app's client declined and the request falls through; otherwise
        // the whole body is read just to report its length.
        System.out.println(side + " GET " + url + "\n  " + (response == null ? "no answer from the app: left to Capacitor"
                : response.getStatusCode() + ", Content-Type " + response.getMimeType() + ", Cache-Control "
                + response.getResponseHeaders().get("Cache-Control") + ", " + response.getData().readAllBytes().length + " bytes"));
    }
}
