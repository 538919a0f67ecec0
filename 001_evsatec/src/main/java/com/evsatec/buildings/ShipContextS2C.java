package com.evsatec.buildings;

import com.evsatec.client.buildings.ShipContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/* ═══════════════════════ contexto do tripulante ═══════════════════════
 * Estado enviado pelo servidor: onde o jogador está em relação à nave,
 * o aviso a mostrar e a posição e distância do alvo.
 */
public record ShipContextS2C(boolean hatch, byte kind, byte prompt, Component title, Component detail, double distance, double x, double y, double z) {
    /**
     * Values of kind. They travel as one signed byte.
     */
    public static final byte ABOARD = 0;
    public static final byte FRIGATE = 1;
    public static final byte EVA = 2;
    /**
     * Reads fields in record component order; encode writes in that same order.
     */
    public ShipContextS2C(FriendlyByteBuf b) { this(b.readBoolean(), b.readByte(), b.readByte(), b.m_130238_(), b.m_130238_(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble()); }
    public void encode(FriendlyByteBuf b) { b.writeBoolean(hatch); b.writeByte(kind); b.writeByte(prompt); b.m_130083_(title); b.m_130083_(detail); b.writeDouble(distance); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z); }
    public void handle(Supplier<NetworkEvent.Context> c) { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShipContext.accept(this)); c.get().setPacketHandled(true); }
}
