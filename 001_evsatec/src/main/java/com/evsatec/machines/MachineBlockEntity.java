package com.evsatec.machines;

import com.evsatec.EvsaTec;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * El estado de una máquina colocada. Lo que pongan los hooks en {@link #extra}
 * es suyo y se guarda con el bloque.
 */
public class MachineBlockEntity extends BlockEntity {

    /**
     * null when the state's block is not a MachineBlock. serverTick and the unload hook then do
     * nothing.
     */
    @Nullable
    private final MachineType type;
    /**
     * Between 0 and 1199 even if the product is negative or wraps, thanks to floorMod. It is not
     * saved and is recomputed from the position on each load.
     */
    private final int phase;

    /*
     * Base dueña, registro y encendido: solo los leen o escriben los hooks.
     */
    private String baseId = "";
    private boolean registered = false;
    private boolean enabled = false;

    // Estado genérico para los hooks. Cada máquina usa el que necesite y el
    // resto se queda en ceros.
    private int setting = 0;
    private String option = "";
    private long stamp = 0L;

    public MachineBlockEntity(BlockPos pos, BlockState state) {
        super(MachineBlocks.MACHINE_BE.get(), pos, state);
        // Taken from the block in the state passed in, not from saved data.
        this.type = state.m_60734_() instanceof MachineBlock mb ? mb.type() : null;
        // Cada máquina arranca su ciclo en un tick distinto, según dónde
        // está: así no todas corren en el mismo tick.
        this.phase = (int) Math.floorMod(pos.m_121878_() * 31 + (pos.m_121878_() >>> 17), 1200L);
    }

    /** Qué máquina es este bloque. */
    @Nullable
    public MachineType type() {
        return type;
    }

    /** Id de la base a la que pertenece, lo que haya escrito el hook. */
    public String baseId() {
        return baseId;
    }

    /** La marca de registro que guardó el hook. */
    public boolean registered() {
        return registered;
    }

    /** Marca de quién es la máquina. */
    public void setBase(String baseId, boolean registered) {
        // null is stored as "". An unchanged value returns early, so m_6596_ only runs on a real
        // change.
        String clean = baseId == null ? "" : baseId;
        if (clean.equals(this.baseId) && registered == this.registered) {
            return;
        }
        this.baseId = clean;
        this.registered = registered;
        m_6596_();
    }

    /** Si está encendida. */
    public boolean enabled() {
        return enabled;
    }

    /** Prender o apagar la máquina. */
    public void setEnabled(boolean enabled) {
        if (enabled == this.enabled) {
            return;
        }
        this.enabled = enabled;
        m_6596_();
    }

    /** Número genérico: un poder, un ajuste, lo que diga el hook. */
    public int setting() {
        return setting;
    }

    /** Guarda el número genérico si cambió. */
    public void setSetting(int setting) {
        if (setting == this.setting) {
            return;
        }
        this.setting = setting;
        m_6596_();
    }

    /** Texto genérico: lo que diga el hook. */
    public String option() {
        return option;
    }

    /** Guarda el texto genérico si cambió. */
    public void setOption(String option) {
        String clean = option == null ? "" : option;
        if (clean.equals(this.option)) {
            return;
        }
        this.option = clean;
        m_6596_();
    }

    /** Número grande guardado: para contadores y marcas de tiempo. */
    public long stamp() {
        return stamp;
    }

    /** Guarda el número grande si cambió. */
    public void setStamp(long stamp) {
        if (stamp == this.stamp) {
            return;
        }
        this.stamp = stamp;
        m_6596_();
    }

    /** El estado libre de la máquina: el hook escribe directo en esto. */
    public CompoundTag extra() {
        // Returns the live field, so the hook's writes land directly here. Call markDirty
        // afterwards, or they may not be saved.
        return extra;
    }

    private CompoundTag extra = new CompoundTag();

    /** Para el que cambió {@link #extra} afuera: esto lo guarda en el mundo. */
    public void markDirty() {
        m_6596_();
    }

    /** El tick del servidor: corre el hook cada {@code interval} ticks, desfasado por {@code phase}. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, MachineBlockEntity be) {
        MachineType t = be.type;
        if (t == null || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // El intervalo lo decide el tipo de máquina; la fase reparte las
        // máquinas para que no todas corran en el mismo tick.
        int interval = MachineHooks.interval(t);
        // For example, with interval 20 and phase 7, the hook runs when m_46467_() is 13, 33, 53
        // and so on.
        if ((level.m_46467_() + be.phase) % interval != 0L) {
            return;
        }
        // A RuntimeException from the hook is logged and does not escape the ticker.
        try {
            MachineHooks.tick.tick(serverLevel, pos, state, be);
        } catch (RuntimeException crash) {
            EvsaTec.LOGGER.error("[DB Galaxy] Maquina {} en {}: {}",
                    t.id(), pos, crash.toString());
        }
    }

    @Override
    public void m_7651_() {
        // super runs first. The unload hook only fires on the server and only for a known type.
        super.m_7651_();
        if (type == null || !(f_58857_ instanceof ServerLevel serverLevel)) {
            return;
        }
        try {
            MachineHooks.unloaded.unloaded(serverLevel, f_58858_, type);
        } catch (RuntimeException crash) {
            EvsaTec.LOGGER.error("[DB Galaxy] Maquina {} en {} (descarga): {}",
                    type.id(), f_58858_, crash.toString());
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // These keys are the saved format, so renaming one drops that value from existing worlds.
        tag.m_128359_("DbgBase", baseId);
        tag.m_128379_("DbgRegistered", registered);
        tag.m_128379_("DbgOn", enabled);
        tag.m_128405_("DbgSetting", setting);
        tag.m_128359_("DbgOption", option);
        tag.m_128356_("DbgStamp", stamp);
        tag.m_128365_("DbgExtra", extra.m_6426_());
    }

    /**
     * Reads the same keys that m_183515_ writes. phase and type are not among them.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        baseId = tag.m_128461_("DbgBase");
        registered = tag.m_128471_("DbgRegistered");
        enabled = tag.m_128471_("DbgOn");
        setting = tag.m_128451_("DbgSetting");
        option = tag.m_128461_("DbgOption");
        stamp = tag.m_128454_("DbgStamp");
        // 10 = etiqueta compuesta
        extra = tag.m_128425_("DbgExtra", 10)
                ? tag.m_128469_("DbgExtra").m_6426_()
                : new CompoundTag();
    }
}
