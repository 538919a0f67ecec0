package com.evsatec.armor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.util.thread.EffectiveSide;

/**
 * Progresión de una armadura en 5 fases.
 *
 * La fase se guarda en el NBT. Si la pieza no la tiene todavía, se usa la de su tier.
 */
public final class ArmorPhases {

    public static final String TAG = "evsatec_armor_phase";
    public static final int MAX = 5;

    private ArmorPhases() {}

    /**
     * Any input ends up in 1..MAX: 0 or a negative value gives 1, and 9 gives 5.
     */
    public static int clamp(int phase) {
        return Math.max(1, Math.min(MAX, phase));
    }

    /** Fase guardada, o 0 si la pieza aún no tiene ninguna. */
    public static int stored(ItemStack s) {
        if (s == null || s.m_41619_()) return 0;
        CompoundTag t = s.m_41783_();
        if (t == null || !t.m_128441_(TAG)) return 0;
        int v = t.m_128451_(TAG);
        // A stored value of 0 or below counts as "no phase", so the tier fallback in of() applies.
        // Values above MAX read as 5.
        return v <= 0 ? 0 : clamp(v);
    }

    /**
     * Fase efectiva de una pieza: la guardada o, si no tiene, la que le
     * correspondería por su tier.
     */
    public static int of(ItemStack s, ArmorSets.ArmorSet set) {
        int st = stored(s);
        return st > 0 ? st : ArmorCatalog.clampTier(set.tier());
    }

    /**
     * Empty stacks are left as they are. The written value is clamped, so set(s, 7) stores 5.
     */
    public static void set(ItemStack s, int phase) {
        if (s.m_41619_()) return;
        s.m_41784_().m_128405_(TAG, clamp(phase));
    }

    /** Si la tabla de bonos del lado actual tiene las fases activadas. */
    public static boolean shown() {
        // This is the client only when the physical distribution and the current thread's side are
        // both client. An integrated-server thread therefore reads the server table.
        boolean client = FMLEnvironment.dist.isClient() && EffectiveSide.get().isClient();
        return ArmorBonusTable.forSide(client).phasesOn();
    }

    public static int color(int phase) {
        return ArmorText.tierColor(clamp(phase));
    }

    /** Nombre traducible de una fase. */
    public static MutableComponent name(int phase) {
        return Component.m_237115_("evsatec.armor.phase." + clamp(phase));
    }

    /** Las 5 marcas en crudo: "◆◇◇◇◇". */
    public static String pips(int phase) {
        int p = clamp(phase);
        // Phase 2 gives two filled marks and three empty ones, always MAX marks in total.
        return "◆".repeat(p) + "◇".repeat(MAX - p);
    }

    /** "◆◆◇◇◇ " seguido del nombre de la fase, ya coloreado. */
    public static MutableComponent label(int phase) {
        return Component.m_237113_(pips(phase) + " ").m_7220_(name(phase))
                .m_130948_(Style.f_131099_.m_178520_(color(phase)).m_131155_(false));
    }
}
