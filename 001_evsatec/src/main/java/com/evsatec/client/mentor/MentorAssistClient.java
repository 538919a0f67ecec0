/*
 * Keeps a client-side table of helper appearances keyed by owner id. receive fills it from
 * MentorAssistS2C messages, and entries leave when they expire, when the client level is gone, or
 * on logout. Each entry starts charging (fireMs negative); a later message with fireAt >= 0 for
 * the same owner switches it to firing and restarts its end time. The client tick spawns charging
 * particles and advances any NPC's tick counter. The after-entities render hook draws each entry
 * either as a posed, fading player model or as an NPC entity placed at the message's position,
 * using models and skins cached in static fields shared by all entries.
 */
package com.evsatec.client.mentor;

import com.evsatec.client.particle.ParticleFx;
import com.evsatec.mentor.MentorAssistS2C;
import com.evsatec.npc.GalaxyEntities;
import com.evsatec.npc.GalaxyNpcEntity;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Mentor Assist, rendered on the client. The helper is drawn from a GameProfile
 * through the vanilla player model so its skin shows, as a translucent ghost,
 * or as an NPC entity standing in its place.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class MentorAssistClient {

    /**
     * One live helper: the message that created it, start and end times in milliseconds, the time
     * firing began, and an NPC entity used only when kind is not 0.
     */
    private static final class Assist {
        MentorAssistS2C msg;
        long startMs;
        long endMs;
        /**
         * -1 marks the charging phase; onClientTick and renderPlayer branch on whether this is
         * negative.
         */
        long fireMs = -1L;
        @Nullable Entity npc;
    }

    /**
     * Keyed by msg.owner, so each owner has at most one helper; put replaces any earlier entry.
     */
    private static final Map<Integer, Assist> ACTIVE = new HashMap<>();
    /**
     * Skin locations keyed by texture string; skin() empties the whole map once it holds more than
     * 64 before adding.
     */
    private static final Map<String, ResourceLocation> SKINS = new HashMap<>();
    private static final Random RANDOM = new Random();

    /**
     * Built on first use by model() and reused by every helper, so each draw must reset the pose
     * first.
     */
    @Nullable private static PlayerModel<?> wide;
    @Nullable private static PlayerModel<?> slim;

    private MentorAssistClient() {}

    /**
     * Ticks become milliseconds at 50 per tick. A new entry lasts at least 20 ticks (ticks 5 gives
     * 1000 ms). A fire message for an existing owner lasts at least 10 ticks from now (ticks 5
     * gives 500 ms, ticks 40 gives 2000 ms).
     */
    public static void receive(MentorAssistS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long now = System.currentTimeMillis();

        Assist existing = ACTIVE.get(msg.owner);
        // A message without fireAt for an owner already present falls through and replaces the
        // entry, restarting its fade-in.
        if (existing != null && msg.fireAt >= 0) {
            existing.fireMs = now;
            existing.endMs = now + Math.max(10, msg.ticks) * 50L;
            burst(mc.f_91073_, existing, true);
            return;
        }

        Assist assist = new Assist();
        assist.msg = msg;
        assist.startMs = now;
        assist.endMs = now + Math.max(20, msg.ticks) * 50L;
        // The first message may already carry fireAt, so an entry can skip the charging phase.
        if (msg.fireAt >= 0) assist.fireMs = now;
        // Kind 0 is drawn with the player model and needs no entity.
        if (msg.kind != 0) assist.npc = makeNpc(mc.f_91073_, msg);
        ACTIVE.put(msg.owner, assist);

        burst(mc.f_91073_, assist, false);
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11852_,
                1.7F, 0.35F));
    }

    /**
     * Kind 1 builds a quest NPC; any other nonzero kind builds a galaxy NPC with the message's
     * tint. Null is returned if creation yields null or throws, including a LinkageError. onRender
     * then draws nothing for that entry.
     */
    @Nullable
    private static Entity makeNpc(ClientLevel level, MentorAssistS2C msg) {
        try {
            if (msg.kind == 1) {
                QuestNPCEntity quest = MainEntities.QUEST_NPC.get().m_20615_(level);
                if (quest == null) return null;
                quest.setNpcModel(msg.model);
                quest.setNpcTexture(msg.texture);
                return quest;
            }
            GalaxyNpcEntity npc = GalaxyEntities.GALAXY_NPC.get().m_20615_(level);
            if (npc == null) return null;
            npc.setLook(msg.model, msg.texture, msg.tint);
            return npc;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Does nothing when ParticleFx.minimal() is true. Arrival and expiry use the white ring, ten
     * sparks in a 0.6-wide column up to 1.9 high, and a glow at chest height. Firing uses a glow
     * and twelve sparks in the message colour.
     */
    private static void burst(ClientLevel level, Assist assist, boolean fire) {
        if (ParticleFx.minimal()) return;
        MentorAssistS2C msg = assist.msg;
        // Keeps only the low 24 bits, so 0xFF3366FF becomes 0x3366FF.
        int rgb = msg.color & 0xFFFFFF;
        if (!fire) {
            ParticleFx.ring(level, msg.x, msg.y + 0.05, msg.z, new Vec3(0, 1, 0), 1.2, 0xFFFFFF);
            for (int i = 0; i < 10; i++) {
                ParticleFx.spark(level, msg.x + (RANDOM.nextDouble() - 0.5) * 0.6,
                        msg.y + RANDOM.nextDouble() * 1.9,
                        msg.z + (RANDOM.nextDouble() - 0.5) * 0.6,
                        0, 0.04, 0, 0xFFFFFF);
            }
            ParticleFx.glow(level, msg.x, msg.y + 1.0, msg.z, 2.0F, 0xFFFFFF);
        } else {
            // dir, computed from msg.yaw, places the hand point 0.6 along it and 1.25 up. It also
            // gives each spark an x/z drift of 0.5 times dir, plus or minus 0.15 of jitter.
            Vec3 dir = Vec3.m_82498_(0, msg.yaw);
            Vec3 hand = new Vec3(msg.x, msg.y + 1.25, msg.z).m_82549_(dir.m_82490_(0.6));
            ParticleFx.glow(level, hand.f_82479_, hand.f_82480_, hand.f_82481_, 2.6F, rgb);
            for (int i = 0; i < 12; i++) {
                ParticleFx.spark(level, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                        dir.f_82479_ * 0.5 + (RANDOM.nextDouble() - 0.5) * 0.3,
                        (RANDOM.nextDouble() - 0.5) * 0.3,
                        dir.f_82481_ * 0.5 + (RANDOM.nextDouble() - 0.5) * 0.3, rgb);
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so this work happens once per tick.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level, all entries are dropped without the departure burst.
        if (mc.f_91073_ == null) {
            ACTIVE.clear();
            return;
        }
        long now = System.currentTimeMillis();
        var iter = ACTIVE.entrySet().iterator();
        while (iter.hasNext()) {
            Assist assist = iter.next().getValue();
            // Expiry plays the same burst as arrival. Removal goes through the iterator so the
            // loop can continue over the map.
            if (now > assist.endMs) {
                burst(mc.f_91073_, assist, false);
                iter.remove();
                continue;
            }
            // The increment comes before the minimal-particles check, so NPC ticks advance even
            // when particles are skipped.
            if (assist.npc != null) assist.npc.f_19797_++;
            if (ParticleFx.minimal() || mc.m_91104_()) continue;
            MentorAssistS2C msg = assist.msg;
            // Charging energy ball beside the helper until it fires
            if (assist.fireMs < 0) {
                // The charging point sits 0.35 behind along yaw, 0.35 along yaw plus 90 degrees,
                // and 0.95 up.
                Vec3 back = Vec3.m_82498_(0, msg.yaw).m_82490_(-0.35);
                Vec3 side = Vec3.m_82498_(0, msg.yaw + 90F).m_82490_(0.35);
                Vec3 heart = new Vec3(msg.x, msg.y + 0.95, msg.z).m_82549_(back).m_82549_(side);
                ParticleFx.glow(mc.f_91073_, heart.f_82479_, heart.f_82480_, heart.f_82481_,
                        0.6F + RANDOM.nextFloat() * 0.3F, msg.color & 0xFFFFFF);
                // About one tick in three, a spark appears on a 0.5-radius circle around that
                // point, moving inward at 0.06.
                if (RANDOM.nextInt(3) == 0) {
                    double angle = RANDOM.nextDouble() * Math.PI * 2;
                    ParticleFx.spark(mc.f_91073_, heart.f_82479_ + Math.cos(angle) * 0.5,
                            heart.f_82480_ + (RANDOM.nextDouble() - 0.5) * 0.5, heart.f_82481_ + Math.sin(angle) * 0.5,
                            -Math.cos(angle) * 0.06, 0, -Math.sin(angle) * 0.06, msg.color & 0xFFFFFF);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        long now = System.currentTimeMillis();
        float partial = event.getPartialTick();

        for (Assist assist : ACTIVE.values()) {
            MentorAssistS2C msg = assist.msg;
            // Light is sampled one block above the helper's feet.
            int light = LevelRenderer.m_109541_(level, BlockPos.m_274561_(msg.x, msg.y + 1, msg.z));
            try {
                if (msg.kind == 0) {
                    renderPlayer(mc, pose, buffers, assist, cam, now, light);
                } else if (assist.npc != null) {
                    Entity npc = assist.npc;
                    // The NPC is re-placed and every rotation field is set to msg.yaw each frame,
                    // so old and new values match and the entity shows no turn between frames.
                    npc.m_6034_(msg.x, msg.y, msg.z);
                    npc.m_146922_(msg.yaw);
                    npc.f_19859_ = msg.yaw;
                    if (npc instanceof LivingEntity living) {
                        living.f_20883_ = msg.yaw;
                        living.f_20884_ = msg.yaw;
                        living.f_20885_ = msg.yaw;
                        living.f_20886_ = msg.yaw;
                    }
                    mc.m_91290_().m_114384_(npc, msg.x - cam.f_82479_, msg.y - cam.f_82480_,
                            msg.z - cam.f_82481_, msg.yaw, partial, pose, buffers, light);
                }
            } catch (RuntimeException ignored) {
                assist.npc = null;
            }
        }
        // All helpers share one buffer source, flushed once after the loop.
        buffers.m_109911_();
    }

    private static void renderPlayer(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
            Assist assist, Vec3 cam, long now, int light) {
        MentorAssistS2C msg = assist.msg;
        PlayerModel<?> model = model(mc, msg.slim);
        if (model == null) return;
        ResourceLocation skin = skin(mc, msg);

        // Fade-in takes the first 250 ms and fade-out the last 300 ms. At 100 ms in, in is 0.4; if
        // the flicker below applies, alpha becomes 0.14. With 150 ms left, out is 0.5.
        float in = Mth.m_14036_((now - assist.startMs) / 250F, 0F, 1F);
        float out = Mth.m_14036_((assist.endMs - now) / 300F, 0F, 1F);
        float alpha = Math.min(in, out);
        // Flicker while fading in
        if (now - assist.startMs < 250L && (now / 40L) % 2L == 0L) alpha *= 0.35F;

        // The shared model still holds the previous helper's pose, so it is cleared first.
        resetPose(model);
        boolean firing = assist.fireMs >= 0;
        if (!firing) {
            model.f_102811_.f_104203_ = 0.55F;
            model.f_102811_.f_104204_ = -0.25F;
            model.f_102811_.f_104205_ = 0.35F;
            model.f_102812_.f_104203_ = 0.65F;
            model.f_102812_.f_104204_ = -0.6F;
            model.f_102812_.f_104205_ = 0.1F;
            model.f_102810_.f_104204_ = -0.35F;
            model.f_102808_.f_104204_ = 0.25F;
            model.f_102813_.f_104203_ = -0.25F;
            model.f_102814_.f_104203_ = 0.3F;
        } else {
            // kick ramps from 0 to 1 over 120 ms after firing. At 60 ms it is 0.5, so the two
            // parts set to -1.5707964 times kick sit at about -0.785.
            float kick = Mth.m_14036_((now - assist.fireMs) / 120F, 0F, 1F);
            model.f_102811_.f_104203_ = -1.5707964F * kick;
            model.f_102811_.f_104204_ = 0.18F * kick;
            model.f_102812_.f_104203_ = -1.5707964F * kick;
            model.f_102812_.f_104204_ = -0.18F * kick;
            model.f_102813_.f_104203_ = -0.3F;
            model.f_102814_.f_104203_ = 0.35F;
            model.f_102810_.f_104203_ = 0.12F * kick;
        }
        // Runs after posing so the paired parts match the final pose.
        copyOuter(model);

        pose.m_85836_();
        // Position is relative to the camera. The negative x and y scale flips the model, and the
        // -1.501 shift then moves it about 1.41 blocks up in world space.
        pose.m_85837_(msg.x - cam.f_82479_, msg.y - cam.f_82480_, msg.z - cam.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180F - msg.yaw));
        pose.m_85841_(-0.9375F, -0.9375F, 0.9375F);
        pose.m_85837_(0, -1.501, 0);
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110473_(skin)), light,
                OverlayTexture.f_118083_, 1F, 1F, 1F, alpha);
        pose.m_85849_();
    }

    /**
     * Clears the three boolean flags and zeroes the rotation of the six posed parts.
     */
    private static void resetPose(PlayerModel<?> model) {
        model.m_8009_(true);
        model.f_102610_ = false;
        model.f_102817_ = false;
        model.f_102609_ = false;
        model.f_102808_.m_171327_(0, 0, 0);
        model.f_102810_.m_171327_(0, 0, 0);
        model.f_102811_.m_171327_(0, 0, 0);
        model.f_102812_.m_171327_(0, 0, 0);
        model.f_102813_.m_171327_(0, 0, 0);
        model.f_102814_.m_171327_(0, 0, 0);
    }

    /**
     * Copies each posed part's transform onto its paired part.
     */
    private static void copyOuter(PlayerModel<?> model) {
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103376_.m_104315_(model.f_102814_);
    }

    /**
     * Builds each model once. On failure it returns null and renderPlayer skips the draw; the
     * field stays null, so a later frame retries.
     */
    @Nullable
    private static PlayerModel<?> model(Minecraft mc, boolean slimArms) {
        try {
            if (slimArms) {
                if (slim == null) {
                    slim = new PlayerModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171166_), true);
                }
                return slim;
            }
            if (wide == null) {
                wide = new PlayerModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171162_), false);
            }
            return wide;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * An empty texture gives a default skin chosen from a UUID of the name, so a given name always
     * gets the same one. Otherwise it registers a profile whose textures property is signed only
     * when a signature is present, caches the result by texture, and uses the same default on any
     * runtime failure.
     */
    private static ResourceLocation skin(Minecraft mc, MentorAssistS2C msg) {
        if (msg.texture.isEmpty()) {
            return DefaultPlayerSkin.m_118627_(UUID.nameUUIDFromBytes(msg.name.getBytes()));
        }
        ResourceLocation cached = SKINS.get(msg.texture);
        if (cached != null) return cached;
        try {
            UUID id = UUID.nameUUIDFromBytes(("evsatec-mentor:" + msg.name).getBytes());
            GameProfile profile = new GameProfile(id, msg.name);
            profile.getProperties().put("textures", msg.signature.isEmpty()
                    ? new Property("textures", msg.texture)
                    : new Property("textures", msg.texture, msg.signature));
            ResourceLocation loc = mc.m_91109_().m_240306_(profile);
            if (SKINS.size() > 64) SKINS.clear();
            SKINS.put(msg.texture, loc);
            return loc;
        } catch (RuntimeException e) {
            return DefaultPlayerSkin.m_118627_(UUID.nameUUIDFromBytes(msg.name.getBytes()));
        }
    }

    /**
     * Entries do not survive leaving the server.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
    }
}
