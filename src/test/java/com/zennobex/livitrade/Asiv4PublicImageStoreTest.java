/*
 * Tests Asiv4PublicImageStore in a temporary folder with an asset opener that ignores the path and
 * returns fixed bytes. open serves an asset only when it fits its entry and prefers a valid cached
 * download; refresh stores a fetched image only when status, flags, MIME, Cache-Control and magic
 * bytes are acceptable; prune removes every file but the current mutable entries' cache names.
 */
package com.zennobex.livitrade;

import static com.zennobex.livitrade.Asiv4PublicImagePolicyTest.load;
import static com.zennobex.livitrade.Asiv4PublicImagePolicyTest.webp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Asiv4PublicImageStoreTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final byte[] packaged = webp(20);
    /**
     * The manifest lines take their hash from the 20-byte packaged image, so the entries describe
     * it exactly.
     */
    private final String sha = Asiv4PublicImagePolicy.sha(packaged);
    private final String splash = "/app/brand/mobile-splash.webp\t" + sha + "\t20\timage/webp\tmutable\tpublic/brand/mobile-splash.webp";
    private final String hashedSplash = "/app/brand/mobile-splash.0123456789abcdef.webp\t" + sha + "\t20\timage/webp\timmutable\tpublic/brand/mobile-splash.0123456789abcdef.webp";

    private Asiv4PublicImageStore store(Map<String, Asiv4PublicImagePolicy.Entry> entries, byte[] asset) {
        // Every asset open gets a new stream over the same array, whatever path is asked for.
        return new Asiv4PublicImageStore(folder.getRoot(), entries, path -> new ByteArrayInputStream(asset));
    }

    @Test
    public void openServesOnlyOwnVerifiedImages() throws IOException {
        Map<String, Asiv4PublicImagePolicy.Entry> entries = load(splash);
        Asiv4PublicImagePolicy.Entry entry = entries.get("/app/brand/mobile-splash.webp");
        assertArrayEquals(packaged, store(entries, packaged).open(entry));
        // An equal entry from a separate load is refused, so open only accepts the Entry instances
        // held by the store's own map.
        assertThrows(IOException.class, () -> store(entries, packaged).open(load(splash).get(entry.path)));
        Map<String, Asiv4PublicImagePolicy.Entry> otherSize = load(splash.replace("\t20\t", "\t22\t"));
        // The manifest claims 22 bytes while the asset has 20.
        assertThrows(IOException.class, () -> store(otherSize, packaged).open(otherSize.get(entry.path)));
        // Same size but one changed byte, so only the hash check can catch it.
        byte[] sameSize = webp(20); sameSize[19] = 1;
        assertThrows(IOException.class, () -> store(entries, sameSize).open(entry));
        // A three-byte file under the entry's cache name fails validation, and open falls back to
        // the packaged asset.
        Files.write(new File(folder.getRoot(), entry.cacheName()).toPath(), new byte[] {1, 2, 3});
        assertArrayEquals(packaged, store(entries, packaged).open(entry));
    }

    @Test
    public void refreshStoresOnlyAnAcceptableDownload() throws IOException {
        Map<String, Asiv4PublicImagePolicy.Entry> entries = load(splash + "\n" + hashedSplash);
        Asiv4PublicImagePolicy.Entry entry = entries.get("/app/brand/mobile-splash.webp");
        Asiv4PublicImageStore store = store(entries, packaged);
        byte[] fresh = webp(40);
        // In order: status 404, the fourth argument set, a PNG MIME, private in any letter case,
        // no-store, and 40 zero bytes that fail the WebP check.
        Asiv4PublicImageStore.Fetched[] refused = {
            new Asiv4PublicImageStore.Fetched(404, "image/webp", null, false, fresh),
            new Asiv4PublicImageStore.Fetched(200, "image/webp", null, true, fresh),
            new Asiv4PublicImageStore.Fetched(200, "image/png", null, false, fresh),
            new Asiv4PublicImageStore.Fetched(200, "image/webp", "Private, max-age=60", false, fresh),
            new Asiv4PublicImageStore.Fetched(200, "image/webp", "no-store", false, fresh),
            new Asiv4PublicImageStore.Fetched(200, "image/webp", null, false, new byte[40]),
        };
        for (Asiv4PublicImageStore.Fetched fetched : refused) assertFalse(store.refresh(entry, url -> fetched));
        // After all six refusals nothing was stored.
        assertArrayEquals(packaged, store.open(entry));
        // Refreshing an immutable entry gives false without calling the fetcher, which would throw
        // here.
        assertFalse(store.refresh(entries.get("/app/brand/mobile-splash.0123456789abcdef.webp"), url -> { throw new AssertionError(url); }));
        // The MIME matches despite case and a parameter; the stored 40-byte image differs from the
        // manifest's size and hash, so a download is not checked against them.
        assertTrue(store.refresh(entry, url -> new Asiv4PublicImageStore.Fetched(200, "Image/WebP; q=1", "public, max-age=60", false, fresh)));
        assertArrayEquals(fresh, store.open(entry));
    }

    @Test
    public void pruneKeepsOnlyCurrentMutableCacheNames() throws IOException {
        Map<String, Asiv4PublicImagePolicy.Entry> entries = load(splash + "\n" + hashedSplash);
        String current = entries.get("/app/brand/mobile-splash.webp").cacheName();
        // Of the current mutable cache name, an immutable entry's cache name, a .tmp file and an
        // unrelated file, only the first survives.
        for (String name : new String[] {current, entries.get("/app/brand/mobile-splash.0123456789abcdef.webp").cacheName(), "image-1.tmp", "old.image"})
            folder.newFile(name);
        store(entries, packaged).prune();
        assertArrayEquals(new String[] {current}, folder.getRoot().list());
    }
}
