/*
 * Checks songs that the server starts on the client. An asset index packet announces an audio file
 * by its SHA-1 along with a rhythm catalogue in JSON, and a play packet then streams that file as
 * a ServerSound after a delay until a stop packet ends it. An unknown song id must play nothing,
 * and the bundled song pack must give an Ogg header even for an empty slot. Playback is detected
 * by counting ServerSound instances in the sound manager's played list before and after.
 */
package com.evsatec.client.rhythm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.assetsync.AssetIndexS2C;
import com.evsatec.assetsync.AssetNetwork;
import com.evsatec.client.assetsync.ClientAssets;
import com.evsatec.client.assetsync.ServerSound;
import com.evsatec.rhythm.RhythmNetwork;
import com.evsatec.rhythm.RhythmPlayS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;

class ClientRhythmTest {
    @Test
    void aServerSongFromTheCatalogueStreamsWhenTheServerPlaysItAndStopsOnStop() throws Exception {
        Game.session();
        // The bytes only need to begin with the Ogg marker. They are written into the client asset
        // folder under their SHA-1 hex, the same hash the index entry gives for rhythm/saiyan.ogg.
        byte[] audio = "OggS song of the saiyans".getBytes(StandardCharsets.UTF_8);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(audio));
        Files.createDirectories(ClientAssets.dir());
        Files.write(ClientAssets.dir().resolve(sha), audio);
        // The catalogue maps the id "saiyan" to the audio path used by the index entry, and the
        // play packet refers to the song by that id.
        String index = "{\"rhythm\": {\"songs\": [{\"key\": \"song_evsatec:saiyan\", \"id\": \"saiyan\", \"slot\": 1,"
                + " \"audio\": \"rhythm/saiyan.ogg\", \"title\": \"Saiyan Pride\", \"artist\": \"Vegeta\", \"durationMs\": 3000}]}}";
        AssetNetwork.sendToPlayer(new AssetIndexS2C(77, List.of(new AssetIndexS2C.Entry("rhythm/saiyan.ogg", sha, audio.length)), index),
                Game.serverPlayer());
        SoundManager sounds = Game.mc().m_91106_();

        // Earlier tests share the session and may have played ServerSounds, so the test compares
        // against this baseline instead of zero.
        long streams = sounds.played().stream().filter(s -> s instanceof ServerSound).count();
        // The packet's 3 lines up with the ticks below: two ticks leave the count unchanged and
        // the third adds exactly one stream.
        RhythmNetwork.sendToPlayer(new RhythmPlayS2C(RhythmPlayS2C.PLAY, "saiyan", 0.8F, 3, true), Game.serverPlayer());
        Game.session().ticks(2);
        assertEquals(streams, sounds.played().stream().filter(s -> s instanceof ServerSound).count(), "the start waits for its delay");
        Game.session().tick();

        List<SoundInstance> songs = sounds.played().stream().filter(s -> s instanceof ServerSound).toList();
        assertEquals(streams + 1, songs.size());
        // The newest stream is the last one in the played list.
        SoundInstance song = songs.get(songs.size() - 1);
        assertTrue(sounds.m_120403_(song), "the song plays");

        RhythmNetwork.sendToPlayer(new RhythmPlayS2C(RhythmPlayS2C.STOP, "", 1F, 0, false), Game.serverPlayer());
        // The stop packet carries an empty id and is checked at once, without a tick.
        assertFalse(sounds.m_120403_(song));
    }

    @Test
    void anUnknownSongPlaysNothing() {
        Game.session();
        SoundManager sounds = Game.mc().m_91106_();
        long before = sounds.played().stream().filter(s -> s instanceof ServerSound).count();

        // "nobody-knows" is absent from the catalogue, so after a tick the count must still equal
        // the baseline.
        RhythmNetwork.sendToPlayer(new RhythmPlayS2C(RhythmPlayS2C.PLAY, "nobody-knows", 1F, 0, true), Game.serverPlayer());
        Game.session().tick();

        assertEquals(before, sounds.played().stream().filter(s -> s instanceof ServerSound).count());
    }

    @Test
    void anEmptySongSlotOfThePackIsASilentOgg() throws Exception {
        Game.session();
        // Only the four-byte "OggS" header of slot_100 in the evsatec_songs namespace is checked,
        // not whether the audio decodes.
        try (InputStream in = Game.mc().m_91098_().m_215595_(new ResourceLocation("evsatec_songs", "sounds/slot_100.ogg"))) {
            byte[] data = in.readAllBytes();

            assertTrue(data.length > 4);
            assertEquals("OggS", new String(data, 0, 4, StandardCharsets.US_ASCII));
        }
    }
}
