/*
 * Tests Asiv4PublicImagePolicy without Android: loading the tab-separated manifest (URL path,
 * SHA-256 hex, byte size, MIME, mutable or immutable, asset path), matching request URLs, checking
 * image magic bytes and reading a stream under MAX_BYTES. The SPLASH and ICON lines and the webp
 * and png builders are also used by other tests, such as the store test, which imports load and
 * webp.
 */
package com.zennobex.livitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class Asiv4PublicImagePolicyTest {
    /**
     * 64 lowercase hex characters, the length of a SHA-256 digest in hex.
     */
    static final String HASH = "0123456789abcdef".repeat(4);
    static final String SPLASH = "/app/brand/mobile-splash.webp\t" + HASH + "\t20\timage/webp\tmutable\tpublic/brand/mobile-splash.webp";
    static final String ICON = "/app/icon-192.0123456789abcdef.png\t" + HASH + "\t24\timage/png\timmutable\tpublic/icon-192.0123456789abcdef.png";

    static Map<String, Asiv4PublicImagePolicy.Entry> load(String manifest) throws IOException {
        return Asiv4PublicImagePolicy.load(new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)));
    }

    /** A WebP header whose RIFF length fits a file of n bytes. */
    static byte[] webp(int n) {
        // Writes RIFF at 0, WEBP at 8 and n minus 8 little-endian at bytes 4 and 5; n = 30 gives
        // 22 and 0. Bytes 6 and 7 stay zero, so this holds only while n minus 8 is below 65536.
        byte[] b = new byte[n];
        System.arraycopy("RIFF".getBytes(), 0, b, 0, 4);
        System.arraycopy("WEBP".getBytes(), 0, b, 8, 4);
        b[4] = (byte) (n - 8); b[5] = (byte) ((n - 8) >> 8);
        return b;
    }

    static byte[] png() {
        byte[] b = new byte[24];
        // The PNG signature followed by the first chunk's length and type; noIhdr below spoils
        // byte 12, and bytes 16 to 23 stay zero.
        System.arraycopy(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82}, 0, b, 0, 16);
        return b;
    }

    @Test
    public void loadRefusesEveryMalformedManifest() throws IOException {
        assertEquals(2, load(SPLASH + "\n" + ICON + "\n").size());
        StringBuilder sixteen = new StringBuilder();
        // Sixteen distinct valid lines load, while the same sixteen plus SPLASH is refused below,
        // so the loader caps the manifest at sixteen entries.
        for (int i = 0; i < 16; i++) sixteen.append("/app/assets/header-owner-").append(i).append(".webp\t").append(HASH).append("\t20\timage/webp\timmutable\tpublic/assets/header-owner-").append(i).append(".webp\n");
        assertEquals(16, load(sixteen.toString()).size());
        // In order: a blank line between entries, a trailing seventh column, an uppercase hash, a
        // size with a leading zero, a size of 2 MiB plus one, a MIME that disagrees with the .webp
        // path, the splash marked immutable, an asset name that differs from the URL path, a
        // duplicate path, seventeen entries and an empty manifest.
        String[] refused = {
            SPLASH + "\n\n" + ICON, SPLASH + "\t", SPLASH.replace(HASH, HASH.toUpperCase()), SPLASH.replace("\t20\t", "\t020\t"),
            SPLASH.replace("\t20\t", "\t2097153\t"), SPLASH.replace("image/webp", "image/png"), SPLASH.replace("\tmutable", "\timmutable"),
            SPLASH.replace("public/brand/mobile-splash.webp", "public/brand/mobile-splash-background.webp"), SPLASH + "\n" + SPLASH,
            sixteen + SPLASH, "",
        };
        for (String manifest : refused) assertThrows(manifest, IOException.class, () -> load(manifest));
    }

    @Test
    public void matchClaimsOnlyPlainSubresourceGetsOfTheOrigin() throws IOException {
        Map<String, Asiv4PublicImagePolicy.Entry> entries = load(SPLASH + "\n" + ICON);
        String icon = "https://www.app-host.example/app/icon-192.0123456789abcdef.png";
        // The two boolean flags must both be false for a match; either one set gives null, as the
        // next lines show.
        assertNotNull(Asiv4PublicImagePolicy.match(entries, icon, "GET", false, false));
        // Writing out the default port 443 still matches, unlike any other port.
        assertNotNull(Asiv4PublicImagePolicy.match(entries, icon.replace(".example/", ".example:443/"), "GET", false, false));
        assertNull(Asiv4PublicImagePolicy.match(entries, icon, "GET", true, false));
        assertNull(Asiv4PublicImagePolicy.match(entries, icon, "GET", false, true));
        assertNull(Asiv4PublicImagePolicy.match(entries, icon, "POST", false, false));
        // Other scheme, host or port, userinfo, a query, a fragment and a percent-encoded path are
        // all unclaimed, so the URL must match exactly, with no decoding.
        String[] unclaimed = {icon.replace("https:", "http:"), icon.replace("www.", "cdn."), icon.replace(".example/", ".example:8443/"),
            icon.replace("https://", "https://user@"), icon + "?v=1", icon + "#top", icon.replace("icon-192", "icon%2D192")};
        for (String url : unclaimed) assertNull(url, Asiv4PublicImagePolicy.match(entries, url, "GET", false, false));

        String splash = "https://www.app-host.example/app/brand/mobile-splash.webp";
        // matchForSource hands back the very Entry from the map; with its last flag true it drops
        // the mutable splash but keeps the immutable icon, which is the service-worker case.
        assertSame(entries.get("/app/brand/mobile-splash.webp"), Asiv4PublicImagePolicy.matchForSource(entries, splash, "GET", false, false, false));
        assertNull(Asiv4PublicImagePolicy.matchForSource(entries, splash, "GET", false, false, true));
        assertNotNull(Asiv4PublicImagePolicy.matchForSource(entries, icon, "GET", false, false, true));
    }

    @Test
    public void rasterAndReadLimitedRefuseBadImages() throws IOException {
        assertTrue(Asiv4PublicImagePolicy.raster(webp(30), "image/webp"));
        // Raising the RIFF length by one makes it disagree with the 30-byte array.
        byte[] wrongLength = webp(30); wrongLength[4]++;
        assertFalse(Asiv4PublicImagePolicy.raster(wrongLength, "image/webp"));
        assertTrue(Asiv4PublicImagePolicy.raster(png(), "image/png"));
        byte[] noIhdr = png(); noIhdr[12] = 'X';
        assertFalse(Asiv4PublicImagePolicy.raster(noIhdr, "image/png"));
        // Exactly MAX_BYTES is read in full; one byte more throws.
        assertEquals(Asiv4PublicImagePolicy.MAX_BYTES, Asiv4PublicImagePolicy.readLimited(new ByteArrayInputStream(new byte[Asiv4PublicImagePolicy.MAX_BYTES])).length);
        assertThrows(IOException.class, () -> Asiv4PublicImagePolicy.readLimited(new ByteArrayInputStream(new byte[Asiv4PublicImagePolicy.MAX_BYTES + 1])));
    }
}
