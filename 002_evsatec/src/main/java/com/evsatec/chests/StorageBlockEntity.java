package com.evsatec.chests;

import com.evsatec.EvsaTec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Contenido de un baúl de almacenamiento: 486 ranuras de items + 6 de mejoras
 * + animación de tapa. Todo se guarda en el NBT del block entity.
 */
public class StorageBlockEntity extends BlockEntity {

    private final StorageTier tier;
    private final int phase; // desfase de los tick infrecuentes, por posición
    /**
     * The size is 486 for every tier. Only the first unlocked() slots are active, and the rest
     * hold overflow until takeOverflow moves it.
     */
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(486, ItemStack.f_41583_);
    /**
     * All six slots always exist, but flags(), has() and freeUpgradeSlot read only the first
     * upgradeSlots() of the tier.
     */
    private final NonNullList<ItemStack> upgrades = NonNullList.m_122780_(6, ItemStack.f_41583_);

    private final IItemHandler handler = new Handler();
    /**
     * This is rebuilt in reviveCaps after invalidateCaps, since an invalidated LazyOptional stays
     * invalid.
     */
    private LazyOptional<IItemHandler> handlerOpt = LazyOptional.of(() -> handler);

    private int viewers;
    // Sube con cada cambio de upgrades.
    private int upgradeVersion;
    // Sube con cada marcado sucio del BE.
    private int changes;
    // Mientras true, al quitar el bloque no se suelta el contenido (se está cambiando de tier).
    private boolean upgrading;

    // Cache de las ranuras extra y de los flags de las mejoras instaladas; se
    // recalcula sólo al cambiar las mejoras o las reglas.
    private int flagsVersion = -1;
    /**
     * flagsVersion and flagsRules start at -1, so the first flags() call always recomputes.
     */
    private int flagsRules = -1;
    private int extraSlots;
    private boolean magnet;
    private boolean voids;
    private boolean compact;

    // Versión de las reglas, compartida por todos los baúles: al subir invalida
    // los caches de flags.
    private static volatile int rulesVersion;

    public StorageBlockEntity(BlockPos pos, BlockState state) {
        super(StorageBlocks.STORAGE_BE.get(), pos, state);
        // A state of any other block falls back to WOOD.
        this.tier = state.m_60734_() instanceof StorageBlock b ? b.tier() : StorageTier.WOOD;
        // phase lies in 0..1199, so chests at different positions spread their infrequent ticks
        // instead of all firing on the same tick.
        this.phase = (int) Math.floorMod(pos.m_121878_() * 31L + (pos.m_121878_() >>> 17), 1200L);
    }

    /** Invalida los caches de flags de todos los baúles. */
    public static void rulesChanged() {
        // Each chest compares its flagsRules with this on its next flags() call, so the change
        // reaches every chest lazily.
        rulesVersion++;
    }

    public StorageTier tier() {
        return tier;
    }

    public int upgradeSlots() {
        return tier.upgradeSlots();
    }

    /** Tipo de mejora del ítem, o null si no es una {@link StorageUpgradeItem}. */
    @Nullable
    public static UpgradeType typeOf(ItemStack stack) {
        return stack.m_41720_() instanceof StorageUpgradeItem u ? u.type() : null;
    }

    /** Recalcula los flags por upgrades SOLO si cambiaron las ranuras de mejora
     *  o las reglas. */
    private void flags() {
        // This is read once, so the comparison and the stored value use the same rules version.
        int rules = rulesVersion;
        if (flagsVersion == upgradeVersion && flagsRules == rules) return;
        flagsVersion = upgradeVersion;
        flagsRules = rules;
        int extra = 0;
        boolean magnetFound = false;
        boolean voidFound = false;
        boolean compactFound = false;
        int n = upgradeSlots();
        // Slots at or past upgradeSlots() are ignored even if they hold an upgrade. extraSlots
        // adds up across duplicates.
        for (int i = 0; i < n; i++) {
            UpgradeType t = typeOf(upgrades.get(i));
            if (t == null) continue;
            extra += t.extraSlots();
            if (t == UpgradeType.MAGNET) magnetFound = true;
            else if (t == UpgradeType.VOID) voidFound = true;
            else if (t == UpgradeType.COMPACT) compactFound = true;
        }
        this.extraSlots = extra;
        this.magnet = magnetFound;
        this.voids = voidFound;
        this.compact = compactFound;
    }

