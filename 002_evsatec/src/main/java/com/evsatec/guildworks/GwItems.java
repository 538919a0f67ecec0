/*
 * Defines the guild's item types (zone kits, seeds, food, a patrol communicator and a fishing rod)
 * plus the static tooltip helpers they share. Each interaction override checks for a ServerPlayer
 * before it calls the matching static hook on GuildWorksHooks, and it catches RuntimeException so
 * a failing hook does not break the use. Food tooltips read NBT tags from the stack (gw_quality,
 * gw_vitamins, gw_size, gw_effects, gw_potency, gw_maker) and build their lines through quality,
 * effectLine, duration and fmt.
 */
package com.evsatec.guildworks;

import com.evsatec.EvsaTec;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** Items del gremio. La comida lleva tags NBT como {@code gw_quality} (0..3, ★1..★4)
 *  y {@code gw_maker}. */
public final class GwItems {

    /**
     * Not instantiable; the class only groups the nested item types and the static helpers.
     */
    private GwItems() {}

    // ------------------------------------------------------------------ puestos

    /** Kit de puesto: usado sobre un bloque, delega la colocación del puesto en el gremio. */
    public static class ZoneKitItem extends Item {
        /**
         * Fixed per kit item; it is passed to the kit hook and also picks the tooltip's
         * description key and color.
         */
        private final ZoneType type;

        public ZoneKitItem(ZoneType type, Properties props) {
            super(props);
            this.type = type;
        }

        public ZoneType type() {
            return type;
        }

        @Override
        public InteractionResult m_6225_(UseOnContext ctx) {
            Level level = ctx.m_43725_();
            // The hook runs only when both the level is a ServerLevel and the player a
            // ServerPlayer; otherwise it is skipped and only the return value below is computed.
            if (level instanceof ServerLevel sl && ctx.m_43723_() instanceof ServerPlayer sp) {
                // Rebuilds a BlockHitResult from the context's parts so that ZoneLayout.originFrom
                // gets the same kind of hit data a block click would give.
                BlockHitResult hit = new BlockHitResult(
                        ctx.m_43720_(), ctx.m_43719_(), ctx.m_8083_(), ctx.m_43721_());
                try {
                    // The hook gets the origin worked out from the hit, the direction that
                    // ZoneLayout.towardPlayer derives from the context, the kit's zone type and
                    // the stack from the context.
                    GuildWorksHooks.kitUse.use(sp, sl, ZoneLayout.originFrom(sl, hit),
                            ZoneLayout.towardPlayer(ctx.m_8125_()), type, ctx.m_43722_());
                } catch (RuntimeException ex) {
                    // A hook failure is logged with the kit id and swallowed, so the use still
                    // returns its normal result.
                    EvsaTec.LOGGER.error("[DB Galaxy] Kit de puesto {}: {}", type.id(), ex.toString());
                }
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> out, TooltipFlag flags) {
            // The mask keeps only the low 24 bits of the color, so a value such as 0xFF33AA55
            // becomes 0x33AA55 and any top byte is ignored.
            out.add(Component.m_237115_("evsatec.gw.kit." + type.id() + ".desc").m_130938_(s -> s.m_178520_(type.color() & 0xFFFFFF)));
            out.add(Component.m_237115_("evsatec.gw.kit.hint").m_130940_(ChatFormatting.GRAY));
        }

        @Override
        public boolean m_5812_(ItemStack stack) {
            // Returns false for every stack, unlike FoodItem's override of the same method, which
            // depends on the stack's quality.
            return false;
        }
    }

    // ------------------------------------------------------------------ semillas

    /** Semilla: solo planta si el gremio lo permite en esa posición. */
    public static class SeedItem extends ItemNameBlockItem {
        /**
         * Identifies the crop for the plant check; the block to place is handed to the superclass
         * separately.
         */
        private final String cropId;

        public SeedItem(String cropId, Block crop, Properties props) {
            super(crop, props);
            this.cropId = cropId;
        }

        public String cropId() {
            return cropId;
        }

        @Override
        public InteractionResult m_6225_(UseOnContext ctx) {
            // Off the server, or with a non-ServerPlayer user, no check is made and the superclass
            // handles the use directly.
            if (ctx.m_43725_() instanceof ServerLevel sl && ctx.m_43723_() instanceof ServerPlayer sp) {
                boolean ok;
                try {
                    // The position checked is derived from the clicked position rather than being
                    // the clicked position itself.
                    ok = GuildWorksHooks.plantCheck.canPlant(sp, sl, ctx.m_8083_().m_7494_(), cropId);
                } catch (RuntimeException ex) {
                    // An exception from the plant hook counts as a refusal and, unlike the kit's
                    // hook errors, it is not logged.
                    ok = false;
                }
                // On refusal the method returns FAIL without calling super, so nothing is planted.
                if (!ok) return InteractionResult.FAIL;
            }
            return super.m_6225_(ctx);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> out, TooltipFlag flags) {
            out.add(Component.m_237115_("evsatec.gw.seed.hint").m_130940_(ChatFormatting.GRAY));
        }
    }

    // ------------------------------------------------------------------ comida

