package com.evsatec.client.translate;

import com.evsatec.EvsaTec;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Traduce los títulos, subtítulos y la barra de acciones que llegan por red.
 * Se engancha en el pipeline justo antes de {@code packet_handler}, así sabe qué
 * es cada paquete sin ambigüedad.
 *
 * <p>Si la traducción ya está en caché se sustituye el paquete; si no, se pide y,
 * al llegar, se cambia el texto en pantalla si sigue visible. Cada capa lleva un
 * número de secuencia para descartar traducciones de textos ya reemplazados.
 */
public final class PacketTranslator extends ChannelInboundHandlerAdapter {

    private static final String NAME = "evsatec_translate";

    /** Espera máxima de una traducción tardía para la barra de acciones. */
    private static final long LATE_LIMIT_MS = 3000L;

    /** Números de secuencia por capa. */
    private static final AtomicInteger TITLE = new AtomicInteger();
    private static final AtomicInteger SUBTITLE = new AtomicInteger();
    private static final AtomicInteger OVERLAY = new AtomicInteger();

    /** Campos del Gui con el texto y el tiempo restante de cada capa. */
    private static final Field GUI_TITLE = field("f_93001_");
    private static final Field GUI_SUBTITLE = field("f_93002_");
    private static final Field GUI_TITLE_TIME = field("f_93000_");
    private static final Field GUI_OVERLAY = field("f_92990_");
    private static final Field GUI_OVERLAY_TIME = field("f_92991_");

