package com.evsatec.client.assetsync;

import com.evsatec.EvsaTec;
import com.mojang.blaze3d.audio.OggAudioStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.sounds.AudioStream;

import org.jetbrains.annotations.Nullable;

/**
 * Suena un .ogg ya cargado en memoria, con salto al inicio y loop.
 *
 *  1. al abrir se saltea hasta el segundo pedido y el primer bloque queda listo,
 *  2. si hay loop, la vuelta (desde su punto) se prepara en un hilo de fondo,
 *  3. {@link #m_7118_} entrega ese bloque y, al acabarse el flujo, cambia al
 *     preparado para seguir sin cortes.
 */
public final class ServerAudioStream implements AudioStream {
    /** Las que se abrieron pero nadie leyo todavia: {@link #reap} cierra las que
     *  se quedan asi demasiado tiempo. */
    private static final List<ServerAudioStream> UNREAD = new ArrayList<>();

    private final byte[] data;
    private final boolean loop;
    private final AudioFormat format;
    private final int frame;
    private final long loopSkip;

    private OggAudioStream in;
    private long skip;
    @Nullable
    private ByteBuffer first;
    @Nullable
    private CompletableFuture<Prepared> next;
    private final long openedAt = System.currentTimeMillis();
    private volatile boolean started, closed;
    /** Cuando se leyo la primera muestra (ms del reloj), -1 si todavia no. */
    private volatile long firstReadAt = -1L;

    private record Prepared(OggAudioStream in, ByteBuffer first) {}

    private ServerAudioStream(byte[] data, boolean loop, double loopStartSec) throws IOException {
        this.data = data;
        this.loop = loop;
        this.in = new OggAudioStream(new ByteArrayInputStream(data));
        this.format = in.m_6206_();
        // At least 1, so byte offsets stay usable when the format reports no frame size.
        this.frame = Math.max(1, format.getFrameSize());
        // The loop point as a byte offset into the decoded stream.
        this.loopSkip = bytesFor(format, frame, loopStartSec);
    }

    /** Abre el flujo saltando hasta startSec y, si hay loop, precarga la vuelta
     *  (desde su punto) para que la costura no se coma nada. */
    public static ServerAudioStream open(byte[] data, double startSec, boolean loop, double loopStartSec) throws IOException {
        ServerAudioStream s = new ServerAudioStream(data, loop, loopStartSec);
        try {
            s.skip = bytesFor(s.format, s.frame, startSec);
            if (s.skip > 0) {
                // Salteo del inicio en este mismo hilo
                ByteBuffer b = skipping(s.in, s.skip, 8192);
                // Even without loop, the stream then continues from the loop point.
                if (!b.hasRemaining()) {
                    // Pidieron saltar mas que toda la cancion: en el flujo no quedo nada,
                    // se sigue desde el punto del loop.
                    Prepared p = s.prepare();
                    s.in.close();
                    s.in = p.in();
                    b = p.first();
                }
                s.skip = 0;
                s.first = b;
            }
            if (loop) s.prepareNext();
        } catch (IOException | RuntimeException e) {
            s.close();
            throw e;
        }
        synchronized (UNREAD) {
            UNREAD.add(s);
        }
        return s;
    }

    private static long bytesFor(AudioFormat format, int frame, double sec) {
        // Zero, negative and NaN seconds mean no skip. Only whole frames count: 1.5 s at 44100 Hz
        // with 4-byte frames is 66150 frames, or 264600 bytes.
        if (!(sec > 0)) return 0;
        long frames = (long) (sec * format.getSampleRate());
        return frames * frame;
    }

    /** Salta los bytes pedidos leyendo en bloques; devuelve el bloque donde cae el punto. */
    private static ByteBuffer skipping(OggAudioStream in, long skip, int size) throws IOException {
        // If a block ends exactly at the point, the next block is returned whole. At end of stream
        // an empty buffer comes back.
        long left = skip;
        while (true) {
            ByteBuffer b = in.m_7118_(size);
            if (!b.hasRemaining() || left <= 0) return b;
            int r = b.remaining();
            if (r > left) {
                b.position(b.position() + (int) left);
                return b;
            }
            left -= r;
        }
    }

    private Prepared prepare() throws IOException {
        // Each round is a fresh decoder over the same bytes. A loop point past the end restarts
        // from zero.
        OggAudioStream s = new OggAudioStream(new ByteArrayInputStream(data));
        ByteBuffer b;
        try {
            b = skipping(s, loopSkip, 8192);
        } catch (IOException | RuntimeException e) {
            s.close();
            throw e;
        }
        if (b.hasRemaining()) return new Prepared(s, b);
        // El punto del loop quedo despues del final: se rehace desde cero
        s.close();
        s = new OggAudioStream(new ByteArrayInputStream(data));
        return new Prepared(s, s.m_7118_(8192));
    }

    private void prepareNext() {
        if (closed) return;
        // A failure is wrapped in CompletionException, so join() surfaces it as a
        // RuntimeException.
        next = CompletableFuture.supplyAsync(() -> {
            try {
                return prepare();
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Util.m_183991_());
    }

    @Override
    public AudioFormat m_6206_() {
        return format;
    }

    @Override
    public ByteBuffer m_7118_(int size) throws IOException {
        if (!started) firstReadAt = System.currentTimeMillis();
        started = true;
        // The pre-skipped block goes out once. An empty one falls through to the decoder.
        if (first != null) {
            ByteBuffer b = first;
            first = null;
            if (b.hasRemaining()) return b;
        }
        ByteBuffer b = in.m_7118_(size);
        if (b.hasRemaining() || !loop || closed) return b;
        // Fin de vuelta: el siguiente flujo ya viene armado desde el hilo de fondo
        Prepared p = null;
        // If no preparation exists or it failed, the next round is built on this thread.
        CompletableFuture<Prepared> n = next;
        if (n != null) {
            try {
                p = n.join();
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.debug("[Musica] no se pudo preparar la vuelta: {}", e.toString());
            }
        }
        if (p == null) p = prepare();
        in.close();
        in = p.in();
        next = null;
        // Starts preparing the round after this one.
        prepareNext();
        return p.first().hasRemaining() ? p.first() : in.m_7118_(size);
    }

    public long firstReadAt() {
        return firstReadAt;
    }

    @Override
    public synchronized void close() throws IOException {
        // Repeated closes do nothing. A preparation still running has its decoder closed when it
        // completes.
        if (closed) return;
        closed = true;
        in.close();
        CompletableFuture<Prepared> n = next;
        next = null;
        if (n != null) n.thenAccept(p -> {
            try { p.in().close(); } catch (Exception ignored) {}
        });
    }

    /** Cierra las abiertas que nadie leyo en mas de 10 s. */
    public static void reap() {
        // Streams already read or closed just leave the list. Unread ones older than 10 s are
        // closed outside the lock.
        long now = System.currentTimeMillis();
        List<ServerAudioStream> dead = null;
        synchronized (UNREAD) {
            if (UNREAD.isEmpty()) return;
            Iterator<ServerAudioStream> it = UNREAD.iterator();
            while (it.hasNext()) {
                ServerAudioStream s = it.next();
                if (s.started || s.closed) {
                    it.remove();
                } else if (now - s.openedAt > 10_000) {
                    it.remove();
                    if (dead == null) dead = new ArrayList<>();
                    dead.add(s);
                }
            }
        }
        if (dead == null) return;
        for (ServerAudioStream s : dead) {
            try { s.close(); } catch (IOException ignored) {}
        }
    }
}
