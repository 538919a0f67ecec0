/*
 * Tests the client side of asset sync in a live session: an AssetIndexS2C lists files by key,
 * SHA-1 and size, the client answers with AssetRequestC2S messages whose action is REQUEST, LACK,
 * ACK or HAVE, and AssetChunkS2C messages carry bytes tagged with a transfer id. A file is kept
 * only when its bytes hash to the listed SHA-1, and the listed sizes decide which files fit the
 * cache cap. settle ticks and sleeps until a key is stored, allowing for storage that completes
 * after the chunk message is handled.
 */
package com.evsatec.client.assetsync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.evsatec.assetsync.AssetChunkS2C;
import com.evsatec.assetsync.AssetIndexS2C;
import com.evsatec.assetsync.AssetNetwork;
import com.evsatec.assetsync.AssetRequestC2S;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class ClientAssetsTest {
    private static String sha1(byte[] data) throws Exception {
        // Lower-case hex of the SHA-1 digest, 40 characters, the form index entries and request
        // lists carry.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    private static void send(Object msg) {
        AssetNetwork.sendToPlayer(msg, Game.serverPlayer());
    }

    private static void settle(Main.Session game, String key) throws InterruptedException {
        // Up to 100 rounds of a 20 ms sleep and a tick, about two seconds, ending early once the
        // key is stored; on timeout it just returns and the assertions that follow fail.
        for (int i = 0; i < 100 && !ClientAssets.has(key); i++) {
            Thread.sleep(20);
            game.tick();
        }
    }

    @Test
    void aMissingFileIsRequestedDownloadedCheckedAndKept() throws Exception {
        Main.Session game = Game.session();
        // A random UUID gives each run new bytes and a new hash, so a file kept by an earlier run
        // cannot already satisfy the check.
        byte[] ogg = ("OggS " + UUID.randomUUID()).getBytes();
        String sha = sha1(ogg);
        List<AssetRequestC2S> sent = Game.capture(AssetRequestC2S.class);

        send(new AssetIndexS2C(41, List.of(new AssetIndexS2C.Entry("music/menu", sha, ogg.length)),
                "{\"music\":{\"tracks\":{}}}"));
        assertEquals(AssetRequestC2S.REQUEST, sent.get(0).action);
        assertEquals(List.of(sha), sent.get(0).sha1s);
        assertTrue(ClientAssets.downloading());
        assertTrue(ClientAssets.index().has("music"));

        Game.closeScreen();
        BufferedImage before = game.frame();
        Thread.sleep(1300); // downloads shorter than 1.2 s never show
        assertTrue(Game.differingPixels(before, game.frame()) > 100, "the progress line is drawn");

        send(new AssetChunkS2C(41, sha, 0, ogg.length, ogg));
        settle(game, "music/menu");

        assertTrue(ClientAssets.has("music/menu"));
        assertArrayEquals(ogg, Files.readAllBytes(ClientAssets.file("music/menu")));
        // The full exchange: REQUEST, then ACK carrying the received byte count, then HAVE once
        // the file was checked and kept.
        assertEquals(List.of(AssetRequestC2S.REQUEST, AssetRequestC2S.ACK, AssetRequestC2S.HAVE),
                sent.stream().map(m -> m.action).toList());
        assertEquals(ogg.length, sent.get(1).received);
        send(new AssetIndexS2C(46, List.of(), "{}")); // an empty index hides the "ready" notice
    }

    @Test
    void aFileWhoseHashDoesNotMatchIsNotKept() throws Exception {
        Main.Session game = Game.session();
        byte[] ogg = ("OggS " + UUID.randomUUID()).getBytes();
        // The listed hash is of other random bytes, so the bytes sent can never match it.
        String sha = sha1(("other " + UUID.randomUUID()).getBytes());
        List<AssetRequestC2S> sent = Game.capture(AssetRequestC2S.class);

        send(new AssetIndexS2C(42, List.of(new AssetIndexS2C.Entry("sfx/bad", sha, ogg.length)), "{}"));
        send(new AssetChunkS2C(42, sha, 0, ogg.length, ogg));
        settle(game, "sfx/bad");

        assertFalse(ClientAssets.has("sfx/bad"));
        assertFalse(sent.stream().anyMatch(m -> m.action == AssetRequestC2S.HAVE));
        send(new AssetIndexS2C(46, List.of(), "{}"));
    }

    @Test
    void filesOverTheCacheCapAreReportedAsLacking() {
        Game.session();
        List<AssetRequestC2S> sent = Game.capture(AssetRequestC2S.class);
        List<AssetIndexS2C.Entry> entries = new java.util.ArrayList<>();
        for (int i = 0; i < 17; i++) { // 17 x 64 MB: one past the default 1024 MB cap
            // %040x pads i+1 to 40 hex digits, the shape of a SHA-1: i = 0 gives 39 zeros then 1.
            entries.add(new AssetIndexS2C.Entry("big/" + i, String.format("%040x", i + 1), 64 * 1024 * 1024));
        }
        send(new AssetIndexS2C(43, entries, "{}"));

        AssetRequestC2S lack = sent.stream().filter(m -> m.action == AssetRequestC2S.LACK).findFirst().orElseThrow();
        AssetRequestC2S request = sent.stream().filter(m -> m.action == AssetRequestC2S.REQUEST).findFirst().orElseThrow();
        assertEquals(1, lack.sha1s.size());
        // At 64 MB each, 16 files fill the 1024 MB cap exactly, so 16 are requested and the 17th
        // is reported as lacking.
        assertEquals(16, request.sha1s.size());
        assertFalse(request.sha1s.contains(lack.sha1s.get(0)), "the one past the cap is skipped, not fetched");
        send(new AssetIndexS2C(44, List.of(), "{}"));
    }

    @Test
    void aChunkOfAnotherTransferIsIgnored() throws Exception {
        Main.Session game = Game.session();
        byte[] ogg = ("OggS " + UUID.randomUUID()).getBytes();
        String sha = sha1(ogg);
        List<AssetRequestC2S> sent = Game.capture(AssetRequestC2S.class);
        send(new AssetIndexS2C(45, List.of(new AssetIndexS2C.Entry("sfx/late", sha, ogg.length)), "{}"));
        send(new AssetChunkS2C(44, sha, 0, ogg.length, ogg)); // an older transfer's chunk
        game.tick();
        // Only the REQUEST: the chunk tagged 44 brought no ACK, and the download is still open.
        assertEquals(List.of(AssetRequestC2S.REQUEST), sent.stream().map(m -> m.action).toList());
        assertTrue(ClientAssets.downloading());
        send(new AssetChunkS2C(45, sha, 0, -1, new byte[0])); // the server gives up on it
        assertFalse(ClientAssets.downloading());
    }
}
