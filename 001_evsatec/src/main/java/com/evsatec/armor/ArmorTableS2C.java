/*
 * Sends the full bonus table from server to client, plus a flag that says whether to open the menu
 * or only refresh. The decoding constructor must read in the same order that encode writes: the
 * flag first, then the table.
 */
package com.evsatec.armor;

import com.evsatec.client.armor.ArmorClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: la tabla completa. */
public class ArmorTableS2C {

    public final ArmorBonusTable table;
    /** true = abrir el menú; false = solo refrescar la tabla. */
    public final boolean open;

    public ArmorTableS2C(ArmorBonusTable table, boolean open) {
        this.table = table;
        this.open = open;
    }

    public ArmorTableS2C(FriendlyByteBuf buf) {
        // The flag is read before the table because encode writes it first; swapping the order
        // would misread the buffer.
        this.open = buf.readBoolean();
        this.table = ArmorBonusTable.read(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        table.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested lambda runs only on the client distribution, so a dedicated server never
        // loads the client handler.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArmorClient.handleTable(this));
        context.get().setPacketHandled(true);
    }
}
