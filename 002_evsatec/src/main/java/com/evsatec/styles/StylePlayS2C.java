/*
 * Carries one style cast from server to client. encode writes the fields in a fixed order, and the
 * buffer constructor reads them back in that same order. handle passes the decoded message to
 * StyleClient.onPlay on the client only, then marks the packet handled.
 */
package com.evsatec.styles;

import com.evsatec.client.styles.StyleClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class StylePlayS2C {

    // Cast flag bits.
    public static final int SHORT         = 0b0001;
    public static final int PREVIEW       = 0b0010;
    public static final int ULTIMATE      = 0b0100;

    /** Id of the casting entity. */
    public final int entityId;

    /** Style id. */
    public final String style;

    /** Name of the form the cast is played in. */
    public final String formName;

    /** Primary color. */
    public final int primary;

    /** Secondary color. */
    public final int secondary;
    public final int formColor;

    /** Per-cast random seed. */
    public final int seed;

    /**
     * Bitwise OR of the flag constants above; for example, PREVIEW | ULTIMATE gives 0b0110, which
     * is 6.
     */
    public final int flags;

    /** Id of the target the cast aims at, or -1 when there is none. */
    public final int targetId;

    /**
     * Delegates with targetId -1, so a cast built here has no target.
     */
    public StylePlayS2C(int entityId, String style, String formName, int primary, int secondary, int formColor,
                        int seed, int flags) {
        this(entityId, style, formName, primary, secondary, formColor, seed, flags, -1);
    }

    public StylePlayS2C(int entityId, String style, String formName, int primary, int secondary, int formColor,
                        int seed, int flags, int targetId) {
        this.targetId = targetId;
        this.entityId = entityId;
        this.style = style;
        this.formName = formName;
        this.primary = primary;
        this.secondary = secondary;
        this.formColor = formColor;
        this.seed = seed;
        this.flags = flags;
    }

    public StylePlayS2C(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.style = buf.m_130136_(40);
        this.formName = buf.m_130136_(64);
        this.primary = buf.readInt();
        this.secondary = buf.readInt();
        this.formColor = buf.readInt();
        this.seed = buf.readInt();
        this.flags = buf.m_130242_();
        // targetId is read only when at least 4 bytes remain; a buffer that ends after flags still
        // decodes, with -1.
        this.targetId = buf.isReadable(4) ? buf.readInt() : -1;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.entityId);
        buf.m_130072_(this.style, 40);
        // formName is cut to 64 characters before writing, matching the 64 limit the reader
        // passes.
        buf.m_130072_(this.formName.length() > 64 ? this.formName.substring(0, 64) : this.formName, 64);
        buf.writeInt(this.primary);
        buf.writeInt(this.secondary);
        buf.writeInt(this.formColor);
        buf.writeInt(this.seed);
        buf.m_130130_(this.flags);
        // targetId is always written, so the isReadable check on read finds it.
        buf.writeInt(this.targetId);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier keeps StyleClient from being touched on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StyleClient.onPlay(this));
        context.get().setPacketHandled(true);
    }
}
