/*
 * Holds the fixed rules for which images may be served: a path allow-list, a tab-separated
 * manifest format, URL matching, a byte limit and format checks. load turns the manifest into an
 * unmodifiable map of Entry keyed by path. match and matchForSource look requests up in that map
 * by raw path. readLimited, raster and sha are the checks the store applies to packaged and
 * fetched bytes. Entry.cacheName derives the file name for a refreshed copy.
 */
package com.zennobex.livitrade;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Asiv4PublicImagePolicy {
    static final String ORIGIN = "https://www.app-host.example";
    static final String PUBLIC_ENTRY = "/app/";
    static final int MAX_BYTES = 2_097_152;
    /**
     * Only these paths pass, and null fails: the two splash images with an optional 16-hex-digit
     * suffix, the two named webp asset families, and PNG icons with a 16-hex-digit suffix.
     */
    static boolean approved(String path) {
        return path != null && path.matches("/app/(?:brand/mobile-splash(?:-background)?(?:\\.[a-f0-9]{16})?\\.webp|assets/(?:header-owner|asiv4-zhiqi-lite-avatar)-[A-Za-z0-9_-]+\\.webp|(?:icon-(?:32|48|192|512)|apple-touch-icon)\\.[a-f0-9]{16}\\.png)");
    }
    /**
     * Only the two splash paths without a suffix are mutable, so only they are refreshed and
     * served with revalidation.
     */
    static boolean mutablePath(String path) { return path != null && path.matches("/app/brand/mobile-splash(?:-background)?\\.webp"); }
    /**
     * Example: /app/icon-32.0123456789abcdef.png maps to public/icon-32.0123456789abcdef.png. The
     * path must already start with PUBLIC_ENTRY.
     */
    static String assetPath(String path) { return "public/" + path.substring(PUBLIC_ENTRY.length()); }

    static Map<String, Entry> load(InputStream input) throws IOException {
        Map<String, Entry> result = new LinkedHashMap<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so they count toward the required six.
                String[] f = line.split("\t", -1);
                // The fields are path, lowercase hex SHA-256, a size of one to seven digits, MIME
                // type, mutability word and asset path. Any malformed line, including a blank one,
                // fails the whole load.
                if (f.length != 6 || !approved(f[0]) || !f[1].matches("[a-f0-9]{64}") || !f[2].matches("[1-9][0-9]{0,6}")) throw new IOException("Invalid public image manifest");
                int size = Integer.parseInt(f[2]);
                boolean mutable = mutablePath(f[0]);
                String mime = f[0].endsWith(".png") ? "image/png" : "image/webp";
                // Each row must agree with what its path implies. A manifest cannot relabel the
                // type, flip mutability, point at a different asset, list a path twice or exceed
                // MAX_BYTES.
                if (size > MAX_BYTES || !mime.equals(f[3]) || !(mutable ? "mutable" : "immutable").equals(f[4]) || !f[5].equals(assetPath(f[0])) || result.containsKey(f[0])) throw new IOException("Public image boundary violation");
                result.put(f[0], new Entry(f[0], f[1], size, mime, mutable, f[5]));
                // This check runs after the insert, so a seventeenth valid row throws.
                if (result.size() > 16) throw new IOException("Too many public images");
            }
        }
        if (result.isEmpty()) throw new IOException("Empty public image manifest");
        return Collections.unmodifiableMap(result);
    }

    static Entry match(Map<String, Entry> entries, String url, String method, boolean mainFrame, boolean hasRange) {
        // Main-frame navigations, Range requests and non-GET methods never match, so they fall
        // through to normal loading.
        if (mainFrame || hasRange || !"GET".equals(method) || url == null) return null;
        try {
            URI u = new URI(url);
            // Only https on the fixed host and default port matches, with no user info, query or
            // fragment. The raw path must equal a manifest key exactly, so encoded or differently
            // cased paths miss. URI syntax errors are caught and give null.
            if (!"https".equals(u.getScheme()) || !"www.app-host.example".equals(u.getHost()) || (u.getPort() != -1 && u.getPort() != 443) || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null) return null;
            return entries.get(u.getRawPath());
        } catch (Exception error) { return null; }
    }

    static Entry matchForSource(Map<String, Entry> entries, String url, String method, boolean mainFrame, boolean hasRange, boolean serviceWorker) {
        Entry entry = match(entries, url, method, mainFrame, hasRange);
        // Mutable entries are never returned for service worker requests, so those requests fall
        // through to the caller's fallback.
        return entry == null || (entry.mutable && serviceWorker) ? null : entry;
    }

    static byte[] readLimited(InputStream input) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            // The limit is checked before each write, so a stream of exactly MAX_BYTES succeeds
            // and one more byte throws. The input is closed in either case.
            while ((read = in.read(buffer)) != -1) { if (out.size() + read > MAX_BYTES) throw new IOException("Public image too large"); out.write(buffer, 0, read); }
            return out.toByteArray();
        }
    }

    static boolean raster(byte[] b, String mime) {
        if (b == null || b.length == 0 || b.length > MAX_BYTES) return false;
        if ("image/webp".equals(mime)) {
            if (b.length < 12 || b[0] != 'R' || b[1] != 'I' || b[2] != 'F' || b[3] != 'F' ||
                    b[8] != 'W' || b[9] != 'E' || b[10] != 'B' || b[11] != 'P') return false;
            // Bytes 4 to 7 are the little-endian RIFF size, which counts everything after the
            // first 8 bytes. A valid file therefore has size + 8 equal to its length, and a
            // truncated or padded file fails.
            long riff = (b[4] & 0xffL) | ((b[5] & 0xffL) << 8) | ((b[6] & 0xffL) << 16) | ((b[7] & 0xffL) << 24);
            return riff + 8 == b.length;
        }
        // A PNG is checked only for its 8-byte signature and the IHDR chunk type at bytes 12 to
        // 15.
        if ("image/png".equals(mime)) return b.length >= 24 && b[0] == (byte)137 && b[1]=='P' && b[2]=='N' && b[3]=='G' && b[4]==13 && b[5]==10 && b[6]==26 && b[7]==10 && b[12]=='I' && b[13]=='H' && b[14]=='D' && b[15]=='R';
        return false;
    }

    static String sha(byte[] bytes) {
        // Produces 64 lowercase hex characters, matching the manifest format. A missing algorithm
        // becomes an unchecked exception.
        try { StringBuilder s = new StringBuilder(); for (byte x : MessageDigest.getInstance("SHA-256").digest(bytes)) s.append(String.format(Locale.ROOT, "%02x", x & 255)); return s.toString(); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }
    static final class Entry {
        final String path, sha256, mime, asset; final int size; final boolean mutable;
        Entry(String path, String sha256, int size, String mime, boolean mutable, String asset) { this.path=path; this.sha256=sha256; this.size=size; this.mime=mime; this.mutable=mutable; this.asset=asset; }
        String url() { return ORIGIN + path; }
        /**
         * The name hashes both the path and the expected digest. A new digest for the same path
         * therefore yields a new file name, and prune removes the old file.
         */
        String cacheName() { return sha((path + "\n" + sha256).getBytes(StandardCharsets.UTF_8)) + ".image"; }
    }
}
