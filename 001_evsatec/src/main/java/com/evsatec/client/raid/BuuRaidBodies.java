/*
 * Client-side Forge handlers for the raid. Entities whose ids a HUD packet marks with state 1 are
 * drawn as a floating, spinning chocolate item instead of their model, and the boss gets an aura
 * whose colors follow its form. onHud rebuilds CANDY from each HUD update. Both render hooks
 * cancel the normal render only while the entity is in CANDY and a HUD is present. onClientTick
 * keeps one AuraFx registered under K_BOSS_AURA for the boss and drops it when those conditions
 * fail. Logging out clears both kinds of state.
 */
package com.evsatec.client.raid;

import com.evsatec.client.BuuRaidClient;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.fx.AuraFx;
import com.evsatec.net.BuuRaidHudS2C;
import com.evsatec.raid.RaidItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Os disfarces do encontro (lado cliente).
 *
 * <ul>
 *   <li><b>Candy</b>: o mob inteiro é desenhado como um chocolate flutuante
 *       (render normal cancelado).</li>
 *   <li><b>Resgate</b>: quanto maior o progresso, mais o chocolate treme.</li>
 *   <li><b>Aura do chefe</b>: cor pela forma, carregada durante os casts.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BuuRaidBodies {
    private BuuRaidBodies() {}

    /**
     * Fx3D key for the boss aura, used together with the boss id to add, find and cut it.
     */
    private static final int K_BOSS_AURA = 0x3D1;

    private static ItemStack chocolate = ItemStack.f_41583_;
    private static AuraFx bossAura;
    private static int bossAuraId = -1;
    /**
     * Os ids em candy e quando viraram candy (para a animação de entrada).
     */
    private static final Map<Integer, Long> CANDY = new HashMap<>();

    /**
     * Builds the stack from the raid item on the first call that passes the check, then reuses it.
     */
    public static ItemStack chocolate() {
        if (chocolate.m_41619_()) chocolate = new ItemStack(RaidItems.BUU_CHOCOLATE.get());
        return chocolate;
    }

    /** Atualiza os candy pelos estados do HUD (estado 1 = candy). */
    public static void onHud(BuuRaidHudS2C h) {
        // Reads states[i] for each index of ids, so states must be at least as long as ids;
        // negative ids are ignored.
        Set<Integer> now = new HashSet<>();
        for (int i = 0; i < h.ids.length; i++)
            if (h.states[i] == 1 && h.ids[i] >= 0) now.add(h.ids[i]);
        long ms = System.currentTimeMillis();
        // putIfAbsent keeps the first timestamp, so repeated HUD updates do not restart the
        // entrance animation.
        for (int id : now) CANDY.putIfAbsent(id, ms);
        CANDY.keySet().retainAll(now); // quem saiu deixa de ser candy
    }

    /**
     * True only when the id is in CANDY and a HUD is present; the emptiness check comes first so
     * the HUD is not looked up at all outside the encounter.
     */
    public static boolean isCandy(int id) {
        // Fast-path: sem candy nem consulta o HUD.
        return !CANDY.isEmpty() && CANDY.containsKey(id) && BuuRaidClient.hudNow() != null;
    }

    // ── o mob vira chocolate ──────────────────────────
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> e) {
        if (CANDY.isEmpty()) return; // custo zero fora do encontro
        LivingEntity le = e.getEntity();
        Long since = CANDY.get(le.m_19879_());
        if (since == null || BuuRaidClient.hudNow() == null) return;
        // Cancelled before drawing so the entity's own model is not rendered under the chocolate.
        e.setCanceled(true);
        drawChocolate(le, since, e.getPartialTick(), e.getPoseStack(), e.getMultiBufferSource(),
                e.getPackedLight());
    }

    /** O mesmo para entidades desenhadas pelo GeckoLib. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGeoRender(GeoRenderEvent.Entity.Pre e) {
        if (CANDY.isEmpty() || !(e.getEntity() instanceof LivingEntity le)) return;
        Long since = CANDY.get(le.m_19879_());
        if (since == null || BuuRaidClient.hudNow() == null) return;
        e.setCanceled(true);
        // Desfaz a escala já aplicada na pose para o chocolate sair no tamanho normal.
        PoseStack ps = e.getPoseStack();
        // Pushed here and popped at the end so the caller's pose stack is left as it was.
        ps.m_85836_();
        Matrix4f m = ps.m_85850_().m_252922_();
        // Each scale factor is the length of one of the first three columns of the pose matrix.
        // For an entity scaled by 2 each length is 2, and the pose is scaled back by 0.5.
        // Near-zero factors skip the correction to avoid dividing by them.
        float sx = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
        float sy = (float) Math.sqrt(m.m10() * m.m10() + m.m11() * m.m11() + m.m12() * m.m12());
        float sz = (float) Math.sqrt(m.m20() * m.m20() + m.m21() * m.m21() + m.m22() * m.m22());
        if (sx > 0.001f && sy > 0.001f && sz > 0.001f) ps.m_85841_(1f / sx, 1f / sy, 1f / sz);
        drawChocolate(le, since, e.getPartialTick(), ps, e.getBufferSource(), e.getPackedLight());
        ps.m_85849_();
    }

    private static void drawChocolate(LivingEntity le, long since, float partial, PoseStack ps,
                                      MultiBufferSource buffers, int light) {
        Minecraft mc = Minecraft.m_91087_();
        // O próprio jogador em primeira pessoa: não desenha o chocolate na cara.
        if (le == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return;
        // Time in seconds from the entity's tick count plus the partial tick, driving the spin,
        // bob and shake.
        float t = (le.f_19797_ + partial) / 20f;
        // Entrada com overshoot (backOut) nos primeiros 0.45 s.
        float age = (System.currentTimeMillis() - since) / 1000f;
        // At age 0.225 s, x = 0.5 and backOut gives about 1.088, so the item briefly grows past
        // full size. At age 0 it gives 0.
        float pop = age >= 0.45f ? 1f : backOut(age / 0.45f);
        // Progresso do resgate: o item treme e balança mais.
        float rescue = (float) Mth.m_14008_(BuuRaidFx3D.progress.applyAsDouble(le.m_19879_()), 0.0, 1.0);
        float shake = rescue * 0.07f;
        ps.m_85836_();
        ps.m_252880_(shake * Mth.m_14031_(t * 90f), 0.35f + 0.12f * Mth.m_14031_(t * 2.6f) + 0.10f,
                shake * Mth.m_14089_(t * 77f));
        ps.m_252781_(Axis.f_252436_.m_252961_(t * 1.0f));
        ps.m_252781_(Axis.f_252403_.m_252977_(rescue * 6f * Mth.m_14031_(t * 40f)));
        // Final item scale is 3.2 times the entrance factor.
        float s = 3.2f * pop;
        ps.m_85841_(s, s, s);
        mc.m_91291_().m_269128_(chocolate(), ItemDisplayContext.GROUND, light,
                OverlayTexture.f_118083_, ps, buffers,
                le.m_9236_(), le.m_19879_());
        ps.m_85849_();
    }

    /** Ease-out com overshoot (easeOutBack). */
    private static float backOut(float x) {
        // x is shifted by -1 so that input 0 maps to 0 and input 1 maps to exactly 1.
        final float c1 = 1.70158f, c3 = c1 + 1f;
        x -= 1f;
        return 1f + c3 * x * x * x + c1 * x * x;
    }

    // ── aura no chefe + higiene da sessão ───────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, in the END phase only.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = mc.f_91073_;
        BuuRaidHudS2C h = BuuRaidClient.hudNow();
        // With no level or no HUD, the aura is removed.
        if (lvl == null || h == null) { dropAura(); return; }
        // A negative boss id or a paused game leaves the aura as it is, without refreshing it.
        if (h.bossId < 0 || mc.m_91104_()) return;
        Entity boss = lvl.m_6815_(h.bossId);
        // A boss that is missing, not living or dead removes the aura.
        if (!(boss instanceof LivingEntity) || !boss.m_6084_()) { dropAura(); return; }

        // Ambience values 1 to 5 count as charging, which raises charge and power below.
        boolean recarregando = h.ambience == 4 || h.ambience == 5 || h.ambience == 1 || h.ambience == 2
                || h.ambience == 3;
        // The base form shows no aura unless it is charging or the ambience is 6.
        if (h.bossForm == 0 && !recarregando && h.ambience != 6) { dropAura(); return; }

        double now = Fx3D.now();
        int c1 = switch (h.bossForm) {
            case 1 -> 0xFF4796;
            case 2 -> 0xE57BFF;
            default -> 0xFF80CB;
        };
        // A new aura is made when none exists, the boss id changed, or Fx3D no longer returns this
        // same instance for the key and boss.
        if (bossAura == null || bossAuraId != h.bossId || Fx3D.find(K_BOSS_AURA, h.bossId) != bossAura) {
            bossAura = new AuraFx(now, h.bossId, c1, 0xFFFFFF, 0, h.bossId * -7046029254386353131L);
            bossAura.anchor = h.bossId;
            Fx3D.add(K_BOSS_AURA, bossAura);
            bossAuraId = h.bossId;
        }
        bossAura.color = c1;
        bossAura.color2 = h.bossForm == 2 ? 0xF8E1FF : 0xFFD1EC;
        bossAura.style = 0;
        bossAura.sizeOverride = 3.0; // rente ao corpo
        bossAura.charge = recarregando ? 1f : 0f;
        bossAura.power = recarregando ? 1.45f : 1f;
        bossAura.bolts = h.bossForm == 2 || h.ambience == 4 ? 0xF3E5F5 : 0;
        bossAura.selfView = false;
        // Refreshed with the current Fx3D time on every tick that reaches this point.
        bossAura.keep(now);
    }

    /**
     * Cuts the Fx3D entry only when an aura exists, then resets the tracking fields.
     */
    private static void dropAura() {
        if (bossAura != null) Fx3D.cut(K_BOSS_AURA, bossAuraId);
        bossAura = null;
        bossAuraId = -1;
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clears local state only; no Fx3D cut is made here.
        CANDY.clear();
        bossAura = null;
        bossAuraId = -1;
    }

}
