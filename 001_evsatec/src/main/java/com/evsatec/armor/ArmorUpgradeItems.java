package com.evsatec.armor;

import com.evsatec.work.WorkItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/**
 * Ítems del sistema de mejora de armaduras:
 *   - Plano de armadura: sellado (solo tier 1..5) o con el set original.
 *   - Fragmento de plano: varios del mismo tier arman un Plano sellado.
 *   - Orbe de nivel / Orbe de prestigio / 3 Tunes: se usan mediante {@link ArmorItemHooks#use}.
 * Además registra el encantamiento {@link Absorption}.
 */
public final class ArmorUpgradeItems {
    private ArmorUpgradeItems() {}

    /**
     * The namespace must match the item.evsatec. prefix of the translation keys used below.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "evsatec");

    public static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "evsatec");

    /**
     * These keys are read back from saved item data, so renaming any of them leaves existing
     * stacks without their set, tier or phase.
     */
    public static final String SET_TAG = "dbg_set";    // id del set del plano (si lo trae)
    public static final String TIER_TAG = "dbg_tier";  // tier 1..5 (plano sellado / fragmento)
    public static final String PHASE_TAG = "dbg_phase"; // fase del plano generado

    /** Plano de armadura: sellado o con set; siempre brillante. Ver {@link Blueprint}. */
    public static final RegistryObject<Item> BLUEPRINT = ITEMS.register("armor_blueprint",
            () -> new Blueprint(new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE)));

    /** Orbe de nivel (brillante). */
    public static final RegistryObject<Item> LEVEL_ORB = ITEMS.register("armor_level_orb",
            () -> new Usable(new Item.Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON), "level_orb", true));

    /** Orbe de prestigio: épico, brillante y resistente al fuego. */
    public static final RegistryObject<Item> PRESTIGE_ORB = ITEMS.register("armor_prestige_orb",
            () -> new Usable(new Item.Properties().m_41487_(16).m_41497_(Rarity.EPIC).m_41486_(), "prestige_orb", true));

    // Tunes: alpha, beta y omega, sin brillo.
    public static final RegistryObject<Item> TUNE_ALPHA = ITEMS.register("armor_tune_alpha",
            () -> new Usable(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON), "tune:alpha", false));
    public static final RegistryObject<Item> TUNE_BETA = ITEMS.register("armor_tune_beta",
            () -> new Usable(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON), "tune:beta", false));
    public static final RegistryObject<Item> TUNE_OMEGA = ITEMS.register("armor_tune_omega",
            () -> new Usable(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON), "tune:omega", false));

    /** Fragmento de plano: se apila; juntar varios (4 por defecto) de un mismo tier
     *  y usar uno (clic derecho) arma un Plano sellado de ese tier. */
    public static final RegistryObject<Item> FRAGMENT = ITEMS.register("blueprint_fragment",
            () -> new Fragment(new Item.Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON)));

    /** Encantamiento de absorción para armaduras (nivel máximo 3). */
    public static final RegistryObject<Enchantment> ABSORCION = ENCHANTMENTS.register("absorcion", Absorption::new);

    private static boolean registered;

    /** Registra los ítems de la mejora y los añade a la pestaña del mod. Idempotente. */
    public static void register(IEventBus modBus) {
        // The flag is set before registering, so a second call never registers the deferred
        // registers on the bus twice.
        if (registered) return;
        registered = true;
        ITEMS.register(modBus);
        ENCHANTMENTS.register(modBus);
        WorkItems.addToTab(BLUEPRINT);
        WorkItems.addToTab(LEVEL_ORB);
        WorkItems.addToTab(PRESTIGE_ORB);
        WorkItems.addToTab(TUNE_ALPHA);
        WorkItems.addToTab(TUNE_BETA);
        WorkItems.addToTab(TUNE_OMEGA);
        WorkItems.addToTab(FRAGMENT);
    }

    /** Crea un Fragmento de plano del {@code tier} (1..5) con {@code count} unidades (1..64). */
    public static ItemStack fragment(int tier, int count) {
        // Out-of-range input is clamped rather than rejected: count 0 gives 1 and 100 gives 64,
        // tier 9 gives 5 and tier 0 gives 1.
        ItemStack s = new ItemStack(FRAGMENT.get(), Math.max(1, Math.min(64, count)));
        s.m_41784_().m_128405_(TIER_TAG, Math.max(1, Math.min(5, tier)));
        return s;
    }

    /** Si el stack es un Fragmento de plano. */
    public static boolean isFragment(ItemStack stack) {
        // The empty check comes first, so an empty stack is never taken for a fragment.
        return !stack.m_41619_() && stack.m_150930_(FRAGMENT.get());
    }

    /** Tier de un fragmento (1..5), o 1 si no tiene tag. */
    public static int fragmentTier(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A tag without the tier key reads as 0 and clamps to 1, the same as having no tag at all.
        return tag == null ? 1 : Math.max(1, Math.min(5, tag.m_128451_(TIER_TAG)));
    }

    /** Crea un Plano SELLADO de {@code tier} (1..5), sin armadura: se revela al usarlo. */
    public static ItemStack sealedBlueprint(int tier) {
        ItemStack s = new ItemStack(BLUEPRINT.get());
        s.m_41784_().m_128405_(TIER_TAG, Math.max(1, Math.min(5, tier)));
        return s;
    }

    /** Crea un Plano de {@code set} con el tier del set. */
    public static ItemStack blueprint(ArmorSets.ArmorSet set) {
        ItemStack s = new ItemStack(BLUEPRINT.get());
        CompoundTag tag = s.m_41784_();
        tag.m_128359_(SET_TAG, set.id());
        // The tier is also stored in the tag, so tierOf can fall back to it whenever setOf yields
        // null for this stack.
        tag.m_128405_(TIER_TAG, set.tier());
        return s;
    }

    /** Crea un Plano de {@code set} ya en fase {@code phase}. */
    public static ItemStack blueprint(ArmorSets.ArmorSet set, int phase) {
        ItemStack s = blueprint(set);
        // The phase goes through ArmorPhases.clamp, while the set id and tier are written as the
        // set gives them.
        s.m_41784_().m_128405_(PHASE_TAG, ArmorPhases.clamp(phase));
        return s;
    }

    /** Fase del plano: el {@code PHASE_TAG} si existe, o el tier de su set; sin set, el tier del plano. */
    public static int phaseOf(ItemStack stack) {
        ArmorSets.ArmorSet set = setOf(stack);
        CompoundTag tag = stack.m_41783_();
        if (set != null) {
            // A stored phase of 0 or less counts as absent; the set's tier, clamped, is used
            // instead.
            int p = tag == null ? 0 : tag.m_128451_(PHASE_TAG);
            return p > 0 ? ArmorPhases.clamp(p) : ArmorCatalog.clampTier(set.tier());
        }
        // With no set, the phase equals the tier, so sealed blueprints have phase 1..5.
        return tierOf(stack);
    }

    /** El set embebido en un PLANO (arquetipo), o null si el plano esta sellado / otro objeto. */
    @Nullable
    public static ArmorSets.ArmorSet setOf(ItemStack stack) {
        // Only the blueprint item is checked, so a fragment carrying a set key still yields null.
        if (!stack.m_41619_() && stack.m_150930_(BLUEPRINT.get())
            && stack.m_41783_() != null && stack.m_41783_().m_128441_(SET_TAG)) {
            return ArmorSets.byId(stack.m_41783_().m_128461_(SET_TAG));
        }
        return null;
    }

    /** Tier 1..5 de un plano: el de su set si existe; si no, el de su tag; si no, 1. */
    public static int tierOf(ItemStack stack) {
        ArmorSets.ArmorSet set = setOf(stack);
        // The set's tier is returned as stored; only the tag path is clamped to 1..5.
        if (set != null) return set.tier();
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 1 : Math.max(1, Math.min(5, tag.m_128451_(TIER_TAG)));
    }

    // ── Plano de armadura ─────────────────────────────────────────────────────

    /** Plano de armadura. Con las fases visibles muestra la FASE; de un solo uso al forjar. */
    static final class Blueprint extends Item {
        Blueprint(Properties props) { super(props); }

        /**
         * With a set but phases hidden, the name falls through to the sealed form, showing stars
         * for the set's tier.
         */
        @Override public Component m_7626_(ItemStack stack) {
            ArmorSets.ArmorSet set = setOf(stack);
            if (set != null && ArmorPhases.shown()) {
                int phase = phaseOf(stack);
                // The fallback text is used when the key has no translation; %1$s is the set name
                // and %2$s the coloured phase name.
                return Component.m_264642_("item.evsatec.armor_blueprint.set_phase", "Plano: %1$s \u00b7 %2$s",
                    ArmorText.setName(set),
                    ArmorPhases.name(phase).m_130938_(st -> st.m_178520_(ArmorPhases.color(phase))));
            }
            return Component.m_264642_("item.evsatec.armor_blueprint.sealed", "Plano sellado %s",
                ArmorText.stars(tierOf(stack)));
        }

        @Override public boolean m_5812_(ItemStack stack) { return true; } // siempre brillante

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
            ArmorSets.ArmorSet set = setOf(stack);
            // In the sealed branch this phase is the tier, so tierName(phase) shows the
            // blueprint's tier.
            int phase = phaseOf(stack);
            if (set != null && !ArmorPhases.shown()) {
                // Modo tiers: se muestra el tier del set.
                int tier = ArmorCatalog.clampTier(set.tier());
                tip.add(ArmorText.tierName(tier).m_130938_(st -> st.m_178520_(ArmorText.tierColor(tier))));
            } else if (set != null) {
                tip.add(Component.m_264642_("item.evsatec.armor_blueprint.phase", "Se forja en fase %s",
                        ArmorPhases.label(phase))
                    .m_130940_(ChatFormatting.GRAY));
                int tier = ArmorCatalog.clampTier(set.tier());
                tip.add(Component.m_264642_("item.evsatec.armor_blueprint.rarity", "Set original: %s",
                    Component.m_237113_(ArmorText.stars(tier) + " ").m_7220_(ArmorText.tierName(tier))
                        .m_130938_(st -> st.m_178520_(ArmorText.tierColor(tier))))
                    .m_130940_(ChatFormatting.DARK_GRAY));
            } else {
                boolean phases = ArmorPhases.shown();
                tip.add(phases ? ArmorPhases.label(phase)
                    : ArmorText.tierName(phase).m_130938_(st -> st.m_178520_(ArmorText.tierColor(phase))));
                // The key depends on the display mode, but both keys share the same fallback text.
                tip.add(Component.m_264568_(phases ? "item.evsatec.armor_blueprint.sealed_hint_any"
                        : "item.evsatec.armor_blueprint.sealed_hint", "\u00dasalo para revelar qu\u00e9 armadura es")
                    .m_130940_(ChatFormatting.GRAY));
            }
            tip.add(Component.m_264568_("item.evsatec.armor_blueprint.hint",
                    "De un solo uso: f\u00f3rjalo en el Taller de tu base con materiales")
                .m_130940_(ChatFormatting.DARK_GRAY));
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            return ArmorItemHooks.use(level, player, hand, "blueprint");
        }
    }

    /** Fragmento de plano: materia prima de un Plano sellado (varios del mismo tier → plano). */
    static final class Fragment extends Item {
        Fragment(Properties p) { super(p); }

        @Override public Component m_7626_(ItemStack s) {
            return Component.m_264642_("item.evsatec.blueprint_fragment.named", "Fragmento de plano %s",
                ArmorText.stars(fragmentTier(s)));
        }

        @Override
        public void m_7373_(ItemStack s, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
            int tier = fragmentTier(s);
            tip.add(Component.m_264642_("item.evsatec.blueprint_fragment.hint",
                "Junta varios del mismo tier (4 por defecto) y usa uno (clic derecho): se arma un Plano sellado %s",
                ArmorText.stars(tier)).m_130940_(ChatFormatting.GRAY));
            tip.add(Component.m_264568_("item.evsatec.blueprint_fragment.source",
                    "Sale en las mazmorras de los planetas: m\u00e1s estrellas en los planetas m\u00e1s dif\u00edciles")
                .m_130940_(ChatFormatting.DARK_GRAY));
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            return ArmorItemHooks.use(level, player, hand, "fragment");
        }
    }

    /** Orbes y tunes: al usarlos delegan en {@link ArmorItemHooks#use} con su {@code kind}.
     *  {@code foil} marca los que brillan. */
    static final class Usable extends Item {
        private final String kind;
        private final boolean foil;
        Usable(Properties props, String kind, boolean foil) {
            super(props);
            this.kind = kind;
            this.foil = foil;
        }

        /**
         * Only the two orbs pass true; the tunes never glint.
         */
        @Override public boolean m_5812_(ItemStack stack) { return foil; }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
            // Solo la pista de uso, con la clave derivada del id del ítem.
            tip.add(Component.m_237115_("item.evsatec." + ForgeRegistries.ITEMS.getKey(this).m_135815_() + ".hint")
                .m_130940_(ChatFormatting.GRAY));
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // The kind string is the only thing that tells ArmorItemHooks.use which orb or tune
            // was used.
            return ArmorItemHooks.use(level, player, hand, kind);
        }
    }

    // ── Encantamiento ─────────────────────────────────────────────────────────

    /** Absorción: nivel 1-3, solo de tesoro; no se comercia ni se descubre. */
    static final class Absorption extends Enchantment {
        Absorption() {
            // The enchantment is limited to the four armor slots.
            super(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.ARMOR,
                new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET});
        }

        @Override public int m_6586_() { return 3; }

        /**
         * It is treasure only, not tradeable and not discoverable, so it is excluded from villager
         * trades and random loot.
         */
        @Override public boolean m_6591_() { return true; }
        @Override public boolean m_6594_() { return false; }
        @Override public boolean m_6592_() { return false; }
        // Ni en la mesa de encantar ni en libros
        @Override public boolean isAllowedOnBooks() { return false; }
        /**
         * This keeps it off the enchanting table, and the line above keeps it off books, so it can
         * only be applied by code.
         */
        @Override public boolean canApplyAtEnchantingTable(ItemStack stack) { return false; }
    }
}
