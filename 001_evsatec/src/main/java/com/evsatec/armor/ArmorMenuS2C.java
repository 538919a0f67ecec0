/*
 * Serializes a snapshot of the armor menu from the server to the client. The server builds it with
 * the field constructor and `encode` writes the fields in a fixed order; the client rebuilds it
 * with the buffer constructor, which reads them back in that same order, and `handle` passes it to
 * the client screen. Any field added, removed or reordered in `encode` must change the same way in
 * the buffer constructor, `writePiece`/`readPiece` and `writeStats`/`readStats`. The tint fields
 * go last, so a buffer that ends before them still decodes.
 */
package com.evsatec.armor;

import com.evsatec.client.armor.ArmorUpgradeScreen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Snapshot del menú de armadura que el servidor envía al cliente: hasta 4 piezas,
 * totales de stats, recursos del jugador y el resultado de la última acción.
 * Los tamaños leídos de red se validan contra límites explícitos.
 */
public final class ArmorMenuS2C {

    /** Una fila por pieza. */
    public record Piece(int slot, ItemStack stack, String setId, int tier, int phase,
                        int level, int prestige, String variant, int setWorn, int setTotal,
                        float power, float powerLevel, float powerAscend,
                        String levelBlock, String ascendBlock, String prestigeBlock,
                        /** Costos del ascenso. */
                        List<Cost> ascendCosts, long ascendZeni,
                        Map<ArmorStat, Double> prestigeNow, Map<ArmorStat, Double> prestigeNext,
                        Map<ArmorStat, Double> fullNow, Map<ArmorStat, Double> fullAscend) {
        /**
         * An empty `setId` marks a piece that belongs to no set.
         */
        public boolean isSet() {
            return !setId.isEmpty();
        }
    }

    /** Costo de un item: cantidad necesaria, en inventario y en almacén. */
    public record Cost(ResourceLocation item, int need, long inv, long store) {
        /** Suficiente, contando el almacén solo si {@code useStore}. */
        public boolean enough(boolean useStore) {
            // The sum is done in long, so a large store cannot overflow. For example, with inv=3,
            // store=5 and need=6, this returns true when `useStore` is set (8 >= 6) and false when
            // it is not (3 >= 6).
            return inv + (useStore ? store : 0L) >= need;
        }
    }

    /** Límites de decodificación. */
    private static final int MAX_COSTS = 16;
    /**
     * On writing, the cost and stat lists are cut to these sizes. On reading, a count outside
     * 0..limit throws and aborts decoding the whole packet.
     */
    private static final int MAX_STATS = 64;

    public final boolean open;
    public final boolean enabled;
    public final boolean phases;
    public final List<Piece> pieces;
    /** Totales de stats del jugador. */
    public final Map<ArmorStat, Double> totals;
    public final long zeni;
    public final int levelOrbs;
    public final int prestigeOrbs;
    /** Siempre se envían 3 contadores. */
    public final int[] kits;
    public final boolean storageAvailable;
    public final boolean useStorage;
    public final int maxPrestige;
    public final boolean ascendNeedsLevel;
    /** Mensaje opcional del resultado. */
    @Nullable
    public final Component message;
    public final boolean ok;
    public final int action;
    // Tintado: campos opcionales al final del paquete.
    public boolean skinEnabled;
    /**
     * These defaults stay in place when the buffer ends before the tint fields. The field
     * constructor never assigns them, so the server has to set them after construction.
     */
    public long skinGems = 400;
    public long skinRemoveGems;
    public boolean skinAnySource = true;

