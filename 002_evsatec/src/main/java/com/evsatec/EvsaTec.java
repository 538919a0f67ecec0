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
import com.evsatec.chests.StorageBlocks;
import com.evsatec.chests.StorageNetwork;
import com.evsatec.claims.ClaimNetwork;
import com.evsatec.combos.ComboNetwork;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.crates.CrateNetwork;
import com.evsatec.diplomacy.DiplomacyNetwork;
import com.evsatec.dungeon.DungeonBlocks;
import com.evsatec.dungeon.DungeonNetwork;
import com.evsatec.events.EventBlocks;
import com.evsatec.events.EventNetwork;
import com.evsatec.fight.FightNetwork;
import com.evsatec.guild.GuildNetwork;
import com.evsatec.guildplanet.GpNetwork;
import com.evsatec.guildworks.GuildWorks;
import com.evsatec.guildworks.GuildWorksNetwork;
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
import com.evsatec.progress.ProgressNetwork;
import com.evsatec.pwarps.WarpNetwork;
import com.evsatec.qol.QolNetwork;
import com.evsatec.racial.RacialNetwork;
import com.evsatec.raid.RaidItems;
import com.evsatec.realms.RealmNetwork;
import com.evsatec.rhythm.RhythmNetwork;
import com.evsatec.rhythm.RhythmSongs;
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
import com.evsatec.workbench.WorkbenchNetwork;
import com.evsatec.worldmap.WorldMapNetwork;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * DB Galaxy mod entry point: registers every module and, when present, the server module.
 */
@Mod(EvsaTec.MOD_ID)
public class EvsaTec {

    public static final String MOD_ID = "evsatec";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * True when the server module loaded (combat logic present). False on the client.
     * One jar runs everywhere: class-loading decides, no config needed.
     */
    private static boolean FULL;

    /**
     * Runs once per load on both client and server. Everything that takes modBus is attached here,
     * during mod construction, before the mod bus fires its registry events.
     */
    public EvsaTec() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // ---- Registration (same on client and server) ----
        GalaxyEntities.ENTITY_TYPES.register(modBus);
        GalaxyParticles.PARTICLES.register(modBus);
        GalaxySounds.SOUNDS.register(modBus);
        modBus.addListener(GalaxyEntities::onRegisterAttributes);

        // Network packets
        GalaxyNetwork.register();
        WorkRegistry.register(modBus);
        WorkNetwork.register();
        SpaceNetwork.register();
        InvasionNetwork.register();
        ClaimNetwork.register();
        ShopNetwork.register();
        WarpNetwork.register();
        EventBlocks.register(modBus);
        EventNetwork.register();
        HeistItems.register(modBus);
        HeistNetwork.register();
        MiningRegistry.register(modBus);
        RaidItems.register(modBus);
        MiningNetwork.register();
        ArmorNetwork.register();
        WorkbenchNetwork.register();
        ArmorUpgradeItems.register(modBus);
        MultiverseItems.register(modBus);
        RiftNetwork.register();
        RacialNetwork.register();
        KiWeaponNetwork.register();
        KickNetwork.register();
        BaseBlocks.register(modBus);
        BaseNetwork.register();
        MachineBlocks.register(modBus);
        ShipFixtures.init();
        BuildingBlocks.register(modBus);
        DungeonBlocks.register(modBus);
        MachineNetwork.register();
        TutorialNetwork.register();
        QolNetwork.register();
        GuildNetwork.register();
        DiplomacyNetwork.register();
        SocialNetwork.register();
        JoinNetwork.register();
        ArenaNetwork.register();
        HubNetwork.register();
        GpNetwork.register();
        CrateNetwork.register();
        BuildingNetwork.register();
        DungeonNetwork.register();
        VipNetwork.register();
        ChallengeNetwork.register();
        LimbNetwork.register();
        NpcSkinNetwork.register();
        MastersNetwork.register();
        ProgressNetwork.register();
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
        RealmNetwork.register();
        GuildWorks.register(modBus);
        GuildWorksNetwork.register();
        StorageBlocks.register(modBus);
        StorageNetwork.register();
        // Songs for the DragonMineZ rhythm minigame. If they can't be installed, only a warning is logged.
        if (!RhythmSongs.install()) {
            LOGGER.warn("[Ritmo] Las canciones del servidor no van a aparecer en el minijuego de ritmo de DragonMineZ: {}", RhythmSongs.lastProblem());
        }
        RhythmNetwork.register();
        GalaxyConfig.loadServer();

        // Combat/power logic if the jar carries it. Loaded by reflection so that, with the class
        // absent, we go on as "client version" without the linker resolving the missing reference.
        FULL = loadServerModule();
        LOGGER.info(FULL ? "DB Galaxy cargado (version completa)" : "DB Galaxy cargado (version cliente)");
    }

    /**
     * True if the full server module (logic) loaded - server. False on the client.
     */
    public static boolean isFull() {
        return FULL;
    }

    /**
     * Loads the server module by reflection (only if ServerModule exists in the jar).
     */
    private static boolean loadServerModule() {
        try {
            // The class is named only as a string, so a jar without it still links and loads. Only
            // this lookup fails.
            Class<?> sm = Class.forName("com.evsatec.combat.ServerModule");
            // invoke(null) needs init to be a public static method taking no arguments. If it is
            // missing, or if init itself throws, a ReflectiveOperationException is raised and
            // handled by the second catch.
            sm.getMethod("init").invoke(null);
            return true;
        } catch (ClassNotFoundException e) {
            return false; // client version: no server module
        } catch (ReflectiveOperationException e) {
            // Server module present but failed to initialize: a real problem, don't silence it.
            throw new IllegalStateException("DB Galaxy: no se pudo iniciar la logica del servidor", e);
        }
    }

    /**
     * Namespaces a path under the mod id, e.g. id("foo") gives evsatec:foo. A path that
     * ResourceLocation rejects throws here.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }
}