    /** ¿Tiene este baúl la mejora? Magnet, vacío y compacto leen los flags
     *  cacheados; el resto recorre las ranuras de mejora. */
    public boolean has(UpgradeType type) {
        flags();
        return switch (type) {
            case MAGNET -> magnet;
            case VOID -> voids;
            case COMPACT -> compact;
            default -> {
                // Other types are not cached, so each query scans the active upgrade slots.
                int n = upgradeSlots();
                for (int i = 0; i < n; i++) {
                    if (typeOf(upgrades.get(i)) == type) yield true;
                }
                yield false;
            }
        };
    }

    /** ¿Tiene alguna mejora que actúe en el tick (magnet o compacto)? */
    public boolean works() {
        flags();
        return magnet || compact;
    }

    public ItemStack getUpgrade(int slot) {
        return (slot >= 0 && slot < 6) ? upgrades.get(slot) : ItemStack.f_41583_;
    }

    public void setUpgrade(int slot, ItemStack stack) {
        if (slot < 0 || slot >= 6) return;
        upgrades.set(slot, stack);
        // Every write bumps upgradeVersion, even one with the same stack, so the flag cache
        // recomputes on the next read.
        upgradeVersion++;
        m_6596_();
    }

    /** Retira (split) hasta {@code count} del slot de mejora. */
    public ItemStack removeUpgrade(int slot, int count) {
        if (slot < 0 || slot >= 6) return ItemStack.f_41583_;
        ItemStack out = ContainerHelper.m_18969_(upgrades, slot, count);
        // An empty removal changes nothing, so the version and the changes counter stay put.
        if (!out.m_41619_()) {
            upgradeVersion++;
            m_6596_();
        }
        return out;
    }

    /** Primera ranura de mejora LIBRE, o -1 si están todas ocupadas. */
    public int freeUpgradeSlot() {
        int n = upgradeSlots();
        for (int i = 0; i < n; i++) {
            if (upgrades.get(i).m_41619_()) return i;
        }
        return -1;
    }

    /** Combina la versión de las mejoras con la de las reglas. */
    public int upgradeVersion() {
        // For example, upgradeVersion 3 with rulesVersion 2 gives 200003. A change to either
        // alters the result while upgradeVersion stays below 100000.
        return upgradeVersion + rulesVersion * 100000;
    }

    /** Ranuras de ITEM desbloqueadas: las del tier más las extra de las
     *  mejoras, entre 9 y 486. */
    public int unlocked() {
        flags();
        // For example, a tier with 54 slots plus 27 extra gives 81. Any sum above 486 gives 486,
        // and any sum below 9 gives 9.
        return Math.max(9, Math.min(486, tier.slots() + extraSlots));
    }

    /** Ranuras desbloqueadas SIN incluir lo que aporta el upgrade de esa ranura
     *  (si lo hay). */
    public int unlockedWithout(int upgradeSlot) {
        UpgradeType t = typeOf(getUpgrade(upgradeSlot));
        // The slot subtracts only when it lies within upgradeSlots(), matching what flags()
        // counted. For example, 81 with a 27-slot upgrade in that slot gives 54.
        int less = t != null && upgradeSlot < upgradeSlots() ? t.extraSlots() : 0;
        flags();
        return Math.max(9, Math.min(486, tier.slots() + extraSlots - less));
    }

    /** ¿Hay algún item a partir de {@code from}? */
    public boolean anyFrom(int from) {
        // A negative from starts at 0, and a from at or past 486 finds nothing.
        for (int i = Math.max(0, from); i < 486; i++) {
            if (!items.get(i).m_41619_()) return true;
        }
        return false;
    }

