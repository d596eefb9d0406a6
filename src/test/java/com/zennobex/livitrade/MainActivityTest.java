/*
 * Shared launcher for the Robolectric tests, plus a check that starting MainActivity turns off the
 * WebView cache and installs both the Asiv4AssetWebViewClient and a service-worker client.
 */
package com.zennobex.livitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric then reports this package and version as the current WebView provider. Clearing
     * the controller's client first means the non-null check below cannot pass on a client left by
     * an earlier launch.
     */
    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowServiceWorkerController.CONTROLLER.client = null;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchJoinsTheImageClients() {
        MainActivity activity = launch();
        assertNotNull(activity.getBridge());
        WebView webView = activity.getBridge().getWebView();
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof Asiv4AssetWebViewClient);
        assertNotNull(ShadowServiceWorkerController.CONTROLLER.client);
    }
}
