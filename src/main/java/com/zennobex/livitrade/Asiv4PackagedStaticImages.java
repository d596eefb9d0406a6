/*
 * Serves manifest-listed images to the WebView and the service worker as a process-wide singleton.
 * The constructor loads the manifest, builds the store over a cache directory and prunes stale
 * files. tryOpen matches a request against the manifest, reads the bytes from the store and wraps
 * them in a 200 response. Serving a mutable entry also queues an anonymous background refresh,
 * limited per path, and later requests pick up its result.
 */
package com.zennobex.livitrade;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Asiv4PackagedStaticImages {
    private static Asiv4PackagedStaticImages instance;
    private final Map<String, Asiv4PublicImagePolicy.Entry> entries;
    private final Asiv4PublicImageStore store;
    private final ExecutorService refresh = Executors.newFixedThreadPool(2);
    private final ConcurrentMap<String, Long> nextRefresh = new ConcurrentHashMap<>();

    private Asiv4PackagedStaticImages(Context context) throws IOException {
        entries = Asiv4PublicImagePolicy.load(context.getAssets().open("asiv4-public-images.tsv"));
        store = new Asiv4PublicImageStore(new File(context.getCacheDir(), "asiv4-public-images-v1"), entries, path -> context.getAssets().open(path));
        store.prune();
    }

    /**
     * Synchronized so that concurrent callers share one instance. An IOException returns null and
     * leaves instance unset, so a later call tries again.
     */
    static synchronized Asiv4PackagedStaticImages create(Context context) {
        if (instance != null) return instance;
        try { return instance = new Asiv4PackagedStaticImages(context.getApplicationContext()); }
        catch (IOException error) { return null; }
    }

    WebResourceResponse tryOpen(WebResourceRequest request) {
        return tryOpen(request, false);
    }

    WebResourceResponse tryOpen(WebResourceRequest request, boolean serviceWorker) {
        if (request == null || request.getUrl() == null) return null;
        boolean hasRange = false;
        Map<String, String> headers = request.getRequestHeaders();
        // Header names are compared without regard to case. Any request carrying Range is then
        // refused by the policy match.
        if (headers != null) for (String name : headers.keySet()) if ("Range".equalsIgnoreCase(name)) hasRange = true;
        Asiv4PublicImagePolicy.Entry entry = Asiv4PublicImagePolicy.matchForSource(entries, request.getUrl().toString(), request.getMethod(), request.isForMainFrame(), hasRange, serviceWorker);
        if (entry == null) return null;
        try {
            byte[] bytes = store.open(entry);
            if (entry.mutable) schedule(entry);
            Map<String, String> responseHeaders = new LinkedHashMap<>();
            // Mutable images must be revalidated on every use so that a refreshed copy is seen.
            // Immutable ones may be cached for 31536000 seconds, which is one year.
            responseHeaders.put("Cache-Control", entry.mutable ? "public, max-age=0, must-revalidate" : "public, max-age=31536000, immutable");
            responseHeaders.put("X-Content-Type-Options", "nosniff");
            return new WebResourceResponse(entry.mime, null, 200, "OK", responseHeaders, new ByteArrayInputStream(bytes));
        } catch (IOException error) { return null; }
    }

    private void schedule(Asiv4PublicImagePolicy.Entry entry) {
        long now = SystemClock.elapsedRealtime();
        // Example: a first serve at t=0 stores 60000 and refreshes. Serves before 60000 see a
        // future deadline and skip. A serve at 70000 swaps in 130000 and refreshes again. replace
        // fails if another thread swapped first, so only one of them queues the refresh.
        Long previous = nextRefresh.putIfAbsent(entry.path, now + 60000);
        if (previous != null && (previous > now || !nextRefresh.replace(entry.path, previous, now + 60000))) return;
        // Refresh errors are dropped, and the next serve after the deadline tries again.
        refresh.execute(() -> { try { store.refresh(entry, Asiv4AnonymousImageHttp::fetch); } catch (IOException ignored) {} });
    }
}