    /** Comida del gremio (pescado, plato o cultivo) con tags NBT de calidad y autor. */
    public static class FoodItem extends Item {
        /**
         * Selects the tooltip branch: "fish", "dish", or any other value, which is handled as a
         * crop.
         */
        private final String kind;
        private final String id;

        public FoodItem(String kind, String id, Properties props) {
            super(props);
            this.kind = kind;
            this.id = id;
        }

        public String kind() {
            return kind;
        }

        public String id() {
            return id;
        }

        @Override
        public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
            if (!level.f_46443_ && entity instanceof ServerPlayer player) {
                try {
                    // The hook runs before super, so it sees the stack before super's handling of
                    // the finished use.
                    GuildWorksHooks.eat.eaten(player, stack.m_41777_(), kind, id);
                } catch (RuntimeException ex) {
                    EvsaTec.LOGGER.error("[DB Galaxy] Comida del gremio {} {}: {}", kind, id, ex.toString());
                }
            }
            // The super result is returned whether or not the hook threw.
            return super.m_5922_(stack, level, entity);
        }

        /** Brillo en calidad 3 (★★★★). */
        @Override
        public boolean m_5812_(ItemStack stack) {
            CompoundTag t = stack.m_41783_();
            // A missing tag gives false; gw_quality 3 gives true, and 0 to 2 give false.
            return t != null && t.m_128451_("gw_quality") >= 3;
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> out, TooltipFlag flags) {
            // The tag can be null for stacks that carry no NBT, so every read below checks it
            // first.
            CompoundTag t = stack.m_41783_();
            switch (kind) {
                case "fish" -> {
                    // An id unknown to the catalog gives null; then the rarity and vitamin lines
                    // are skipped, but size, quality and the hint still appear.
                    var def = GwCatalog.fish(id);
                    if (def != null) {
                        out.add(Component.m_237115_("evsatec.gw.rarity." + def.rarity())
                                .m_130938_(s -> s.m_178520_(GwCatalog.rarityColor(def.rarity()) & 0xFFFFFF)));
                        // Without gw_vitamins the factor defaults to 1, shown as "100%"; a stored
                        // 0.75 is shown as "75%".
                        float vit = t != null && t.m_128441_("gw_vitamins") ? t.m_128457_("gw_vitamins") : 1f;
                        out.add(Component.m_237110_("evsatec.gw.fish.vitamins",
                                Component.m_237115_(def.vitamin().nameKey()),
                                fmt(vit * 100) + "%").m_130938_(s -> s.m_178520_(def.vitamin().color() & 0xFFFFFF)));
                    }
                    if (t != null && t.m_128441_("gw_size")) {
                        out.add(Component.m_237110_("evsatec.gw.fish.size", fmt(t.m_128457_("gw_size")))
                                .m_130940_(ChatFormatting.GRAY));
                    }
                    quality(t, out);
                    out.add(Component.m_237115_("evsatec.gw.fish.hint").m_130940_(ChatFormatting.DARK_GRAY));
                }
                case "dish" -> {
                    quality(t, out);
                    // 9 = lista NBT, 8 = cadena
                    if (t != null && t.m_128425_("gw_effects", 9)) {
                        // Each string entry is turned into a line by effectLine; entries it
                        // rejects return null and are dropped without a message.
                        ListTag list = t.m_128437_("gw_effects", 8);
                        for (int i = 0; i < list.size(); i++) {
                            MutableComponent line = effectLine(list.m_128778_(i));
                            if (line != null) out.add(line);
                        }
                        // Potency is shown only when an effects list exists; for example 1.25 is
                        // shown as "125%".
                        if (t.m_128441_("gw_potency")) {
                            out.add(Component.m_237110_("evsatec.gw.dish.potency",
                                    fmt(t.m_128457_("gw_potency") * 100) + "%").m_130940_(ChatFormatting.DARK_AQUA));
                        }
                    } else {
                        // Dishes without a gw_effects list fall back to a fixed per-dish
                        // description key.
                        out.add(Component.m_237115_("evsatec.gw.dish." + id + ".desc").m_130940_(ChatFormatting.GOLD));
                    }
                    // The revive hint is added for this id whether or not the effects list is
                    // present.
                    if ("revive_tonic".equals(id)) {
                        out.add(Component.m_237115_("evsatec.gw.dish.revive_hint").m_130940_(ChatFormatting.AQUA));
                    }
                }
                // Every kind other than fish and dish, including crops, gets the crop description
                // key.
                default -> out.add(Component.m_237115_("evsatec.gw.crop." + id + ".desc").m_130940_(ChatFormatting.GREEN));
            }
            // The maker line comes last, after the lines of any kind.
            if (t != null && t.m_128441_("gw_maker")) {
                out.add(Component.m_237110_("evsatec.gw.maker", t.m_128461_("gw_maker"))
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
        }

        private static void quality(@Nullable CompoundTag t, List<Component> out) {
            if (t == null || !t.m_128441_("gw_quality")) return;
            // The value is clamped to 0..3 so the star counts below can never be negative; a
            // stored 5 shows as quality 3 and a stored -2 as quality 0.
            int q = Math.max(0, Math.min(3, t.m_128451_("gw_quality")));
            // With q = 1 this gives two filled and two empty stars ("★★☆☆ "), and q = 3 gives four
            // filled stars.
            MutableComponent stars = Component.m_237113_("★".repeat(q + 1) + "☆".repeat(3 - q) + " ");
            out.add(stars.m_7220_(Component.m_237115_(GwCatalog.qualityKey(q)))
                    .m_130938_(s -> s.m_178520_(GwCatalog.qualityColor(q) & 0xFFFFFF)));
        }
    }

    /** Convierte una spec "buff:valor:segundos" en una línea coloreada; null si no es válida. */
    @Nullable
    public static MutableComponent effectLine(String spec) {
        // A spec with value 0.15 and 30 seconds becomes the buff name, "+15%", " · " and the
        // duration of 30; any fields after the third are ignored.
        String[] p = spec.split(":");
        if (p.length < 3) return null;
        GwCatalog.Buff b = GwCatalog.Buff.byId(p[0]);
        // An unknown buff id makes the whole line invalid.
        if (b == null) return null;
        float v;
        int secs;
        try {
            v = Float.parseFloat(p[1]);
            secs = Integer.parseInt(p[2]);
        } catch (NumberFormatException ex) {
            return null;
        }
        MutableComponent out = Component.m_237115_(b.nameKey()).m_130946_(" ");
        // DEFENSE is prefixed with "-" and every other buff with "+"; the value itself is printed
        // through fmt after scaling by 100.
        out.m_7220_(Component.m_237113_((b == GwCatalog.Buff.DEFENSE ? "-" : "+") + fmt(v * 100) + "%"));
        // Instant buffs, and any spec with zero or negative seconds, get no duration part.
        if (!b.instant() && secs > 0) {
            out.m_7220_(Component.m_237113_(" · ")).m_7220_(duration(secs));
        }
        return out.m_130938_(s -> s.m_178520_(b.color() & 0xFFFFFF));
    }

    public static Component duration(int secs) {
        // 125 passes 2 and 5 to evsatec.gw.time.ms. 59 and any negative value use
        // evsatec.gw.time.s.
        if (secs >= 60) return Component.m_237110_("evsatec.gw.time.ms", secs / 60, secs % 60);
        return Component.m_237110_("evsatec.gw.time.s", secs);
    }

    public static String fmt(float v) {
        // Rounds to one decimal place and drops a ".0" result, so 12.34 gives "12.3" and 99.96
        // rounds to 100.0, giving "100"; Locale.ROOT keeps '.' as the separator in every locale.
        float r = Math.round(v * 10) / 10f;
        return r == Math.floor(r) ? String.valueOf((int) r) : String.format(Locale.ROOT, "%.1f", r);
    }

    // ------------------------------------------------------------------ comunicador

    /** Comunicador de patrulla: se usa sobre una entidad, un bloque o al aire; el hook
     *  recibe además si el jugador va agachado. */
    public static class CommunicatorItem extends Item {
        public CommunicatorItem(Properties props) {
            super(props);
        }

        @Override
        public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
            // Use on an entity: the target is passed and the position is null.
            if (player instanceof ServerPlayer sp) call(sp, hand, target, null);
            return InteractionResult.m_19078_(player.m_9236_().f_46443_);
        }

        @Override
        public InteractionResult m_6225_(UseOnContext ctx) {
            if (ctx.m_43723_() instanceof ServerPlayer sp) {
                // Use on a block: the clicked position is passed and the target is null.
                call(sp, ctx.m_43724_(), null, ctx.m_8083_());
            }
            return InteractionResult.m_19078_(ctx.m_43725_().f_46443_);
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // Use in the air: both the target and the position are null.
            if (player instanceof ServerPlayer sp) call(sp, hand, null, null);
            // The held stack is returned unchanged in the holder.
            return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
        }

        /**
         * Shared by all three use paths, so the hook always gets the same arguments, and a failure
         * is only logged.
         */
        private static void call(ServerPlayer sp, InteractionHand hand, @Nullable Entity target, @Nullable BlockPos pos) {
            try {
                GuildWorksHooks.communicator.use(sp, hand, target, pos, sp.m_6144_());
            } catch (RuntimeException ex) {
                EvsaTec.LOGGER.error("[DB Galaxy] Comunicador de patrulla: {}", ex.toString());
            }
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> out, TooltipFlag flags) {
            // Adds the four hint keys, hint1 to hint4, in order.
            for (int i = 1; i <= 4; i++) {
                out.add(Component.m_237115_("evsatec.gw.communicator.hint" + i).m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    // ------------------------------------------------------------------ caña galáctica

    /** Caña galáctica: caña de pescar con su propio tooltip. */
    public static class GalacticRodItem extends FishingRodItem {
        /**
         * Only the tooltip differs from the base fishing rod; all other behaviour comes from
         * FishingRodItem.
         */
        public GalacticRodItem(Properties props) {
            super(props);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> out, TooltipFlag flags) {
            out.add(Component.m_237115_("evsatec.gw.rod.hint").m_130940_(ChatFormatting.AQUA));
        }
    }
}
