// Stand-in for the game (client side): only what the mod calls.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;
import net.minecraft.client.sounds.AudioStream;

/**
 * An Ogg Vorbis stream. The stand-in has no decoder: it checks the Ogg header and yields no
 * samples (the format says 44.1 kHz, 16 bit, mono).
 */
public class OggAudioStream implements AudioStream {
    private final InputStream input;
    private final AudioFormat format = new AudioFormat(44100.0F, 16, 1, true, false);

    public OggAudioStream(InputStream input) throws IOException {
        this.input = input;
        byte[] magic = input.readNBytes(4);
        if (magic.length < 4 || magic[0] != 'O' || magic[1] != 'g' || magic[2] != 'g' || magic[3] != 'S') {
            throw new IOException("Failed to read Ogg file: no Ogg header");
        }
    }

    public AudioFormat m_6206_() {
        return format;
    }

    public ByteBuffer m_7118_(int size) throws IOException {
        return ByteBuffer.allocate(0);
    }

    public void close() throws IOException {
        input.close();
    }
}
