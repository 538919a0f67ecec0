/*
 * Stands for one BuildingType and, when used on a block face, hands deployment to the
 * BuildingHooks.capsule hook, then turns the hook's boolean into an interaction result. Its
 * tooltip reads the stack's tag to show either the linked base name or an unbound line. The tag
 * keys are public so that other code can write them.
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
 * Cápsula de edificio: se usa sobre una cara de un bloque para desplegar el edificio a
 * través de {@link BuildingHooks#capsule}. El tooltip muestra la base a la que está
 * vinculada, si la hay.
 */
public class BuildingCapsuleItem extends Item {

  /**
   * Of the three keys, only TAG_BASE_NAME is read in this class, and only by the tooltip.
   */
  public static final String TAG_BASE = "evsatec_base";
  public static final String TAG_BASE_NAME = "evsatec_base_name";
  public static final String TAG_SERIAL = "evsatec_serial";

  private final BuildingType type;

  public BuildingCapsuleItem(BuildingType type, Properties properties) {
    super(properties);
    this.type = type;
  }

  public BuildingType type() {
    return type;
  }

  @Override
  public InteractionResult m_6225_(UseOnContext context) {
    Level level = context.m_43725_();
    // When the level's f_46443_ flag is set, the method returns SUCCESS at once. The hook is
    // reached only on the ServerLevel branch below.
    if (level.f_46443_) return InteractionResult.SUCCESS;
    if (!(level instanceof ServerLevel sl)
        || !(context.m_43723_() instanceof ServerPlayer sp)) {
      return InteractionResult.PASS;
    }
    try {
      // The hook receives the clicked position, the face and the stack itself, so consuming or
      // tagging the stack is up to the hook. A true result maps to CONSUME and false maps to FAIL.
      boolean ok = BuildingHooks.capsule.deploy(sp, sl, context.m_8083_(),
          context.m_43719_(), context.m_43722_(), type);
      return ok ? InteractionResult.CONSUME : InteractionResult.FAIL;
    } catch (RuntimeException e) {
      EvsaTec.LOGGER.error("[DB Galaxy] Capsula {}: {}", type.id(), e.toString());
      return InteractionResult.FAIL;
    }
  }

  @Override
  public boolean m_5812_(ItemStack stack) {
    // Returns true for every stack, whatever its tag holds.
    return true;
  }

  @Override
  public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                      TooltipFlag flag) {
    // The description key is the type's nameKey plus ".desc", so a nameKey of k gives the key
    // k.desc.
    tooltip.add(Component.m_237115_(type.nameKey() + ".desc").m_130940_(ChatFormatting.GRAY));
    CompoundTag t = stack.m_41783_();
    // A stack with no tag and a tag without TAG_BASE_NAME both end up on the unbound line.
    if (t != null && t.m_128441_(TAG_BASE_NAME)) {
      tooltip.add(Component.m_237110_("evsatec.building.capsule.base",
          t.m_128461_(TAG_BASE_NAME)).m_130940_(ChatFormatting.GOLD));
    } else {
      tooltip.add(Component.m_237115_("evsatec.building.capsule.unbound")
          .m_130940_(ChatFormatting.DARK_GRAY));
    }
    tooltip.add(Component.m_237115_("evsatec.building.capsule.use")
        .m_130940_(ChatFormatting.AQUA));
  }
}
