/*
 * Supplies the bytes for each manifest entry. Mutable entries prefer a format-checked refreshed
 * copy on disk, and everything else uses the verified packaged asset. refresh fetches through a
 * Fetcher, validates the result and publishes it under the entry's cache name by rename. prune
 * deletes files that no current mutable entry names. The Packaged and Fetcher interfaces let
 * callers supply asset access and networking.
 */
package com.zennobex.livitrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Asiv4PublicImageStore {
    interface Packaged { InputStream open(String assetPath) throws IOException; }
    interface Fetcher { Fetched fetch(String url) throws IOException; }
    static final class Fetched {
        final int status; final String mime, cacheControl; final boolean setCookie; final byte[] bytes;
        Fetched(int s, String m, String c, boolean cookie, byte[] b) { status=s; mime=m; cacheControl=c; setCookie=cookie; bytes=b; }
    }
    private final Map<String, Asiv4PublicImagePolicy.Entry> entries;
    private final File directory;
    private final Packaged packaged;
    Asiv4PublicImageStore(File dir, Map<String, Asiv4PublicImagePolicy.Entry> entries, Packaged packaged) { this.directory=dir; this.entries=entries; this.packaged=packaged; }

    /**
     * Identity comparison accepts only Entry objects taken from this store's own map, not equal
     * copies.
     */
    private boolean owns(Asiv4PublicImagePolicy.Entry entry) { return entry != null && entries.get(entry.path) == entry; }

    byte[] open(Asiv4PublicImagePolicy.Entry entry) throws IOException {
        if (!owns(entry)) throw new IOException("Image not in manifest");
        // A missing, unreadable or malformed cached file is ignored, and the packaged asset is
        // used instead. The cached copy is checked for format only, not against the manifest
        // digest.
        if (entry.mutable) try { byte[] b = Asiv4PublicImagePolicy.readLimited(new FileInputStream(new File(directory, entry.cacheName()))); if (Asiv4PublicImagePolicy.raster(b, entry.mime)) return b; } catch (IOException ignored) {}
        byte[] b = Asiv4PublicImagePolicy.readLimited(packaged.open(entry.asset));
        // The packaged asset must match the manifest size and digest exactly; otherwise open
        // throws.
        if (b.length != entry.size || !Asiv4PublicImagePolicy.sha(b).equals(entry.sha256) || !Asiv4PublicImagePolicy.raster(b, entry.mime)) throw new IOException("Packaged image integrity failed");
        return b;
    }

    boolean refresh(Asiv4PublicImagePolicy.Entry entry, Fetcher fetcher) throws IOException {
        if (!owns(entry) || !entry.mutable) return false;
        Fetched f = fetcher.fetch(entry.url()); if (f == null || f.status != 200 || f.setCookie || f.mime == null) return false;
        // Only the media type before any parameters is compared, after trimming and lowercasing,
        // so "image/webp; q=1" becomes image/webp. A Cache-Control containing private or no-store
        // anywhere rejects the response.
        if (!entry.mime.equals(f.mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT)) || (f.cacheControl != null && f.cacheControl.toLowerCase(Locale.ROOT).matches(".*(?:private|no-store).*"))) return false;
        if (!Asiv4PublicImagePolicy.raster(f.bytes, entry.mime)) return false;
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create public image cache");
        File temp = File.createTempFile("image-", ".tmp", directory);
        // The data is synced before the rename, so the cache name only ever points at a complete
        // file. After a successful rename the delete finds nothing; after a failure it removes the
        // temp file.
        try { try (FileOutputStream out = new FileOutputStream(temp)) { out.write(f.bytes); out.getFD().sync(); } if (!temp.renameTo(new File(directory, entry.cacheName()))) throw new IOException("Cannot publish public image cache"); }
        finally { temp.delete(); }
        return true;
    }

    /**
     * Leftover temp files are deleted too, because none of their names is in keep. If the
     * directory is missing, listFiles returns null and nothing happens.
     */
    void prune() { Set<String> keep = new HashSet<>(); for (Asiv4PublicImagePolicy.Entry e : entries.values()) if (e.mutable) keep.add(e.cacheName()); File[] files = directory.listFiles(); if (files != null) for (File f : files) if (f.isFile() && !keep.contains(f.getName())) f.delete(); }
}
