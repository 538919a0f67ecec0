/*
 * Sets up the mod's single SimpleChannel and gives every packet class a numeric id, a codec and a
 * handler. It also offers four helpers that choose which clients receive a message. The channel is
 * built when the class loads, with a version string that both sides must match exactly. register()
 * then adds 67 message types in a fixed order, and each call's position in the counter becomes its
 * wire id. Encoders, buffer constructors used as decoders, and handle methods all come from the
 * message classes themselves, such as FlightFxS2C and FormRevealS2C above. The send helpers only
 * pick a PacketDistributor target and hand the message to CHANNEL.
 */
package com.evsatec.net;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class GalaxyNetwork {

    /**
     * Both the client check and the server check compare against this string with equals. A client
     * and a server built with different values therefore refuse each other.
     */
    private static final String PROTOCOL = "33";
    /**
     * Created when the class first loads, before register() has added any message type. Until
     * register() runs, the channel has no codecs for the message classes below.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Makes register() return at once on a second call, instead of adding every message type
     * again.
     */
    private static boolean registered = false;

    private GalaxyNetwork() {}

    /**
     * Must run on both client and server so that each side holds the same id table before any of
     * these messages is sent or received.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        // Each messageBuilder call takes the current value and then increments it, so a packet's
        // id is its position in this list. For example, UiFxS2C gets 0, FlightFxS2C gets 11 and
        // FormRevealS2C gets 38. Client and server must run the same list in the same order.
        // Inserting, removing or reordering a line shifts every id after it.
        int id = 0;

        // PLAY_TO_CLIENT marks a message the server sends. The decoder is the class's
        // FriendlyByteBuf constructor. consumerMainThread runs handle on the receiving side's main
        // thread rather than on the network thread.
        CHANNEL.messageBuilder(UiFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(UiFxS2C::encode).decoder(UiFxS2C::new).consumerMainThread(UiFxS2C::handle).add();
        CHANNEL.messageBuilder(ComboHudS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ComboHudS2C::encode).decoder(ComboHudS2C::new).consumerMainThread(ComboHudS2C::handle).add();
        // ClashStartS2C, ClashStateS2C and ClashEndS2C take ids 2, 3 and 4, in the order they are
        // listed.
        CHANNEL.messageBuilder(ClashStartS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClashStartS2C::encode).decoder(ClashStartS2C::new).consumerMainThread(ClashStartS2C::handle).add();
        CHANNEL.messageBuilder(ClashStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClashStateS2C::encode).decoder(ClashStateS2C::new).consumerMainThread(ClashStateS2C::handle).add();
        CHANNEL.messageBuilder(ClashEndS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClashEndS2C::encode).decoder(ClashEndS2C::new).consumerMainThread(ClashEndS2C::handle).add();
        // ClashInputC2S, id 5, is the first PLAY_TO_SERVER entry. Client input messages are mixed
        // in among server messages, so an id's range says nothing about its direction.
        CHANNEL.messageBuilder(ClashInputC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClashInputC2S::encode).decoder(ClashInputC2S::new).consumerMainThread(ClashInputC2S::handle).add();
        CHANNEL.messageBuilder(RushPromptS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RushPromptS2C::encode).decoder(RushPromptS2C::new).consumerMainThread(RushPromptS2C::handle).add();
        CHANNEL.messageBuilder(RushInputC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RushInputC2S::encode).decoder(RushInputC2S::new).consumerMainThread(RushInputC2S::handle).add();
        CHANNEL.messageBuilder(ChargeC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ChargeC2S::encode).decoder(ChargeC2S::new).consumerMainThread(ChargeC2S::handle).add();
        CHANNEL.messageBuilder(ChargeFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ChargeFxS2C::encode).decoder(ChargeFxS2C::new).consumerMainThread(ChargeFxS2C::handle).add();
        CHANNEL.messageBuilder(TargetHintS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TargetHintS2C::encode).decoder(TargetHintS2C::new).consumerMainThread(TargetHintS2C::handle).add();
        // FlightFxS2C takes id 11. Its handler marks the packet handled on either side but only
        // reaches the client effect code on the client.
        CHANNEL.messageBuilder(FlightFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FlightFxS2C::encode).decoder(FlightFxS2C::new).consumerMainThread(FlightFxS2C::handle).add();
        CHANNEL.messageBuilder(TransformFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TransformFxS2C::encode).decoder(TransformFxS2C::new).consumerMainThread(TransformFxS2C::handle).add();
        CHANNEL.messageBuilder(ZenkaiS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ZenkaiS2C::encode).decoder(ZenkaiS2C::new).consumerMainThread(ZenkaiS2C::handle).add();
        CHANNEL.messageBuilder(ZenkaiInputC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ZenkaiInputC2S::encode).decoder(ZenkaiInputC2S::new).consumerMainThread(ZenkaiInputC2S::handle).add();
        CHANNEL.messageBuilder(StunS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StunS2C::encode).decoder(StunS2C::new).consumerMainThread(StunS2C::handle).add();
        CHANNEL.messageBuilder(CinematicS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CinematicS2C::encode).decoder(CinematicS2C::new).consumerMainThread(CinematicS2C::handle).add();
        CHANNEL.messageBuilder(CinematicInputC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CinematicInputC2S::encode).decoder(CinematicInputC2S::new).consumerMainThread(CinematicInputC2S::handle).add();
        CHANNEL.messageBuilder(BeamClashFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BeamClashFxS2C::encode).decoder(BeamClashFxS2C::new).consumerMainThread(BeamClashFxS2C::handle).add();
        CHANNEL.messageBuilder(VanishC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(VanishC2S::encode).decoder(VanishC2S::new).consumerMainThread(VanishC2S::handle).add();
        CHANNEL.messageBuilder(GrabC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GrabC2S::encode).decoder(GrabC2S::new).consumerMainThread(GrabC2S::handle).add();
        CHANNEL.messageBuilder(EscapeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EscapeS2C::encode).decoder(EscapeS2C::new).consumerMainThread(EscapeS2C::handle).add();
        CHANNEL.messageBuilder(EscapeInputC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(EscapeInputC2S::encode).decoder(EscapeInputC2S::new).consumerMainThread(EscapeInputC2S::handle).add();
        CHANNEL.messageBuilder(RealmFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RealmFxS2C::encode).decoder(RealmFxS2C::new).consumerMainThread(RealmFxS2C::handle).add();
        CHANNEL.messageBuilder(EnduranceS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EnduranceS2C::encode).decoder(EnduranceS2C::new).consumerMainThread(EnduranceS2C::handle).add();
        CHANNEL.messageBuilder(EnduranceInputC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(EnduranceInputC2S::encode).decoder(EnduranceInputC2S::new).consumerMainThread(EnduranceInputC2S::handle).add();
        CHANNEL.messageBuilder(KnockdownS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(KnockdownS2C::encode).decoder(KnockdownS2C::new).consumerMainThread(KnockdownS2C::handle).add();
        CHANNEL.messageBuilder(LastStandS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LastStandS2C::encode).decoder(LastStandS2C::new).consumerMainThread(LastStandS2C::handle).add();
        CHANNEL.messageBuilder(TerrainFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TerrainFxS2C::encode).decoder(TerrainFxS2C::new).consumerMainThread(TerrainFxS2C::handle).add();
        CHANNEL.messageBuilder(RiftS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RiftS2C::encode).decoder(RiftS2C::new).consumerMainThread(RiftS2C::handle).add();
        CHANNEL.messageBuilder(MashInputC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MashInputC2S::encode).decoder(MashInputC2S::new).consumerMainThread(MashInputC2S::handle).add();
        // BarrierS2C and BarrierC2S take ids 31 and 32. Pairs like this share a name stem but are
        // separate types, each with its own id and direction.
        CHANNEL.messageBuilder(BarrierS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BarrierS2C::encode).decoder(BarrierS2C::new).consumerMainThread(BarrierS2C::handle).add();
        CHANNEL.messageBuilder(BarrierC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BarrierC2S::encode).decoder(BarrierC2S::new).consumerMainThread(BarrierC2S::handle).add();
        CHANNEL.messageBuilder(TournamentS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TournamentS2C::encode).decoder(TournamentS2C::new).consumerMainThread(TournamentS2C::handle).add();
        CHANNEL.messageBuilder(KiStopS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(KiStopS2C::encode).decoder(KiStopS2C::new).consumerMainThread(KiStopS2C::handle).add();
        // KiStopC2S, id 35, is the only entry registered with consumerNetworkThread, so its handle
        // method runs directly on the network thread. Every other entry uses consumerMainThread.
        CHANNEL.messageBuilder(KiStopC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(KiStopC2S::encode).decoder(KiStopC2S::new).consumerNetworkThread(KiStopC2S::handle).add();
        CHANNEL.messageBuilder(FightPrefsC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(FightPrefsC2S::encode).decoder(FightPrefsC2S::new).consumerMainThread(FightPrefsC2S::handle).add();
        CHANNEL.messageBuilder(FightPrefsS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FightPrefsS2C::encode).decoder(FightPrefsS2C::new).consumerMainThread(FightPrefsS2C::handle).add();
        // FormRevealS2C takes id 38. Its encoder always writes the full tail, and its decoder
        // reads that tail only while bytes remain.
        CHANNEL.messageBuilder(FormRevealS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FormRevealS2C::encode).decoder(FormRevealS2C::new).consumerMainThread(FormRevealS2C::handle).add();
        CHANNEL.messageBuilder(SparkC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SparkC2S::encode).decoder(SparkC2S::new).consumerMainThread(SparkC2S::handle).add();
        CHANNEL.messageBuilder(SparkS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SparkS2C::encode).decoder(SparkS2C::new).consumerMainThread(SparkS2C::handle).add();
        CHANNEL.messageBuilder(BoardS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BoardS2C::encode).decoder(BoardS2C::new).consumerMainThread(BoardS2C::handle).add();
        CHANNEL.messageBuilder(TabS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TabS2C::encode).decoder(TabS2C::new).consumerMainThread(TabS2C::handle).add();
        // AuthS2C and AuthC2S take ids 43 and 44, one for each direction.
        CHANNEL.messageBuilder(AuthS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AuthS2C::encode).decoder(AuthS2C::new).consumerMainThread(AuthS2C::handle).add();
        CHANNEL.messageBuilder(AuthC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AuthC2S::encode).decoder(AuthC2S::new).consumerMainThread(AuthC2S::handle).add();
        CHANNEL.messageBuilder(SkinS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SkinS2C::encode).decoder(SkinS2C::new).consumerMainThread(SkinS2C::handle).add();

        // HakaiC2S continues the count at 46, after SkinS2C at 45. The blank line above neither
        // resets nor skips an id.
        CHANNEL.messageBuilder(HakaiC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(HakaiC2S::encode).decoder(HakaiC2S::new).consumerMainThread(HakaiC2S::handle).add();
        CHANNEL.messageBuilder(HakaiFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HakaiFxS2C::encode).decoder(HakaiFxS2C::new).consumerMainThread(HakaiFxS2C::handle).add();
        CHANNEL.messageBuilder(TournamentZoneS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TournamentZoneS2C::encode).decoder(TournamentZoneS2C::new).consumerMainThread(TournamentZoneS2C::handle).add();
        CHANNEL.messageBuilder(TournamentBracketS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TournamentBracketS2C::encode).decoder(TournamentBracketS2C::new).consumerMainThread(TournamentBracketS2C::handle).add();
        CHANNEL.messageBuilder(SuperDashC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SuperDashC2S::encode).decoder(SuperDashC2S::new).consumerMainThread(SuperDashC2S::handle).add();
        CHANNEL.messageBuilder(SuperDashS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SuperDashS2C::encode).decoder(SuperDashS2C::new).consumerMainThread(SuperDashS2C::handle).add();
        CHANNEL.messageBuilder(TournamentMenuS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TournamentMenuS2C::encode).decoder(TournamentMenuS2C::new).consumerMainThread(TournamentMenuS2C::handle).add();
        CHANNEL.messageBuilder(TournamentMenuC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TournamentMenuC2S::encode).decoder(TournamentMenuC2S::new).consumerMainThread(TournamentMenuC2S::handle).add();
        // BuuRaidHudS2C and BuuRaidFxS2C take ids 54 and 55, followed by the raid menu pair at 56
        // and 57.
        CHANNEL.messageBuilder(BuuRaidHudS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BuuRaidHudS2C::encode).decoder(BuuRaidHudS2C::new).consumerMainThread(BuuRaidHudS2C::handle).add();
        CHANNEL.messageBuilder(BuuRaidFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BuuRaidFxS2C::encode).decoder(BuuRaidFxS2C::new).consumerMainThread(BuuRaidFxS2C::handle).add();
        CHANNEL.messageBuilder(RaidMenuS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RaidMenuS2C::encode).decoder(RaidMenuS2C::new).consumerMainThread(RaidMenuS2C::handle).add();
        CHANNEL.messageBuilder(RaidMenuC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RaidMenuC2S::encode).decoder(RaidMenuC2S::new).consumerMainThread(RaidMenuC2S::handle).add();
        CHANNEL.messageBuilder(ReferenceSkipC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ReferenceSkipC2S::encode).decoder(ReferenceSkipC2S::new).consumerMainThread(ReferenceSkipC2S::handle).add();
        // LimitS2C takes id 59, the last id of the earlier block that the comment below refers to.
        CHANNEL.messageBuilder(LimitS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LimitS2C::encode).decoder(LimitS2C::new).consumerMainThread(LimitS2C::handle).add();
        // Appended after id 59 (ids 60 to 66), so every earlier id stays where it was.
        CHANNEL.messageBuilder(AlterEgoS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AlterEgoS2C::encode).decoder(AlterEgoS2C::new).consumerMainThread(AlterEgoS2C::handle).add();
        // AlterEgoDoneC2S takes id 61, directly after AlterEgoS2C at 60.
        CHANNEL.messageBuilder(AlterEgoDoneC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AlterEgoDoneC2S::encode).decoder(AlterEgoDoneC2S::new).consumerMainThread(AlterEgoDoneC2S::handle).add();
        CHANNEL.messageBuilder(WeCineS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WeCineS2C::encode).decoder(WeCineS2C::new).consumerMainThread(WeCineS2C::handle).add();
        CHANNEL.messageBuilder(WeCineSkipC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(WeCineSkipC2S::encode).decoder(WeCineSkipC2S::new).consumerMainThread(WeCineSkipC2S::handle).add();
        CHANNEL.messageBuilder(WeFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WeFxS2C::encode).decoder(WeFxS2C::new).consumerMainThread(WeFxS2C::handle).add();
        CHANNEL.messageBuilder(WeSpeechS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WeSpeechS2C::encode).decoder(WeSpeechS2C::new).consumerMainThread(WeSpeechS2C::handle).add();
        // MeleeFxS2C takes the final id, 66, so the channel holds 67 message types. A new message
        // added after this line would receive id 67 and leave every existing id unchanged.
        CHANNEL.messageBuilder(MeleeFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MeleeFxS2C::encode).decoder(MeleeFxS2C::new).consumerMainThread(MeleeFxS2C::handle).add();
    }

    /**
     * Targets only the given player's connection. The lambda hands that player to the distributor
     * when the message is sent.
     */
    public static void sendToPlayer(Object msg, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /**
     * Sends to every player tracking the entity. If the entity is itself a player, it is not
     * included; sendToTrackingAndSelf covers that case.
     */
    public static void sendToTracking(Object msg, Entity entity) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), msg);
    }

    /**
     * Reaches the same tracking players as sendToTracking, plus the entity itself when it is a
     * player.
     */
    public static void sendToTrackingAndSelf(Object msg, Entity entity) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), msg);
    }

    /**
     * TargetPoint takes three coordinates from at, then radius, then level.m_46472_() in its
     * dimension slot. Only players in that dimension and within radius of the point receive the
     * message.
     */
    public static void sendNear(Object msg, ServerLevel level, Vec3 at, double radius) {
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                at.f_82479_, at.f_82480_, at.f_82481_, radius, level.m_46472_())), msg);
    }
}
