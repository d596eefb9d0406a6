/*
 * Starts the Capacitor activity with the splash screen. After the bridge loads, it turns off the
 * WebView HTTP cache and puts the packaged image set in front of both page and service worker
 * requests. Service worker requests the image set does not answer go to the bridge's local server.
 */
package com.zennobex.livitrade;

import android.os.Bundle;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // installSplashScreen runs before super.onCreate, which is the order the splash screen library
    // requires.
    SplashScreen.installSplashScreen(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void load() {
    super.load();
    if (getBridge() == null) return;
    getBridge().getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    Asiv4PackagedStaticImages images = Asiv4PackagedStaticImages.create(getApplicationContext());
    // The same images instance, possibly null, is shared by the page client and the service worker
    // client below.
    getBridge().setWebViewClient(new Asiv4AssetWebViewClient(getBridge(), images));
    ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        WebResourceResponse custom = images == null ? null : images.tryOpen(request, true);
        return custom != null ? custom : getBridge().getLocalServer().shouldInterceptRequest(request);
      }
    });
  }
}
