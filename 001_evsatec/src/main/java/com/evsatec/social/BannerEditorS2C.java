package com.evsatec.social;

import com.evsatec.client.social.SocialClient;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * El estandarte actual + si el jugador puede editarlo, para el editor de
 * estandartes.
 *
 * Viaja también la vista del gremio: {@code guildName}/{@code guildColor} son la
 * bandera, {@code guildTag} la insignia, y {@code editRank} el rango de edición.
 */
public class BannerEditorS2C {

    public final String current;
    public final boolean canEdit;
    public final String guildName;
    public final String guildTag;
    public final int guildColor;
    public final int editRank;
    /** true cuando esta foto es el resultado de un guardado recién hecho. */
    public final boolean saved;

    public BannerEditorS2C(String current, boolean canEdit, String guildName,
                           String guildTag, int guildColor, int editRank, boolean saved) {
        // Nulls become empty strings, so encode never writes a null.
        this.current = current == null ? "" : current;
        this.canEdit = canEdit;
        this.guildName = guildName == null ? "" : guildName;
        this.guildTag = guildTag == null ? "" : guildTag;
        this.guildColor = guildColor;
        this.editRank = editRank;
        this.saved = saved;
    }

    public BannerEditorS2C(FriendlyByteBuf buf) {
        // Each read limit must match its write limit in encode. The banner code shares
        // BannerCodec.MAX_LENGTH with the codec's own length cap.
        this.current = NetUtil.str(buf, BannerCodec.MAX_LENGTH);
        this.canEdit = buf.readBoolean();
        this.guildName = NetUtil.str(buf, 64);
        this.guildTag = NetUtil.str(buf, 16);
        this.guildColor = buf.readInt();
        // editRank travels as one byte, so values outside -128..127 do not survive the round trip.
        this.editRank = buf.readByte();
        this.saved = buf.readBoolean();
    }

    /**
     * Fields are written in the same order the buffer constructor reads them.
     */
    public void encode(FriendlyByteBuf buf) {
        NetUtil.str(buf, current, BannerCodec.MAX_LENGTH);
        buf.writeBoolean(canEdit);
        NetUtil.str(buf, guildName, 64);
        NetUtil.str(buf, guildTag, 16);
        buf.writeInt(guildColor);
        buf.writeByte(editRank);
        buf.writeBoolean(saved);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // El handler sólo existe en el cliente.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SocialClient.handleEditor(this));
        ctx.get().setPacketHandled(true);
    }
}
