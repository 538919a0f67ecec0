// Stand-in for the host mod: only what the mod calls.
package com.dragonminez;

import com.dragonminez.client.events.ClientKeyHandler;
import com.dragonminez.client.render.DMZRendererCache;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The host mod's main class: the loader constructs it with the host's mod bus. It registers the
 * host's sounds, effects, particles and entity types, their attributes, and (on the client) its
 * key mappings, what its keys do and its player renderer.
 */
@Mod(DragonMineZ.MOD_ID)
public final class DragonMineZ {
    public static final String MOD_ID = "dragonminez";

    public DragonMineZ() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        MainSounds.SOUND_EVENTS.register(modBus);
        MainEffects.MOB_EFFECTS.register(modBus);
        MainParticles.PARTICLE_TYPES.register(modBus);
        MainEntities.ENTITY_TYPES.register(modBus);
        modBus.addListener(EventPriority.NORMAL, false, EntityAttributeCreationEvent.class, DragonMineZ::attributes);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.addListener(EventPriority.NORMAL, false, RegisterKeyMappingsEvent.class, KeyBinds::register);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, ClientKeyHandler::onClientTick);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RenderPlayerEvent.Pre.class, DMZRendererCache::onRenderPlayer);
        }
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(MainEntities.QUEST_NPC.get(), PathfinderMob.m_21552_().m_22265_());
    }
}
