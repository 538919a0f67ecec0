/*
 * Mod entry point: the constructor takes the mod event bus and passes it to each registry call
 * that accepts it. It calls the argument-free register or init methods of the other features,
 * loads the server configuration, and then tries to start a server module that it finds by class
 * name. The result of that last step is kept in a static flag that isFull returns. The id helper
 * builds resource locations under MOD_ID, such as the auction channel name.
 */
package com.evsatec;

import com.evsatec.ah.AuctionNetwork;
import com.evsatec.arena.ArenaNetwork;
import com.evsatec.armor.ArmorNetwork;
import com.evsatec.armor.ArmorUpgradeItems;
import com.evsatec.armor3d.Armor3DNetwork;
import com.evsatec.assetsync.AssetNetwork;
import com.evsatec.base.BaseBlocks;
import com.evsatec.base.BaseNetwork;
import com.evsatec.buildings.BuildingBlocks;
import com.evsatec.buildings.BuildingNetwork;
import com.evsatec.buildings.ShipFixtures;
import com.evsatec.claims.ClaimNetwork;
import com.evsatec.combos.ComboNetwork;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.diplomacy.DiplomacyNetwork;
import com.evsatec.dungeon.DungeonBlocks;
import com.evsatec.dungeon.DungeonNetwork;
import com.evsatec.events.EventBlocks;
import com.evsatec.events.EventNetwork;
import com.evsatec.fight.FightNetwork;
import com.evsatec.guild.GuildNetwork;
import com.evsatec.heist.HeistItems;
import com.evsatec.heist.HeistNetwork;
import com.evsatec.hub.HubNetwork;
import com.evsatec.invasion.InvasionNetwork;
import com.evsatec.kick.KickNetwork;
import com.evsatec.kiweapon.KiWeaponNetwork;
import com.evsatec.limbs.LimbNetwork;
import com.evsatec.machines.MachineBlocks;
import com.evsatec.machines.MachineNetwork;
import com.evsatec.masters.MastersNetwork;
import com.evsatec.mentor.MentorNetwork;
import com.evsatec.mining.MiningNetwork;
import com.evsatec.mining.MiningRegistry;
import com.evsatec.multiverse.MultiverseItems;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.npc.GalaxyEntities;
import com.evsatec.npc.NpcSkinNetwork;
import com.evsatec.particle.GalaxyParticles;
import com.evsatec.pwarps.WarpNetwork;
import com.evsatec.racial.RacialNetwork;
import com.evsatec.raid.RaidItems;
import com.evsatec.rift.RiftNetwork;
import com.evsatec.shops.ShopNetwork;
import com.evsatec.slots.SlotNetwork;
import com.evsatec.social.JoinNetwork;
import com.evsatec.social.SocialNetwork;
import com.evsatec.sound.GalaxySounds;
import com.evsatec.space.SpaceNetwork;
import com.evsatec.styles.StyleNetwork;
import com.evsatec.tutorial.TutorialNetwork;
import com.evsatec.version.VersionNetwork;
import com.evsatec.vip.ChallengeNetwork;
import com.evsatec.vip.VipNetwork;
import com.evsatec.work.WorkNetwork;
import com.evsatec.work.WorkRegistry;
import com.evsatec.worldmap.WorldMapNetwork;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Punto de entrada del mod DB Galaxy. El registro corre en ambos lados; la
 * logica del servidor sólo se carga si el jar trae el modulo del servidor,
 * reflexionado para no tocar clases del servidor en el cliente.
 */
@Mod(EvsaTec.MOD_ID)
public class EvsaTec {

    public static final String MOD_ID = "evsatec";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Stays false until the constructor reaches its last step, and is then set only from
     * loadServerModule's result, so a jar without the server class reports the client variant.
     */
    private static boolean FULL = false;

    public EvsaTec() {
        // The register(bus) calls below attach their entries to this bus; the calls without an
        // argument never receive it.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();

        GalaxyEntities.ENTITY_TYPES.register(bus);
        GalaxyParticles.PARTICLES.register(bus);
        GalaxySounds.SOUNDS.register(bus);
        // Attribute registration for the entity types is hooked onto the same bus as a listener
        // method, not through a register call.
        bus.addListener(GalaxyEntities::onRegisterAttributes);
        GalaxyNetwork.register();
        WorkRegistry.register(bus);
        WorkNetwork.register();
        SpaceNetwork.register();
        InvasionNetwork.register();
        ClaimNetwork.register();
        ShopNetwork.register();
        WarpNetwork.register();
        EventBlocks.register(bus);
        EventNetwork.register();
        HeistItems.register(bus);
        HeistNetwork.register();
        MiningRegistry.register(bus);
        RaidItems.register(bus);
        MiningNetwork.register();
        ArmorNetwork.register();
        ArmorUpgradeItems.register(bus);
        MultiverseItems.register(bus);
        RiftNetwork.register();
        RacialNetwork.register();
        KiWeaponNetwork.register();
        KickNetwork.register();
        BaseBlocks.register(bus);
        BaseNetwork.register();
        MachineBlocks.register(bus);
        ShipFixtures.init();
        BuildingBlocks.register(bus);
        DungeonBlocks.register(bus);
        MachineNetwork.register();
        TutorialNetwork.register();
        GuildNetwork.register();
        DiplomacyNetwork.register();
        SocialNetwork.register();
        JoinNetwork.register();
        ArenaNetwork.register();
        HubNetwork.register();
        BuildingNetwork.register();
        DungeonNetwork.register();
        VipNetwork.register();
        ChallengeNetwork.register();
        LimbNetwork.register();
        NpcSkinNetwork.register();
        MastersNetwork.register();
        ComboNetwork.register();
        SlotNetwork.register();
        AuctionNetwork.register();
        VersionNetwork.register();
        FightNetwork.register();
        MentorNetwork.register();
        WorldMapNetwork.register();
        Armor3DNetwork.register();
        AssetNetwork.register();
        StyleNetwork.register();
        // Runs after all the registrations above and before the server module is started.
        GalaxyConfig.loadServer();

        // Records whether the server class was found and its init ran without error; the log line
        // below reports which variant loaded.
        FULL = loadServerModule();
        LOGGER.info(FULL
                ? "DB Galaxy cargado (version completa)"
                : "DB Galaxy cargado (version cliente)");
    }

    /**
     * Returns the value stored by the constructor, so it reads false if called before the mod
     * instance has been built.
     */
    public static boolean isFull() {
        return FULL;
    }

    /**
     * Finds the server module by name through reflection and calls its public static no-argument
     * init with a null receiver. It returns true on success and false when the class is absent
     * from the jar. Any other reflective failure, such as a missing init method or an exception
     * thrown inside init, becomes an IllegalStateException that stops mod construction.
     */
    private static boolean loadServerModule() {
        try {
            Class.forName("com.evsatec.combat.ServerModule")
                    .getMethod("init").invoke(null);
            return true;
        } catch (ClassNotFoundException e) {
            // A missing class is the expected client-only case, so it is not treated as an error.
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("DB Galaxy: no se pudo iniciar la logica del servidor", e);
        }
    }

    /**
     * Puts a path under MOD_ID; for example id("ah") gives evsatec:ah, the auction channel's
     * name.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }
}