    /**
     * Lists, maps and the `kits` array are stored as given, not copied. `kits` may hold fewer than
     * 3 entries, because `encode` pads the missing ones.
     */
    public ArmorMenuS2C(boolean open, boolean enabled, boolean phases, List<Piece> pieces,
                        Map<ArmorStat, Double> totals, long zeni, int levelOrbs, int prestigeOrbs,
                        int[] kits, boolean storageAvailable, boolean useStorage, int maxPrestige,
                        boolean ascendNeedsLevel,
                        @Nullable Component message, boolean ok, int action) {
        this.open = open;
        this.enabled = enabled;
        this.phases = phases;
        this.pieces = pieces;
        this.totals = totals;
        this.zeni = zeni;
        this.levelOrbs = levelOrbs;
        this.prestigeOrbs = prestigeOrbs;
        this.kits = kits;
        this.storageAvailable = storageAvailable;
        this.useStorage = useStorage;
        this.maxPrestige = maxPrestige;
        this.ascendNeedsLevel = ascendNeedsLevel;
        this.message = message;
        this.ok = ok;
        this.action = action;
    }

    public ArmorMenuS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.enabled = buf.readBoolean();
        this.phases = buf.readBoolean();
        // The piece count is clamped to 0..4, which matches the limit of 4 that `encode` writes.
        int n = Math.min(4, Math.max(0, buf.m_130242_()));
        List<Piece> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(readPiece(buf));
        this.pieces = list;
        this.totals = readStats(buf);
        this.zeni = buf.m_130258_();
        this.levelOrbs = buf.m_130242_();
        this.prestigeOrbs = buf.m_130242_();
        // Exactly three counters are read, to match the three that `encode` always writes.
        this.kits = new int[]{buf.m_130242_(), buf.m_130242_(), buf.m_130242_()};
        this.storageAvailable = buf.readBoolean();
        this.useStorage = buf.readBoolean();
        this.maxPrestige = buf.m_130242_();
        this.ascendNeedsLevel = buf.readBoolean();
        // A presence flag comes before the message, so `null` travels as a single false boolean.
        this.message = buf.readBoolean() ? buf.m_130238_() : null;
        this.ok = buf.readBoolean();
        this.action = buf.m_130242_();
        // Campos de tintado opcionales: si faltan quedan los valores por defecto.
        if (buf.isReadable()) {
            this.skinEnabled = buf.readBoolean();
            this.skinGems = buf.m_130258_();
            this.skinRemoveGems = buf.m_130258_();
            this.skinAnySource = buf.readBoolean();
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.writeBoolean(enabled);
        buf.writeBoolean(phases);
        // At most 4 pieces are sent, and the count written is the truncated one, so the reader
        // stays aligned.
        int n = Math.min(4, pieces.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) writePiece(buf, pieces.get(i));
        writeStats(buf, totals);
        buf.m_130103_(zeni);
        buf.m_130130_(levelOrbs);
        buf.m_130130_(prestigeOrbs);
        // Pads or cuts `kits` to exactly three values. For example, kits={5} writes 5, 0, 0, and
        // extra entries beyond index 2 are ignored.
        for (int i = 0; i < 3; i++) buf.m_130130_(i < kits.length ? kits[i] : 0);
        buf.writeBoolean(storageAvailable);
        buf.writeBoolean(useStorage);
        buf.m_130130_(maxPrestige);
        buf.writeBoolean(ascendNeedsLevel);
        buf.writeBoolean(message != null);
        if (message != null) buf.m_130083_(message);
        buf.writeBoolean(ok);
        buf.m_130130_(action);
        buf.writeBoolean(skinEnabled);
        buf.m_130103_(skinGems);
        buf.m_130103_(skinRemoveGems);
        buf.writeBoolean(skinAnySource);
    }

    private static void writePiece(FriendlyByteBuf buf, Piece p) {
        buf.m_130130_(p.slot());
        buf.m_130055_(p.stack());
        buf.m_130072_(p.setId(), 96);
        buf.m_130130_(p.tier());
        buf.m_130130_(p.phase());
        buf.m_130130_(p.level());
        buf.m_130130_(p.prestige());
        buf.m_130072_(p.variant(), 16);
        buf.m_130130_(p.setWorn());
        buf.m_130130_(p.setTotal());
        buf.writeFloat(p.power());
        buf.writeFloat(p.powerLevel());
        buf.writeFloat(p.powerAscend());
        buf.m_130072_(p.levelBlock(), 128);
        buf.m_130072_(p.ascendBlock(), 128);
        buf.m_130072_(p.prestigeBlock(), 128);
        // Costs past `MAX_COSTS` are dropped. The count written is `nc`, so the reader consumes
        // exactly the entries written.
        int nc = Math.min(MAX_COSTS, p.ascendCosts().size());
        buf.m_130130_(nc);
        for (int i = 0; i < nc; i++) {
            Cost c = p.ascendCosts().get(i);
            buf.m_130085_(c.item());
            buf.m_130130_(c.need());
            buf.m_130103_(c.inv());
            buf.m_130103_(c.store());
        }
        buf.m_130103_(p.ascendZeni());
        writeStats(buf, p.prestigeNow());
        writeStats(buf, p.prestigeNext());
        writeStats(buf, p.fullNow());
        writeStats(buf, p.fullAscend());
    }

