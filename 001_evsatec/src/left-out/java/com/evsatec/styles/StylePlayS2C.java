/*
 * Carries one style-play instruction from the server to the client. encode writes the entity id,
 * style, form name, three color ints, seed and flags in that order, and the buffer constructor
 * reads them back in the same order. handle then passes the decoded packet to StyleClient.onPlay,
 * but only on the client distribution.
 */
package com.evsatec.styles;

import com.evsatec.client.styles.StyleClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: plays a style on an entity, with its colors, seed and
 * flag bits.
 */
public class StylePlayS2C {

    /* ----------------------------- flags -------------------------------- */
    public static final int SHORT  = 0x01;
    /**
     * These are bit flags ORed into flags, one bit each, so both can be set at once, as in SHORT |
     * PREVIEW = 0x03.
     */
    public static final int PREVIEW = 0x02;

    public final int entityId;

    public final String style;

    public final String formName;

    public final int primary;

    public final int secondary;

    public final int formColor;

    public final int seed;

    public final int flags;

    public StylePlayS2C(int entityId, String style, String formName,
                        int primary, int secondary, int formColor, int seed, int flags) {
        this.entityId = entityId;
        this.style = style;
        this.formName = formName;
        this.primary = primary;
        this.secondary = secondary;
        this.formColor = formColor;
        this.seed = seed;
        this.flags = flags;
    }

    /**
     * Reads fields in exactly the order encode writes them; reordering either side alone shifts
     * every later field.
     */
    public StylePlayS2C(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.style = buf.m_130136_(40);
        this.formName = buf.m_130136_(64);
        this.primary = buf.readInt();
        this.secondary = buf.readInt();
        this.formColor = buf.readInt();
        this.seed = buf.readInt();
        this.flags = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130072_(style, 40);
        // Cuts formName to its first 64 characters before writing, so a 70-character name goes out
        // as 64.
        buf.m_130072_(formName.length() > 64 ? formName.substring(0, 64) : formName, 64);
        buf.writeInt(primary);
        buf.writeInt(secondary);
        buf.writeInt(formColor);
        buf.writeInt(seed);
        buf.m_130130_(flags);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier only runs StyleClient.onPlay on the client distribution; the packet
        // is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StyleClient.onPlay(this));
        context.get().setPacketHandled(true);
    }
}