    public ItemStack getItem(int slot) {
        return (slot >= 0 && slot < 486) ? items.get(slot) : ItemStack.f_41583_;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= 486) return;
        items.set(slot, stack);
        m_6596_();
    }

    /** Cambio SIN marcar el baúl sucio. */
    public void setItemQuiet(int slot, ItemStack stack) {
        // Neither changes nor upgradeVersion is bumped here.
        if (slot < 0 || slot >= 486) return;
        items.set(slot, stack);
    }

    /** Retira (split) hasta {@code count} del slot. */
    public ItemStack removeItem(int slot, int count) {
        if (slot < 0 || slot >= 486) return ItemStack.f_41583_;
        ItemStack out = ContainerHelper.m_18969_(items, slot, count);
        if (!out.m_41619_()) m_6596_();
        return out;
    }

    /** Retira el slot ENTERO sin marcar el baúl sucio. */
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= 486) return ItemStack.f_41583_;
        return ContainerHelper.m_18966_(items, slot);
    }

    /** ¿Ya hay algún stack con este item dentro de las ranuras desbloqueadas? */
    public boolean contains(ItemStack like) {
        // Only unlocked slots are searched, so overflow beyond them does not count.
        int n = unlocked();
        for (int i = 0; i < n; i++) {
            ItemStack in = items.get(i);
            if (!in.m_41619_() && ItemStack.m_150942_(in, like)) return true;
        }
        return false;
    }

    /**
     * Inserta items apilando primero en stacks existentes y luego en ranuras
     * vacías (máximo 64 por ranura). Devuelve lo que NO entró.
     */
    public ItemStack insert(ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        int n = unlocked();
        int left = stack.m_41613_();
        // A slot holds at most 64 even when the item allows more. An item that stacks to 16 is
        // capped at 16.
        int max = Math.min(64, stack.m_41741_());
        // The merge pass runs only for stackable items. Other items go straight to empty slots.
        if (stack.m_41753_()) {
            for (int i = 0; i < n && left > 0; i++) {
                ItemStack in = items.get(i);
                if (!in.m_41619_() && ItemStack.m_150942_(in, stack)) {
                    int move = Math.min(left, max - in.m_41613_());
                    if (move > 0) {
                        if (!simulate) in.m_41769_(move);
                        left -= move;
                    }
                }
            }
        }
        // In simulate mode nothing is written, but each empty slot is still visited once, so the
        // amount that fits matches a real insert.
        for (int i = 0; i < n && left > 0; i++) {
            if (items.get(i).m_41619_()) {
                int move = Math.min(left, max);
                if (!simulate) {
                    ItemStack put = stack.m_41777_();
                    put.m_41764_(move);
                    items.set(i, put);
                }
                left -= move;
            }
        }
        // changes rises only when something actually moved.
        if (!simulate && left != stack.m_41613_()) m_6596_();
        if (left <= 0) return ItemStack.f_41583_;
        // The remainder is a copy, and the argument stack is never modified.
        ItemStack rest = stack.m_41777_();
        rest.m_41764_(left);
        return rest;
    }

    /**
     * Reinserta lo que quedó fuera de las ranuras activas (sobrecarga por
     * upgrades) apilando desde el slot 0. Devuelve lo que no entra. También
     * descarga las ranuras de mejora que sobran.
     */
    public List<ItemStack> takeOverflow() {
        List<ItemStack> out = new ArrayList<>();
        int n = unlocked();
        // The scan starts at n, and insert also stops at n, so a moved stack never lands back in
        // the overflow area. Clearing each slot before reinserting it keeps its items from being
        // counted twice.
        for (int i = n; i < 486; i++) {
            ItemStack st = items.get(i);
            if (st.m_41619_()) continue;
            items.set(i, ItemStack.f_41583_);
            ItemStack rest = insert(st, false);
            if (!rest.m_41619_()) out.add(rest);
        }
        boolean upgradesChanged = false;
        // Upgrade slots past the tier's count are emptied and returned along with leftover items.
        // The caller decides where they go.
        for (int i = upgradeSlots(); i < 6; i++) {
            ItemStack st = upgrades.get(i);
            if (!st.m_41619_()) {
                upgrades.set(i, ItemStack.f_41583_);
                out.add(st);
                upgradesChanged = true;
            }
        }
        if (upgradesChanged) upgradeVersion++;
        if (!out.isEmpty() || upgradesChanged) m_6596_();
        return out;
    }

    /** Suelta todo el contenido (items + mejoras) al mundo y vacía los slots
     *  tras soltarlos. */
    public void dropAll(Level level, BlockPos pos) {
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_() + 0.5, z = pos.m_123343_() + 0.5;
        // Each slot is emptied before its stack is spawned, so a second call drops nothing.
        for (int i = 0; i < items.size(); i++) {
            ItemStack st = items.get(i);
            if (st.m_41619_()) continue;
            items.set(i, ItemStack.f_41583_);
            Containers.m_18992_(level, x, y, z, st);
        }
        for (int i = 0; i < upgrades.size(); i++) {
            ItemStack st = upgrades.get(i);
            if (st.m_41619_()) continue;
            upgrades.set(i, ItemStack.f_41583_);
            Containers.m_18992_(level, x, y, z, st);
        }
        // The bump makes the next flags() call see no upgrades. Unlike takeOverflow, no m_6596_
        // call is made here.
        upgradeVersion++;
    }

    /** Vacía items + mejoras SIN soltarlos. */
    public void clearForUpgrade() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.f_41583_);
        for (int i = 0; i < upgrades.size(); i++) upgrades.set(i, ItemStack.f_41583_);
        // The bump makes the next flags() call see no upgrades, as in dropAll.
        upgradeVersion++;
    }

    public boolean upgrading() {
        return upgrading;
    }

    public void setUpgrading(boolean upgrading) {
        this.upgrading = upgrading;
    }

    /** Salida del comparador estándar (nivel de llenado 0-15). */
    public int comparator() {
        int n = unlocked();
        float fill = 0;
        boolean any = false;
        for (int i = 0; i < n; i++) {
            ItemStack st = items.get(i);
            if (st.m_41619_()) continue;
            fill += st.m_41613_() / (float) Math.min(64, st.m_41741_());
            any = true;
        }
        // n is at least 9, so the division is never by zero. For example, 27 unlocked slots
        // holding 13.5 full stacks give floor(0.5 * 14) + 1 = 8. All slots full give 15, and a
        // single item gives at least 1.
        return Mth.m_14143_(fill / n * 14f) + (any ? 1 : 0);
    }

    public int changes() {
        return changes;
    }

    /** Marca sucio y cuenta el cambio. */
    @Override
    public void m_6596_() {
        // Every m_6596_ call passes through here, including the handler's, so changes counts them
        // all.
        changes++;
        super.m_6596_();
    }

    public int viewers() {
        return viewers;
    }

    /** Un jugador abrió el GUI. */
    public void startOpen() {
        viewers++;
        syncOpen();
    }

    /** Un jugador cerró el GUI. */
    public void stopOpen() {
        // The clamp at 0 keeps an extra close from making the count negative.
        viewers = Math.max(0, viewers - 1);
        syncOpen();
    }

    private void syncOpen() {
        Level level = f_58857_;
        // This runs only on the server and only while m_58901_() is false.
        if (level == null || level.f_46443_ || m_58901_()) return;
        BlockState state = m_58900_();
        if (!(state.m_60734_() instanceof StorageBlock)) return;
        boolean open = viewers > 0;
        // The block state and sound change only when the lid actually flips, so a second viewer
        // makes no sound.
        if (state.m_61143_(StorageBlock.OPEN) == open) return;
        level.m_7731_(f_58858_, state.m_61124_(StorageBlock.OPEN, open), 3);
        level.m_5594_(null, f_58858_, open ? SoundEvents.f_11749_ : SoundEvents.f_11747_,
                SoundSource.BLOCKS, 0.5f, level.f_46441_.m_188501_() * 0.1f + 0.9f);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, StorageBlockEntity be) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Sólo cada StorageHooks.interval() ticks, con fase escalonada por posición.
        if ((level.m_46467_() + be.phase) % StorageHooks.interval() != 0) return;
        // Sin nadie mirando, cierra la tapa si quedó abierta.
        if (be.viewers <= 0 && state.m_60734_() instanceof StorageBlock
                && state.m_61143_(StorageBlock.OPEN)) {
            // Closing a lid left open with no viewers takes this whole pass. Upgrade work waits
            // for the next interval.
            level.m_7731_(pos, state.m_61124_(StorageBlock.OPEN, false), 3);
            return;
        }
        // Sólo con mejoras que actúan en el tick.
        if (!be.works()) return;
        // A failing hook is logged with tier and position, and the exception does not leave the
        // tick.
        try {
            StorageHooks.tick.tick(serverLevel, pos, state, be);
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.error("[DB Galaxy] Baul {} en {}: {}", be.tier.id(), pos, e.toString());
        }
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // No handler is offered once m_58901_() is true.
        if (cap == ForgeCapabilities.ITEM_HANDLER && !m_58901_()) return handlerOpt.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        handlerOpt.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        handlerOpt = LazyOptional.of(() -> handler);
    }

    private final class Handler implements IItemHandler {

        private boolean valid(int slot) {
            // Slots at or past unlocked() are invisible to the handler, so overflow items cannot
            // be read or pulled through it.
            return slot >= 0 && slot < unlocked() && !StorageBlockEntity.this.m_58901_();
        }

        @Override public int getSlots() { return unlocked(); }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return valid(slot) ? items.get(slot) : ItemStack.f_41583_;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Empty input and invalid slots return the given stack object unchanged.
            if (stack.m_41619_() || !valid(slot)) return stack;
            ItemStack in = items.get(slot);
            int move;
            int max = Math.min(64, stack.m_41741_());
            if (in.m_41619_()) {
                move = Math.min(stack.m_41613_(), max);
                if (!simulate && move > 0) {
                    ItemStack put = stack.m_41777_();
                    put.m_41764_(move);
                    items.set(slot, put);
                }
            } else if (stack.m_41753_() && ItemStack.m_150942_(in, stack)) {
                // The clamp at 0 covers a slot that already holds more than max.
                move = Math.max(0, Math.min(stack.m_41613_(), max - in.m_41613_()));
                if (!simulate && move > 0) in.m_41769_(move);
            } else {
                move = 0;
            }
            ItemStack rest;
            if (move >= stack.m_41613_()) {
                rest = ItemStack.f_41583_;
            } else {
                rest = stack.m_41777_();
                rest.m_41764_(stack.m_41613_() - move);
            }
            if (!simulate && move > 0) StorageBlockEntity.this.m_6596_();
            // En la última ranura, con la mejora de vacío activa: lo que no entra
            // se reparte por el baúl y, si ya hay de ese item dentro, el
            // excedente se descarta.
            if (!rest.m_41619_() && slot == unlocked() - 1
                    && StorageHooks.voidEnabled()
                    && StorageBlockEntity.this.has(UpgradeType.VOID)) {
                rest = StorageBlockEntity.this.insert(rest, simulate);
                // In simulate mode insert wrote nothing, so contains() sees the chest as it is.
                if (!rest.m_41619_() && StorageBlockEntity.this.contains(rest)) {
                    rest = ItemStack.f_41583_;
                }
            }
            return rest;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (amount <= 0 || !valid(slot)) return ItemStack.f_41583_;
            ItemStack in = items.get(slot);
            if (in.m_41619_()) return ItemStack.f_41583_;
            // One call never takes more than the item's max stack size, even if the slot holds
            // more.
            int take = Math.min(amount, Math.min(in.m_41613_(), in.m_41741_()));
            ItemStack out = in.m_41777_();
            out.m_41764_(take);
            if (!simulate) {
                in.m_41774_(take);
                // An emptied slot is reset to the shared empty stack.
                if (in.m_41619_()) items.set(slot, ItemStack.f_41583_);
                StorageBlockEntity.this.m_6596_();
            }
            return out;
        }

        @Override public int getSlotLimit(int slot) { return 64; }

        @Override public boolean isItemValid(int slot, ItemStack stack) { return valid(slot); }
    }

    private static ListTag saveList(NonNullList<ItemStack> list) {
        ListTag out = new ListTag();
        for (int i = 0; i < list.size(); i++) {
            ItemStack st = list.get(i);
            if (st.m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            // Only non-empty stacks are saved, each with its slot index. Empty slots are left out.
            tag.m_128405_("Slot", i);
            st.m_41739_(tag);
            out.add(tag);
        }
        return out;
    }

    private static void loadList(NonNullList<ItemStack> list, ListTag from) {
        // Every slot is cleared first, so slots missing from the tag load as empty.
        for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_);
        for (int i = 0; i < from.size(); i++) {
            CompoundTag tag = from.m_128728_(i);
            int slot = tag.m_128451_("Slot");
            // Slot indexes outside the list are skipped.
            if (slot < 0 || slot >= list.size()) continue;
            ItemStack st = ItemStack.m_41712_(tag);
            if (!st.m_41619_()) list.set(slot, st);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("DbgItems", saveList(items));
        tag.m_128365_("DbgUpgrades", saveList(upgrades));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // 10 = tipo de tag compuesto
        loadList(items, tag.m_128437_("DbgItems", 10));
        loadList(upgrades, tag.m_128437_("DbgUpgrades", 10));
        // Loaded upgrades may differ from the cached flags, so the version bump forces a
        // recompute.
        upgradeVersion++;
    }
}
