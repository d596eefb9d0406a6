package com.zennobex.livitrade;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/** A MockWebServer over HTTPS that stands for www.app-host.example, and the app's client pointed at it. */
final class MockHttps {
    /**
     * Generated once when the class loads and shared by every server and client in the run.
     */
    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder().addSubjectAlternativeName("www.app-host.example").build();

    static MockWebServer start() throws IOException {
        MockWebServer server = new MockWebServer();
        // false keeps the server from acting as a tunnel proxy, so clients talk TLS to it
        // directly.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), false);
        // Port 0 lets the system pick a free port, which client() then reads from the server.
        server.start(InetAddress.getLoopbackAddress(), 0);
        return server;
    }

    /** A 200 reply carrying these bytes as image/webp. */
    static MockResponse webp(byte[] bytes) { return new MockResponse().setHeader("Content-Type", "image/webp").setBody(new Buffer().write(bytes)); }

    /** Asiv4AnonymousImageHttp's own client that resolves the host to the loopback and connects to the server's port. */
    static OkHttpClient client(MockWebServer server) {
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(CERTIFICATE.certificate()).build();
        // newBuilder keeps the rest of the app client's settings, so the tests go through its own
        // configuration.
        return Asiv4AnonymousImageHttp.newClient().newBuilder()
                .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager())
                .dns(host -> List.of(InetAddress.getLoopbackAddress()))
                .socketFactory(new SocketFactory() {
                    @Override public Socket createSocket() {
                        return new Socket() {
                            // Ignores the requested address, port 443 for these URLs, and dials
                            // the mock server's port instead.
                            @Override public void connect(SocketAddress address, int timeout) throws IOException {
                                super.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort()), timeout);
                            }
                        };
                    }
                    // OkHttp opens a direct connection through the no-argument createSocket and
                    // then connect; every other form throws, so any other route fails at once.
                    @Override public Socket createSocket(String host, int port) { throw new UnsupportedOperationException(); }
                    @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) { throw new UnsupportedOperationException(); }
                    @Override public Socket createSocket(InetAddress host, int port) { throw new UnsupportedOperationException(); }
                    @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) { throw new UnsupportedOperationException(); }
                })
                .build();
    }
}
