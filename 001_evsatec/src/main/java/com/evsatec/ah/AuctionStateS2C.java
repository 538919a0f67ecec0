/*
 * Snapshot of auction house settings and player counters that the server sends for the panel to
 * draw; the handler hands it to the client-side auction code. Fields are written and read in one
 * fixed sequence. The six booleans are packed into one flag byte, and most numbers are raised to
 * at least zero before writing, so the decoder must mirror encode field by field.
 */
package com.evsatec.ah;

import com.evsatec.client.ah.AuctionClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Estado de la Casa de Subastas que el panel necesita para pintarse: el reloj del
 * servidor, los saldos, los interruptores, las tasas, comisiones y límites de precio,
 * y los cupos del jugador.
 */
public class AuctionStateS2C {

    // === Pestaña con la que abre (o se mantiene) el panel ===
    public static final byte TAB_KEEP = -1;
    public static final byte TAB_BROWSE = 0;
    public static final byte TAB_MINE = 1;
    public static final byte TAB_CLAIMS = 2;
    public static final byte TAB_SELL = 3;

    public boolean open;
    /**
     * Defaults to TAB_KEEP (-1), which fits the signed byte written by encode and is read back as
     * -1.
     */
    public byte tab = TAB_KEEP;
    public long serverNow;

    // === Saldos ===
    public long gems;
    public long zeni;

    // === Interruptores ===
    public boolean enabled = true;
    public boolean items = true;
    public boolean techniques = true;
    public boolean combos = true;
    public boolean gemsOn = true;
    public boolean moneyOn = true;

    // === Tasas ===
    public int taxGems;
    public int taxMoney;

    // === Comisiones ===
    public long feeGems;
    public long feeMoney;

    // === Límites de precio ===
    public long minGems;
    public long maxGems;
    public long minMoney;
    public long maxMoney;

    // === Vigencia de los listados, en horas ===
    public int hours;

    // === Cupos del jugador ===
    public int maxListings;
    public int myListings;
    public int claims;
    public int maxClaims;

    public AuctionStateS2C() {}

    public AuctionStateS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.tab = buf.readByte();
        this.serverNow = buf.readLong();
        this.gems = buf.m_130258_();
        this.zeni = buf.m_130258_();
        // The bits are 1 enabled, 2 items, 4 techniques, 8 combos, 16 gemsOn and 32 moneyOn; for
        // example, a byte of 17 turns on only enabled and gemsOn.
        int flags = buf.readByte();
        this.enabled = (flags & 1) != 0;
        this.items = (flags & 2) != 0;
        this.techniques = (flags & 4) != 0;
        this.combos = (flags & 8) != 0;
        this.gemsOn = (flags & 16) != 0;
        this.moneyOn = (flags & 32) != 0;
        this.taxGems = buf.m_130242_();
        this.taxMoney = buf.m_130242_();
        this.feeGems = buf.m_130258_();
        this.feeMoney = buf.m_130258_();
        this.minGems = buf.m_130258_();
        this.maxGems = buf.m_130258_();
        this.minMoney = buf.m_130258_();
        this.maxMoney = buf.m_130258_();
        this.hours = buf.m_130242_();
        this.maxListings = buf.m_130242_();
        this.myListings = buf.m_130242_();
        this.claims = buf.m_130242_();
        this.maxClaims = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.writeByte(tab);
        // serverNow is written with writeLong and, unlike the other numbers, is not clamped, so
        // the client gets the server clock value unchanged.
        buf.writeLong(serverNow);
        // Negative balances, rates, fees, limits and counters are sent as 0; for example, gems -5
        // arrives as 0.
        buf.m_130103_(Math.max(0L, gems));
        buf.m_130103_(Math.max(0L, zeni));
        // All six flags fit in the low six bits, so writeByte never drops a set flag.
        int flags = (enabled ? 1 : 0) | (items ? 2 : 0) | (techniques ? 4 : 0)
                | (combos ? 8 : 0) | (gemsOn ? 16 : 0) | (moneyOn ? 32 : 0);
        buf.writeByte(flags);
        buf.m_130130_(Math.max(0, taxGems));
        buf.m_130130_(Math.max(0, taxMoney));
        buf.m_130103_(Math.max(0L, feeGems));
        buf.m_130103_(Math.max(0L, feeMoney));
        buf.m_130103_(Math.max(0L, minGems));
        buf.m_130103_(Math.max(0L, maxGems));
        buf.m_130103_(Math.max(0L, minMoney));
        buf.m_130103_(Math.max(0L, maxMoney));
        buf.m_130130_(Math.max(0, hours));
        buf.m_130130_(Math.max(0, maxListings));
        buf.m_130130_(Math.max(0, myListings));
        buf.m_130130_(Math.max(0, claims));
        buf.m_130130_(Math.max(0, maxClaims));
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AuctionClient.handleState(this));
        context.get().setPacketHandled(true);
    }
}
