package com.evsatec.shops;

import com.evsatec.work.net.NetUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Vista mínima de una tienda que el servidor manda por red para pintarla en el
 * cliente.
 */
public final class ShopView {

    public static final byte ISSUE_NONE = 0, ISSUE_FUND = 1, ISSUE_FULL = 2;

    public final int id;
    public final BlockPos pos;
    /** Dirección opcional hacia la que se desplaza el ancla; puede ser null. */
    @Nullable
    public final Direction other;
    public final ItemStack item;
    public final int amount;
    public final long price;
    public final byte mode;
    public final int stock;
    public final int capacity;
    public final byte buyIssue;
    public final String owner;

    public ShopView(int id, BlockPos pos, @Nullable Direction other, ItemStack item, int amount,
                    long price, byte mode, int stock, int capacity, byte buyIssue, String owner) {
        this.id = id;
        this.pos = pos;
        this.other = other;
        this.item = item == null ? ItemStack.f_41583_ : item;
        // These clamps match the ones in the buffer constructor, so a view built here agrees with
        // one received over the network.
        this.amount = Math.max(1, amount);
        this.price = Math.max(0L, price);
        this.mode = ShopMode.of(mode);
        this.stock = stock;
        this.capacity = Math.max(0, capacity);
        this.buyIssue = buyIssue;
        this.owner = owner == null ? "" : owner;
    }

    public ShopView(FriendlyByteBuf buf) {
        this.id = buf.m_130242_();
        this.pos = buf.m_130135_();
        int o = buf.readByte();
        // An out-of-range index gives a null direction instead of failing the read.
        this.other = (o < 0 || o > 5) ? null : Direction.m_122376_(o);
        this.item = buf.m_130267_();
        this.amount = Math.max(1, buf.m_130242_());
        this.price = Math.max(0L, buf.m_130258_());
        this.mode = ShopMode.of(buf.readByte());
        this.stock = buf.m_130242_() - 1; // el varint viaja en -1..+inf
        this.capacity = Math.max(0, buf.m_130242_());
        this.buyIssue = buf.readByte();
        this.owner = NetUtil.str(buf, 32);
    }

    /**
     * Fields are written in exactly the order the buffer constructor reads them, so any change
     * must be made in both places.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.m_130064_(pos);
        // -1 stands for no direction. The reader turns any byte outside 0..5 back into null.
        buf.writeByte(other == null ? -1 : other.m_122411_());
        buf.m_130055_(item);
        buf.m_130130_(amount);
        buf.m_130103_(price);
        buf.writeByte(mode);
        // Stock below -1 is raised to -1, then shifted up by one so the varint is never negative;
        // the reader subtracts 1 again. Example: stock -1 is sent as 0, stock 5 as 6.
        buf.m_130130_(Math.max(-1, stock) + 1);
        buf.m_130130_(capacity);
        buf.writeByte(buyIssue);
        NetUtil.str(buf, owner, 32);
    }

    /** Punto de ancla: centro del bloque, desplazado medio bloque hacia {@code other}. */
    public double anchorX() { return pos.m_123341_() + 0.5 + (other == null ? 0 : other.m_122429_() * 0.5); }

    public double anchorY() { return pos.m_123342_() + 1.0; }

    public double anchorZ() { return pos.m_123343_() + 0.5 + (other == null ? 0 : other.m_122431_() * 0.5); }

    /** Lotes completos disponibles: según la capacidad si compra, según el stock si vende. */
    public int lots() {
        // A shop that buys counts its free capacity, and one that sells counts its stock, with
        // negative stock taken as zero. amount is at least 1 in both constructors, so this never
        // divides by zero. Example: capacity 64 and amount 16 give 4 lots.
        int units = ShopMode.buys(mode) ? capacity : Math.max(0, stock);
        return units / amount;
    }
}
