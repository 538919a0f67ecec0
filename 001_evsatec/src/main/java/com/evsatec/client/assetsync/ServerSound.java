/*
 * Plays one audio file from disk as a sound instance. The constructor clamps volume and pitch and
 * fixes the other inherited settings. getStream reads the whole file on a worker pool and hands
 * the bytes to ServerAudioStream.open. It ignores the buffer library, sound and looping arguments,
 * so every stream comes from the stored path alone.
 */
package com.evsatec.client.assetsync;

import com.evsatec.EvsaTec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Plays a synced audio file from disk. The file is read and opened on a
 * worker thread when the engine asks for the stream.
 */
public final class ServerSound extends AbstractSoundInstance {

    private final Path file;

    public ServerSound(Path file, float volume, float pitch, SoundSource source) {
        super(SoundEvent.m_262824_(EvsaTec.id("musica.servidor")),
                source, SoundInstance.m_235150_());
        this.file = file;
        // Out-of-range arguments are clamped, not rejected: volume 1.7 becomes 1 and -0.2 becomes
        // 0, while pitch 3 becomes 2 and 0.1 becomes 0.5.
        this.f_119573_ = Math.max(0f, Math.min(1f, volume));
        this.f_119574_ = Math.max(0.5f, Math.min(2f, pitch));
        this.f_119578_ = false;
        this.f_119579_ = 0;
        this.f_119582_ = true;
        this.f_119580_ = net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE;
        this.f_119575_ = 0;
        this.f_119576_ = 0;
        this.f_119577_ = 0;
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers,
            Sound sound, boolean looping) {
        Path path = file;
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Each call rereads the entire file into memory, so a changed file on disk is
                // picked up by the next stream.
                return ServerAudioStream.open(Files.readAllBytes(path), 0.0, false, 0.0);
            } catch (IOException e) {
                // IOException is checked and can't escape the supplier, so it is wrapped; the
                // returned future then completes exceptionally with the read failure instead of a
                // stream.
                throw new CompletionException(e);
            }
        }, Util.m_183991_());
    }
}