    /**
     * Returns null if the field can't be found. replaceShown then returns false and the fallback
     * path is used.
     */
    private static Field field(String srg) {
        try {
            return ObfuscationReflectionHelper.findField(Gui.class, srg);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Capa de pantalla a la que va un paquete. */
    private enum Kind {
        TITLE,
        SUBTITLE,
        OVERLAY
    }

    private PacketTranslator() {
    }

    /** Se engancha una sola vez por conexión. */
    public static void install(Connection connection) {
        try {
            if (connection == null) return;
            Channel channel = connection.channel();
            if (channel == null) return;
            ChannelPipeline pipeline = channel.pipeline();
            // A second install on the same connection does nothing. NAME must stay unique in the
            // pipeline.
            if (pipeline.get(NAME) != null) return;
            // Without packet_handler there is no anchor, so nothing is installed.
            if (pipeline.get("packet_handler") == null) return;
            // Placed before packet_handler so decoded packets can be swapped before the game
            // handles them.
            pipeline.addBefore("packet_handler", NAME, new PacketTranslator());
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] Traductor: no se pudo leer los titulos ({})", e.toString());
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Object out = msg;
        try {
            if (msg instanceof ClientboundSetTitleTextPacket p) {
                // The counter is bumped for every packet of this kind, even when nothing gets
                // translated. That way a translation still pending for an older text sees a
                // mismatch and is dropped.
                int seq = TITLE.incrementAndGet();
                Component nuevo = translate(p.m_179399_(), Kind.TITLE, seq);
                // A new packet is built only when the translation was already cached. Otherwise
                // the original goes through and is replaced later.
                if (nuevo != null) out = new ClientboundSetTitleTextPacket(nuevo);
            } else if (msg instanceof ClientboundSetSubtitleTextPacket p) {
                int seq = SUBTITLE.incrementAndGet();
                Component nuevo = translate(p.m_179385_(), Kind.SUBTITLE, seq);
                if (nuevo != null) out = new ClientboundSetSubtitleTextPacket(nuevo);
            } else if (msg instanceof ClientboundSetActionBarTextPacket p) {
                int seq = OVERLAY.incrementAndGet();
                Component nuevo = translate(p.m_179210_(), Kind.OVERLAY, seq);
                if (nuevo != null) out = new ClientboundSetActionBarTextPacket(nuevo);
            } else if (msg instanceof ClientboundClearTitlesPacket) {
                // Un título borrado descarta también su traducción en vuelo.
                TITLE.incrementAndGet();
                SUBTITLE.incrementAndGet();
            }
        } catch (Throwable t) {
            // Ante cualquier fallo pasa el paquete original.
            out = msg;
        }
        // Must run exactly once per message, or the packet never reaches the game.
        super.channelRead(ctx, out);
    }

    /**
     * Sustituye el texto que se esté mostrando en la capa de {@code kind} si sigue
     * siendo {@code original}. {@code true} si ya no hay nada más que hacer;
     * {@code false} si no se pudo acceder a los campos del Gui.
     */
    private static boolean replaceShown(Gui gui, Kind kind, Component original, ComponentTranslator.Plan plan) {
        Field field = kind == Kind.TITLE ? GUI_TITLE : kind == Kind.SUBTITLE ? GUI_SUBTITLE : GUI_OVERLAY;
        Field timeField = kind == Kind.OVERLAY ? GUI_OVERLAY_TIME : GUI_TITLE_TIME;
        if (field == null || timeField == null) return false;
        try {
            // Compared by identity: only the very instance passed to translate is replaced, and an
            // equal text sent again is left alone.
            if (field.get(gui) != original) return true;       // ya cambió: nada que hacer
            // Title and subtitle share a single remaining-time field.
            if (timeField.getInt(gui) <= 0) return true;        // ya expiró: nada que hacer
            Component translated = plan.build(false);
            if (translated != null) field.set(gui, translated);
            return true;
        } catch (Throwable t) {
            // Only a reflective failure returns false. The caller then falls back to showing the
            // text again through the Gui methods.
            return false;
        }
    }

    /** Traduce un mensaje de barra de acciones que llega como evento de chat. */
    static void overlayFromChat(ClientChatReceivedEvent event) {
        // Shares the OVERLAY counter with the packets, so the newest action-bar text wins
        // whichever way it arrived.
        int seq = OVERLAY.incrementAndGet();
        Component nuevo = translate(event.getMessage(), Kind.OVERLAY, seq);
        if (nuevo != null) event.setMessage(nuevo);
    }

    /**
     * Traduce {@code original} para la capa {@code kind}: si está en caché devuelve
     * el texto traducido; si no, lo pide, lo aplica en pantalla al llegar y
     * devuelve {@code null}.
     */
    private static Component translate(Component original, Kind kind, int seq) {
        if (original == null || !TranslateService.active() || !TranslateService.config().titles) return null;
        ComponentTranslator.Plan plan = ComponentTranslator.plan(original, false);
        if (plan == null) return null; // nada que traducir

        if (plan.resolveCached()) return plan.build(false); // caché ya lista

        // Taken before the fetch so the late limit covers the full wait.
        long started = System.currentTimeMillis();
        int session = ChatTranslator.session();
        Minecraft mc = Minecraft.m_91087_();
        // Se descarta si el jugador cambió de sesión mientras tanto.
        plan.fetch(2).thenRun(() -> mc.execute(() -> {
            if (session != ChatTranslator.session() || mc.f_91074_ == null || !TranslateService.active()) return;
            if (replaceShown(mc.f_91065_, kind, original, plan)) return;
            // Sin acceso al Gui: se vuelve a mostrar solo si llegó a tiempo y
            // no hubo un texto nuevo en esa capa.
            long limit = kind == Kind.OVERLAY ? LATE_LIMIT_MS : 1500L;
            if (System.currentTimeMillis() - started > limit) return;
            AtomicInteger counter = kind == Kind.TITLE ? TITLE : kind == Kind.SUBTITLE ? SUBTITLE : OVERLAY;
            if (counter.get() != seq) return;
            Component traducido = plan.build(false);
            if (traducido == null) return;
            switch (kind) {
                case TITLE -> mc.f_91065_.m_168714_(traducido);
                case SUBTITLE -> mc.f_91065_.m_168711_(traducido);
                case OVERLAY -> mc.f_91065_.m_93063_(traducido, false);
            }
        }));
        return null;
    }
}
