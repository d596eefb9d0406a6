/*
 * Runs Asiv4AnonymousImageHttp.fetchWith against a loopback HTTPS MockWebServer posing as the app
 * host. URLs other than the exact splash path never reach the server; replies carrying a redirect,
 * a cookie, an auth challenge, a Vary on Cookie, Authorization or *, or an oversize Content-Length
 * give null; a plain WebP reply comes back with status 200 and its bytes. Each test instance owns
 * one server, shut down after the test.
 */
package com.zennobex.livitrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;

public class Asiv4AnonymousImageHttpTest {
    private static final String SPLASH = "https://www.app-host.example/app/brand/mobile-splash-background.webp";
    /**
     * A 30-byte array whose RIFF and WEBP markers and RIFF length make it pass the WebP check.
     */
    private final byte[] image = Asiv4PublicImagePolicyTest.webp(30);
    private final MockWebServer server;
    private final OkHttpClient client;

    public Asiv4AnonymousImageHttpTest() throws IOException {
        server = MockHttps.start();
        client = MockHttps.client(server);
    }

    @After
    public void stop() throws IOException { server.shutdown(); }

    private MockResponse ok() { return MockHttps.webp(image); }

    @Test
    public void fetchesOnlyTheSplashUrlsAndRefusesUnsafeReplies() throws IOException {
        // A non-splash path, the splash with a query and the http scheme are all refused before
        // any connection, which the zero request count then proves.
        for (String url : new String[] {"https://www.app-host.example/app/icon-192.0123456789abcdef.png", "https://www.app-host.example/app/brand/mobile-splash.webp?v=1", "http://www.app-host.example/app/brand/mobile-splash.webp"})
            assertNull(url, Asiv4AnonymousImageHttp.fetchWith(client, url));
        assertEquals(0, server.getRequestCount());

        // Each reply is enqueued and consumed by exactly one fetch; a Vary listing Cookie
        // alongside Accept is still refused.
        MockResponse[] refused = {
            new MockResponse().setResponseCode(302).setHeader("Location", "/app/brand/mobile-splash.webp"),
            ok().setHeader("Set-Cookie", "id=1"), ok().setHeader("WWW-Authenticate", "Basic"),
            ok().setHeader("Vary", "Accept, Cookie"), ok().setHeader("Vary", "Authorization"), ok().setHeader("Vary", "*"),
            ok().setHeader("Content-Length", Asiv4PublicImagePolicy.MAX_BYTES + 1),
        };
        for (MockResponse response : refused) {
            server.enqueue(response);
            assertNull(response.toString(), Asiv4AnonymousImageHttp.fetchWith(client, SPLASH));
        }
        server.enqueue(ok());
        Asiv4PublicImageStore.Fetched fetched = Asiv4AnonymousImageHttp.fetchWith(client, SPLASH);
        assertEquals(200, fetched.status);
        assertArrayEquals(image, fetched.bytes);
        // Seven refused replies plus one accepted make eight requests, so no refused reply
        // triggered a retry or a followed redirect.
        assertEquals(refused.length + 1, server.getRequestCount());
    }
}
