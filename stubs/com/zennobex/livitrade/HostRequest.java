package com.zennobex.livitrade;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/** Stand-in for a sub-resource request that the device's WebView or a service worker hands to the app. */
public final class HostRequest implements WebResourceRequest {
    private final Uri url;
    private final String method;
    private final Map<String, String> headers;

    public HostRequest(String url, String method, Map<String, String> headers) {
        this.url = Uri.parse(url);
        this.method = method;
        this.headers = headers;
    }

    public static HostRequest get(String url) { return new HostRequest(url, "GET", Map.of()); }

    @Override public Uri getUrl() { return url; }
    /**
     * This, isRedirect and hasGesture always give false here, whereas the WebView reports each per
     * request.
     */
    @Override public boolean isForMainFrame() { return false; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
