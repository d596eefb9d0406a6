/*
 * Downloads one of two fixed splash image addresses and hands the result to the store as a Fetched
 * record. fetch uses one shared client built once by newClient, and fetchWith accepts any client,
 * so callers can pass their own. A response that is not a plain 200 yields null rather than an
 * exception. The same applies if it sets cookies, asks for authentication or varies by cookie or
 * authorization.
 */
package com.zennobex.livitrade;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Anonymous fetch of the approved public splash images: no cookies, authentication, redirects or HTTP cache */
final class Asiv4AnonymousImageHttp {
    private static final OkHttpClient CLIENT = newClient();

    /**
     * These timeouts bound each refresh: 2.5 s to connect, 2.5 s between reads and 5 s for the
     * whole call. With retries off, a failed connection is reported once.
     */
    static OkHttpClient newClient() {
        return new OkHttpClient.Builder()
                .cookieJar(CookieJar.NO_COOKIES)
                .authenticator(Authenticator.NONE)
                .proxyAuthenticator(Authenticator.NONE)
                .followRedirects(false)
                .followSslRedirects(false)
                .cache(null)
                .retryOnConnectionFailure(false)
                .connectTimeout(2500, TimeUnit.MILLISECONDS)
                .readTimeout(2500, TimeUnit.MILLISECONDS)
                .callTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    static Asiv4PublicImageStore.Fetched fetch(String url) throws IOException {
        return fetchWith(CLIENT, url);
    }

    static Asiv4PublicImageStore.Fetched fetchWith(OkHttpClient client, String url) throws IOException {
        // Any other URL returns null before a network call is made, so other paths or query
        // strings never reach the client.
        if (!url.equals("https://www.app-host.example/app/brand/mobile-splash.webp")
                && !url.equals("https://www.app-host.example/app/brand/mobile-splash-background.webp")) return null;
        try (Response response = client.newCall(new Request.Builder().url(url).get()
                .header("Accept", "image/webp,image/png")
                .header("Cache-Control", "no-cache")
                .build()).execute()) {
            ResponseBody body = response.body();
            String vary = response.header("Vary", "").toLowerCase(Locale.ROOT);
            // contentLength is -1 when the length is unknown, and -1 passes this check.
            // readLimited below still caps the bytes actually read at MAX_BYTES.
            if (response.code() != 200 || response.header("Set-Cookie") != null || response.header("WWW-Authenticate") != null
                    || vary.contains("cookie") || vary.contains("authorization") || vary.contains("*")
                    || body == null || body.contentLength() > Asiv4PublicImagePolicy.MAX_BYTES) return null;
            // setCookie is passed as false because responses carrying Set-Cookie were already
            // rejected above.
            return new Asiv4PublicImageStore.Fetched(response.code(), response.header("Content-Type"), response.header("Cache-Control"), false, Asiv4PublicImagePolicy.readLimited(body.byteStream()));
        }
    }
}
