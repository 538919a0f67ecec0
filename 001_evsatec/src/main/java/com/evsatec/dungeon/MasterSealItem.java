package com.evsatec.dungeon;

import com.evsatec.EvsaTec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Sello de maestro; el maestro se guarda en la etiqueta {@code evsatec_master}.
 * El uso en el servidor se delega en {@link DungeonHooks#seal}.
 */
public class MasterSealItem extends Item {

    /**
     * Key in the stack's tag. masterOf treats a stack without any tag as blank.
     */
    public static final String TAG = "evsatec_master";

    public MasterSealItem(Item.Properties properties) {
        super(properties);
    }

    /** Maestro del sello, o {@code ""} si sigue en blanco. */
    public static String masterOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // No tag at all means a blank seal.
        return tag == null ? "" : tag.m_128461_(TAG);
    }

    /** Sello con su maestro marcado. */
    public static ItemStack of(Item item, String master) {
        ItemStack s = new ItemStack(item);
        // A null master is stored as "", which masterOf then reports as blank.
        s.m_41784_().m_128359_(TAG, master == null ? "" : master);
        return s;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        String id = masterOf(stack);
        // Blank seals keep the default name. Otherwise the id forms a translation key; for
        // example, id "x" gives "evsatec.master.x".
        if (id.isEmpty()) return super.m_7626_(stack);
        return Component.m_237110_("item.evsatec.master_seal.named",
                Component.m_237115_("evsatec.master." + id));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return !masterOf(stack).isEmpty(); // sello con maestro: con brillo
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The hook runs only on the server. Failures are logged, and the use still returns
        // normally.
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            try {
                DungeonHooks.seal.accept(sp);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.error("[DB Galaxy] Sello de maestro: {}", e.toString());
            }
        }
        // The stack is returned as is; nothing is consumed here.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        String id = masterOf(stack);
        // The title line appears only for marked seals. The two hint lines are always added.
        if (!id.isEmpty()) tooltip.add(Component.m_237115_("evsatec.master." + id + ".title")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("item.evsatec.master_seal.hint").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.evsatec.master_seal.no_tech").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
