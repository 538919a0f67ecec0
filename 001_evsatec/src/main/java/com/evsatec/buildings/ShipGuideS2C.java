/*
 * Sends the flight guide state to a client: encode writes two flags, the pad position and three
 * text components, the buffer constructor reads them back in the same order, and handle forwards
 * the record to ShipGuide only on the client dist before marking the packet handled.
 */
package com.evsatec.buildings;

import com.evsatec.client.buildings.ShipGuide;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client flight guide state: visibility, lift mode, pad position and three guide lines. */
public record ShipGuideS2C(boolean visible, boolean lift, BlockPos pad,
                           Component current, Component up, Component down) {
    public ShipGuideS2C(FriendlyByteBuf buf) {
        // The three component reads fill current, up and down in that order, so changing the write
        // order in encode would swap the guide lines.
        this(buf.readBoolean(), buf.readBoolean(), buf.m_130135_(),
                buf.m_130238_(), buf.m_130238_(), buf.m_130238_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(visible);
        buf.writeBoolean(lift);
        buf.m_130064_(pad);
        buf.m_130083_(current);
        buf.m_130083_(up);
        buf.m_130083_(down);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShipGuide.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
