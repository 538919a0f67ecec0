/*
 * On client setup, registers a "variant" item property for the chest, leg and boot uniform pieces
 * so their models can switch by variant. The property value comes from PatrolUniformItem.variant
 * read off each stack.
 */
package com.evsatec.client.guildworks;

import com.evsatec.EvsaTec;
import com.evsatec.guildworks.GuildWorks;
import com.evsatec.guildworks.PatrolUniformItem;

import java.util.List;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.RegistryObject;

/**
 * Client-only wiring for Guild Works: registers the "variant" item property of the uniform pieces.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WorkerClientSetup {

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private WorkerClientSetup() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork puts registration on the main thread rather than the parallel setup thread.
        event.enqueueWork(() -> {
            ResourceLocation id = EvsaTec.id("variant");
            // Each value sits midway between steps: variant 3 yields 3 / 10 + 0.05 = 0.35, between
            // 0.3 and 0.4.
            for (RegistryObject<Item> armor : List.of(
                    GuildWorks.UNIFORM_CHEST, GuildWorks.UNIFORM_LEGS, GuildWorks.UNIFORM_BOOTS)) {
                // Variant n maps to n / 10 + 0.05 for model overrides.
                ItemProperties.register(armor.get(), id,
                        (stack, level, entity, seed) -> PatrolUniformItem.variant(stack) / 10F + 0.05F);
            }
        });
    }
}
