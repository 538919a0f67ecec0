package com.evsatec.client.multiverse;

import com.evsatec.multiverse.MultiverseItems;
import com.evsatec.multiverse.UniverseFragmentItem;
import com.evsatec.space.Universe;

import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only mod-bus wiring for the Multiverse (item tinting). */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MultiverseClientModEvents {

    private MultiverseClientModEvents() {}

    /**
     * Tints tint layer 0 of each fragment in the colour of its Universe; other layers, and fragments
     * without a universe, stay untinted.
     */
    @SubscribeEvent
    public static void onItemColors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, tintIndex) -> {
            // White leaves every layer other than 0 untinted.
            if (tintIndex != 0) return 0xFFFFFFFF;
            // Universe id 0 is treated as no universe and stays white.
            int universe = UniverseFragmentItem.universeOf(stack);
            // The OR forces the alpha byte to 0xFF whatever color() returns in its top bits.
            return universe == 0 ? 0xFFFFFFFF : (0xFF000000 | Universe.of(universe).color());
        }, new ItemLike[]{MultiverseItems.UNIVERSE_FRAGMENT.get()});
    }
}
