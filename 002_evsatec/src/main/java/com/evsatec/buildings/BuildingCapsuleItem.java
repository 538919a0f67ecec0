/*
 * Defines an item bound to one BuildingType that, when used on a block on the server, passes the
 * player, level, values from the use context and its type to BuildingHooks.capsule.deploy. The
 * boolean returned becomes CONSUME or FAIL, and a thrown RuntimeException is logged and also
 * becomes FAIL. The tooltip reads the stack's tag: a stored TAG_BASE_NAME string is shown as the
 * bound base, otherwise an unbound line appears.
 */
package com.evsatec.buildings;

import com.evsatec.EvsaTec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A capsule: one per building. The item only CARRIES the building type;
 * deploying is delegated to {@code BuildingHooks.capsule}. The bound base,
 * if any, is read from the stack's NBT for the tooltip.
 */
public class BuildingCapsuleItem extends Item {

    /**
     * Public tag keys on the stack; of the three, only TAG_BASE_NAME is read in this class.
     */
    public static final String TAG_BASE = "evsatec_base";
    public static final String TAG_BASE_NAME = "evsatec_base_name";
    public static final String TAG_SERIAL = "evsatec_serial";

    /**
     * Fixed per item instance and passed to every deploy call and tooltip key.
     */
    private final BuildingType type;

    public BuildingCapsuleItem(BuildingType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public BuildingType type() { return type; }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        // When f_46443_ is true, SUCCESS is returned at once and no deploy is attempted.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Both casts are required; a level that is not a ServerLevel or a player that is not a
        // ServerPlayer yields PASS.
        if (!(level instanceof ServerLevel serverLevel)
                || !(context.m_43723_() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }
        try {
            boolean ok = BuildingHooks.capsule.deploy(player, serverLevel, context.m_8083_(),
                    context.m_43719_(), context.m_43722_(), type);
            // This method never shrinks the stack itself, so any consumption of the capsule is
            // left to the deploy hook.
            return ok ? InteractionResult.CONSUME : InteractionResult.FAIL;
        } catch (RuntimeException e) {
            // The type id is logged so the failing capsule can be identified.
            EvsaTec.LOGGER.error("[DB Galaxy] Capsula {}: {}", type.id(), e.toString());
            return InteractionResult.FAIL;
        }
    }

    @Override
    public boolean m_5812_(ItemStack stack) { return true; }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The description key is the type's nameKey plus ".desc".
        tooltip.add(Component.m_237115_(type.nameKey() + ".desc").m_130940_(ChatFormatting.GRAY));
        CompoundTag t = stack.m_41783_();
        // A stack with no tag gives a null t and is treated like a tag lacking TAG_BASE_NAME, so
        // it shows as unbound.
        if (t != null && t.m_128441_(TAG_BASE_NAME)) {
            tooltip.add(Component.m_237110_("evsatec.building.capsule.base",
                    t.m_128461_(TAG_BASE_NAME)).m_130940_(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.m_237115_("evsatec.building.capsule.unbound")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // The usage line is always added last, bound or not.
        tooltip.add(Component.m_237115_("evsatec.building.capsule.use").m_130940_(ChatFormatting.AQUA));
    }
}
