package com.evsatec.vip;

import com.evsatec.client.vip.VipAuraClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Las auras editadas de los jugadores, con su estilo entero.
 */
public class VipAurasS2C {
    /**
     * Caps both the cloud table and the entry count, on write and on read.
     */
    private static final int MAX = 2048;

    /**
     * Un jugador y, si usa un aura editada, su estilo ENTERO. {@code null} = jugador sin aura.
     */
    public record Entry(UUID player, @Nullable VipAuraStyle style) {
        @Nullable
        public VipAuraStyle style() {
            return style;
        }
    }

    public final boolean reset;
    public final List<Entry> entries;

    public VipAurasS2C(boolean reset, List<Entry> entries) {
        this.reset = reset;
        this.entries = entries;
    }

    public VipAurasS2C(FriendlyByteBuf buf) {
        this.reset = buf.readBoolean();
        // Tabla de nubes: cada nube distinta viaja una vez y cada entrada la referencia
        // por índice + 1 (0 = sin nube).
        int t = Math.min(MAX, buf.m_130242_());
        List<String> table = new ArrayList<>(t);
        for (int i = 0; i < t; i++) table.add(buf.m_130136_(VipAuraStyle.MAX_EMITTERS));
        int n = Math.min(MAX, buf.m_130242_());
        this.entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = buf.m_130259_();
            VipAuraStyle style = null;
            if (buf.readBoolean()) {
                // Indexes are stored 1-based. A 0 or an index outside the table gives an empty
                // cloud, and the look is still read.
                int idx = buf.m_130242_() - 1;
                style = VipAuraStyle.readBase(buf, idx >= 0 && idx < table.size() ? table.get(idx) : "");
            }
            entries.add(new Entry(id, style));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.reset);
        int n = Math.min(MAX, this.entries.size());
        // Dedup de nubes idénticas.
        List<String> table = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        int[] ref = new int[n];
        // Tope agregado: se admiten nubes hasta agotar este budget; lo que no entre se
        // manda sin nube.
        int budget = VipAuraStyle.MAX_EMITTERS_PER_PACKET;
        // Only distinct clouds draw on the budget; repeats reuse their index. Example: with twenty
        // different 8000-char clouds, the first 18 use 144000. The 19th and 20th go without a
        // cloud, but a later cloud of up to 6000 still fits.
        for (int i = 0; i < n; i++) {
            VipAuraStyle st = this.entries.get(i).style();
            if (st == null || st.emitters().isEmpty()) continue;
            Integer at = index.get(st.emitters());
            if (at == null) {
                if (st.emitters().length() > budget) continue; // excede el presupuesto → sin nube
                budget -= st.emitters().length();
                at = table.size();
                table.add(st.emitters());
                index.put(st.emitters(), at);
            }
            // ref stays 0 for entries with no style, an empty cloud, or a cloud over budget.
            ref[i] = at + 1;
        }
        buf.m_130130_(table.size());
        for (String s : table) buf.m_130072_(s, VipAuraStyle.MAX_EMITTERS);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Entry e = this.entries.get(i);
            buf.m_130077_(e.player());
            buf.writeBoolean(e.style() != null);
            if (e.style() != null) {
                buf.m_130130_(ref[i]);
                e.style().writeBase(buf);
            }
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> VipAuraClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
