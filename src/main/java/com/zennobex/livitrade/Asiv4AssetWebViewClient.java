/*
 * Routes each WebView resource request to the packaged image set first. When that returns null,
 * the request falls back to the Capacitor bridge's own handling.
 */
package com.zennobex.livitrade;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/** Ordinary WebView requests use the same packaged static image boundary as SW */
public final class Asiv4AssetWebViewClient extends BridgeWebViewClient {
    private final Asiv4PackagedStaticImages images;

    public Asiv4AssetWebViewClient(Bridge bridge, Asiv4PackagedStaticImages images) {
        super(bridge);
        this.images = images;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null images object, as create returns when the manifest fails to load, turns
        // interception off, so every request goes to the bridge.
        WebResourceResponse response = images == null ? null : images.tryOpen(request);
        if (response != null) return response;
        return super.shouldInterceptRequest(view, request);
    }
}