    private static Piece readPiece(FriendlyByteBuf buf) {
        int slot = buf.m_130242_();
        ItemStack stack = buf.m_130267_();
        String setId = buf.m_130136_(96);
        int tier = buf.m_130242_();
        int phase = buf.m_130242_();
        int level = buf.m_130242_();
        int prestige = buf.m_130242_();
        String variant = buf.m_130136_(16);
        int worn = buf.m_130242_();
        int total = buf.m_130242_();
        float power = buf.readFloat();
        float powerLevel = buf.readFloat();
        float powerAscend = buf.readFloat();
        String lb = buf.m_130136_(128);
        String ab = buf.m_130136_(128);
        String pb = buf.m_130136_(128);
        int nc = buf.m_130242_();
        if (nc < 0 || nc > MAX_COSTS) throw new IllegalArgumentException("armor menu: costos (" + nc + ")");
        List<Cost> costs = new ArrayList<>(nc);
        for (int i = 0; i < nc; i++) {
            // Each cost is read in the same order `writePiece` writes it: item, need, inv, store.
            costs.add(new Cost(buf.m_130281_(), buf.m_130242_(),
                    buf.m_130258_(), buf.m_130258_()));
        }
        long zeni = buf.m_130258_();
        // Java evaluates the arguments left to right, so the four `readStats` calls fill
        // prestigeNow, prestigeNext, fullNow and fullAscend in the order `writePiece` wrote them.
        return new Piece(slot, stack, setId, tier, phase, level, prestige, variant,
                worn, total, power, powerLevel, powerAscend,
                lb, ab, pb, costs, zeni,
                readStats(buf), readStats(buf), readStats(buf), readStats(buf));
    }

    /**
     * Each entry is written as the enum constant name plus its value narrowed from double to
     * float. The reader rounds the value again with `ArmorCatalog.round`.
     */
    private static void writeStats(FriendlyByteBuf buf, Map<ArmorStat, Double> map) {
        int n = Math.min(MAX_STATS, map.size());
        buf.m_130130_(n);
        int i = 0;
        for (Map.Entry<ArmorStat, Double> e : map.entrySet()) {
            // Stops after `n` entries so the number of entries written matches the count already
            // written.
            if (i++ >= n) break;
            buf.m_130072_(e.getKey().name(), 32);
            buf.writeFloat(e.getValue().floatValue());
        }
    }

    /**
     * Entries whose name `ArmorStat.parse` rejects, or whose value is NaN or infinite, are
     * skipped. Their bytes are still consumed, so the fields that follow remain aligned.
     */
    private static Map<ArmorStat, Double> readStats(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        if (n < 0 || n > MAX_STATS) throw new IllegalArgumentException("armor menu: stats (" + n + ")");
        EnumMap<ArmorStat, Double> out = new EnumMap<>(ArmorStat.class);
        for (int i = 0; i < n; i++) {
            String name = buf.m_130136_(32);
            float v = buf.readFloat();
            ArmorStat s = ArmorStat.parse(name);
            if (s != null && Float.isFinite(v)) out.put(s, ArmorCatalog.round(v));
        }
        return out; // mapa cerrado: una key desconocida se descarta
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier runs only on the client, so the screen class is not touched on a
        // dedicated server. The packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArmorUpgradeScreen.handle(this));
        context.get().setPacketHandled(true);
    }
}
