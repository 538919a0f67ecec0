package com.evsatec.client.limbs;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.limbs.LimbPart;
import com.evsatec.limbs.LimbStatus;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Client-side limb visuals: reshapes severed / broken limb bones and the
 * waist bone when GeckoLib renders an entity, hides severed vanilla
 * humanoid parts on entity-model renders, and suppresses the first-person
 * hand of a missing arm.
 *
 * <p>All bone and part changes are saved first and restored after
 * rendering, so the underlying models are left untouched.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class LimbModel {
	private LimbModel() {}

	// ==== Bone layer ====================================================

	private static boolean on() {
		return LimbClient.enabled() && GalaxyConfig.client().limbs.modelEffects;
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onCompileLayers(GeoRenderEvent.Entity.CompileRenderLayers event) {
		GeoRenderer renderer = event.getRenderer();
		// Add our layer at most once per renderer.
		List layers = renderer.getRenderLayers();
		for (Object l : layers) if (l instanceof BoneLayer) return;

		// Prefer inserting FIRST so the limb bone reshaping runs before other
		// layers read bone transforms.
		try {
			layers.add(0, new BoneLayer<>(renderer));
		} catch (UnsupportedOperationException ignored) {
			// Immutable list: fall back to appending via the event.
			event.addLayer(new BoneLayer<>(renderer));
		}
	}

	static final class BoneLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
		BoneLayer(GeoRenderer<T> renderer) { super(renderer); }

		@Override
		public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone,
								  RenderType renderType, MultiBufferSource bufferSource,
								  VertexConsumer buffer, float partialTick,
								  int packedLight, int packedOverlay) {
			if (!LimbClient.any()) return;
			if (!(animatable instanceof LivingEntity e)) return;
			LimbClient.Body body = LimbClient.body(e.m_19879_());
			if (body == null || !on()) return;

			List<GeoBone> children = bone.getChildBones();
			// The layer only reshapes the children of the bone it is given, so a limb bone is
			// changed while its parent is visited, before the limb itself is drawn. Leaf bones
			// have no children to reshape.
			if (children.isEmpty()) return; // leaf bone — nothing to do
			for (GeoBone child : children) {
				LimbPart part = partOf(child.getName());
				if (part != null) {
					shapeLimb(e, child, part, body, partialTick);
				} else if ("waist".equals(child.getName())) {
					shapeWaist(e, child, body, partialTick);
				}
			}
		}
	}

	/** Bone-name → {@link LimbPart} for the known limb bone names.
	 *  Null for non-limb bones (head, body, etc). */
	@Nullable
	static LimbPart partOf(String name) {
		if (name == null) return null;
		return switch (name) {
			case "right_arm", "rightArm", "RightArm", "arm_right", "ArmRight" -> LimbPart.RIGHT_ARM;
			case "left_arm", "leftArm", "LeftArm", "arm_left", "ArmLeft" -> LimbPart.LEFT_ARM;
			case "right_leg", "rightLeg", "RightLeg", "leg_right", "LegRight" -> LimbPart.RIGHT_LEG;
			case "left_leg", "leftLeg", "LeftLeg", "leg_left", "LegLeft" -> LimbPart.LEFT_LEG;
			default -> null;
		};
	}

	private static final class Saved {
		final GeoBone bone;
		final float rx, ry, rz, px, py, pz, sx, sy, sz;
		final boolean rotChanged, posChanged, scaleChanged;
		Saved(GeoBone b) {
			bone = b;
			rx = b.getRotX(); ry = b.getRotY(); rz = b.getRotZ();
			px = b.getPosX(); py = b.getPosY(); pz = b.getPosZ();
			sx = b.getScaleX(); sy = b.getScaleY(); sz = b.getScaleZ();
			rotChanged = b.hasRotationChanged();
			posChanged = b.hasPositionChanged();
			scaleChanged = b.hasScaleChanged();
		}

		void restore() {
			bone.setRotX(rx); bone.setRotY(ry); bone.setRotZ(rz);
			bone.setPosX(px); bone.setPosY(py); bone.setPosZ(pz);
			bone.setScaleX(sx); bone.setScaleY(sy); bone.setScaleZ(sz);
			// Clearing all flags and re-marking only those that were set leaves the change flags
			// exactly as they were before touch.
			bone.resetStateChanges();
			if (rotChanged) bone.markRotationAsChanged();
			if (posChanged) bone.markPositionAsChanged();
			if (scaleChanged) bone.markScaleAsChanged();
		}
	}

	private static final List<Saved> TOUCHED = new ArrayList<>();

	private static void touch(GeoBone b) {
		// Only the first snapshot of a bone is kept, because a later one would hold values already
		// changed this frame and restore could not undo them.
		for (Saved s : TOUCHED) if (s.bone == b) return; // already saved this frame
		TOUCHED.add(new Saved(b));
	}

	/** Snapshot a bone so it is restored together with the bones this
	 *  class touched once rendering is done. */
	public static void remember(GeoBone b) { touch(b); }

	private static void shapeLimb(LivingEntity e, GeoBone bone, LimbPart part,
								  LimbClient.Body body, float partialTick) {
		LimbStatus st = body.status(part);
		if (st == LimbStatus.SEVERED) {
			// Regrowth: scale grows from a small nub to the full limb.
			float rg = body.regrow(part);
			// Any regrowth starts at a 0.12 nub and reaches full size at 1, e.g. rg 0.5 gives 0.12
			// + 0.44 = 0.56. No regrowth gives 0.001, which keeps the scale above zero.
			float s = rg > 0f ? Math.max(0.001f, 0.12f + 0.88f * rg) : 0.001f;
			// The snapshot has to come before the multiply. The multiply builds on the current
			// scale, so without the restore each frame it would shrink the limb again every frame.
			touch(bone);
			bone.setScaleX(bone.getScaleX() * s);
			bone.setScaleY(bone.getScaleY() * s);
			bone.setScaleZ(bone.getScaleZ() * s);
			return;
		}
		if (st != LimbStatus.BROKEN) return; // only broken limbs are posed
		touch(bone);
		// Broken arm sways over time, more strongly while walking.
		float t = (e.f_19797_ + partialTick) * 0.12f + e.m_19879_();
		if (part.isArm()) {
			float sway = Mth.m_14031_(t) * 0.05f
					+ Mth.m_14036_(e.f_267362_.m_267711_(partialTick), 0f, 1f) * Mth.m_14031_(t * 2.2f) * 0.12f;
			// Broken limbs get absolute rotations that replace the animated pose, and the snapshot
			// restores that pose afterwards.
			bone.setRotX(0.06f + sway);
			bone.setRotY(0f);
			bone.setRotZ(part == LimbPart.RIGHT_ARM ? 0.09f : -0.09f);
		} else {
			// Hobble: leg droops and sways.
			bone.setRotX(-0.12f + Mth.m_14031_(t) * 0.03f);
			bone.setRotY(0f);
			bone.setRotZ(part == LimbPart.RIGHT_LEG ? 0.05f : -0.05f);
		}
	}

	private static void shapeWaist(LivingEntity e, GeoBone waist,
								   LimbClient.Body body, float partialTick) {
		// A severed leg with any regrowth above 0 counts as present for the waist pose.
		boolean rightGone = body.status(LimbPart.RIGHT_LEG) == LimbStatus.SEVERED
				&& body.regrow(LimbPart.RIGHT_LEG) <= 0f;
		boolean leftGone = body.status(LimbPart.LEFT_LEG) == LimbStatus.SEVERED
				&& body.regrow(LimbPart.LEFT_LEG) <= 0f;
		// Only act when at least one limb is disabled.
		boolean grounded = e.m_20096_();
		boolean any = false;
		for (LimbPart p : LimbPart.ALL) {
			if (body.status(p).disabled()) { any = true; }
		}
		// The waist is left alone unless some limb is disabled, even when the entity is airborne.
		if (!any) return; // no limb disabled — leave the waist alone
		float t = (e.f_19797_ + partialTick) * 0.15f + e.m_19879_();
		if (grounded && rightGone && leftGone) {
			touch(waist);
			// This happens only when grounded with both legs fully gone.
			waist.setPosY(waist.getPosY() - 11f); // drop body below boot line
			waist.setRotX(waist.getRotX() - 0.35f);
		} else if (grounded && (rightGone || leftGone)) {
			touch(waist);
			waist.setRotZ(waist.getRotZ() + (rightGone ? -0.1f : 0.1f) + Mth.m_14031_(t) * 0.02f);
		} else if (!grounded && !e.m_20069_()) {
			touch(waist);
			waist.setRotZ(waist.getRotZ() + Mth.m_14031_(t * 0.8f) * 0.05f);
		}
	}

	// ==== Bone restore ===================================================

	/**
	 * LOWEST priority so bones are restored after the other listeners of
	 * this event have run.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onGeoPost(GeoRenderEvent.Entity.Post event) {
		restoreBones();
	}

	@SubscribeEvent
	public static void onRenderTick(TickEvent.RenderTickEvent event) {
		// START runs before this frame's rendering, so leftovers from a render without a Post are
		// undone first.
		if (event.phase != TickEvent.Phase.START) return;
		// Cleanup in case a Post event never fired for something we touched.
		restoreBones();
		restoreParts();
	}

	private static void restoreBones() {
		if (TOUCHED.isEmpty()) return;
		// Restore in reverse order.
		for (int i = TOUCHED.size() - 1; i >= 0; i--) TOUCHED.get(i).restore();
		TOUCHED.clear();
	}

	// ==== Vanilla humanoid-part hiding ==================================

	/**
	 * Pre-render: hide the vanilla HumanoidModel parts (and the player
	 * overlay parts) of severed limbs.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
		// A canceled Pre skips the render, so nothing is hidden that Post would have to restore.
		if (event.isCanceled() || !LimbClient.any()) return;
		LivingEntity e = event.getEntity();
		LimbClient.Body body = LimbClient.body(e.m_19879_());
		if (body == null || !on()) return;
		if (!(event.getRenderer().m_7200_() instanceof HumanoidModel<?> m)) return;

		hideIf(body, LimbPart.RIGHT_ARM, m.f_102811_);
		hideIf(body, LimbPart.LEFT_ARM, m.f_102812_);
		hideIf(body, LimbPart.RIGHT_LEG, m.f_102813_);
		hideIf(body, LimbPart.LEFT_LEG, m.f_102814_);
		if (m instanceof PlayerModel<?> pm) {
			hideIf(body, LimbPart.RIGHT_ARM, pm.f_103375_);
			hideIf(body, LimbPart.LEFT_ARM, pm.f_103374_);
			hideIf(body, LimbPart.RIGHT_LEG, pm.f_103377_);
			hideIf(body, LimbPart.LEFT_LEG, pm.f_103376_);
		}
	}

	/** Parts we hid this frame so Post can restore them. */
	private static final Map<ModelPart, Boolean> HIDDEN = new IdentityHashMap<>();

	private static void hideIf(LimbClient.Body body, LimbPart part, ModelPart mp) {
		// Only parts that are visible now are hidden and recorded. Parts already hidden by
		// something else stay hidden after the restore.
		if (body.status(part) == LimbStatus.SEVERED && mp.f_104207_) {
			HIDDEN.put(mp, Boolean.TRUE);
			mp.f_104207_ = false;
		}
	}

	/**
	 * HIGHEST priority makes the hidden parts visible again before other Post listeners run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
		restoreParts();
	}

	private static void restoreParts() {
		if (HIDDEN.isEmpty()) return;
		// Setting the flag to true is correct because hideIf recorded only parts that were
		// visible.
		for (ModelPart mp : HIDDEN.keySet()) mp.f_104207_ = true;
		HIDDEN.clear();
	}

	// ==== First-person ===================================================

	/**
	 * First-person: if the corresponding arm is severed and less than half
	 * regrown, cancel the RenderHand event for that hand, which also skips
	 * the item held in it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRenderHand(RenderHandEvent event) {
		if (!LimbClient.any()) return;
		if (!on()) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) return;
		LimbClient.Body body = LimbClient.body(mc.f_91074_.m_19879_());
		if (body == null) return;
		// The off hand is the arm opposite the main arm, so for a left-handed player the main hand
		// is the left arm.
		HumanoidArm arm = event.getHand() == InteractionHand.MAIN_HAND
				? mc.f_91074_.m_5737_()
				: mc.f_91074_.m_5737_().m_20828_();
		LimbPart part = arm == HumanoidArm.RIGHT ? LimbPart.RIGHT_ARM : LimbPart.LEFT_ARM;
		// Below half regrowth the hand is hidden. At exactly 0.5 it shows, with the bone scale at
		// 0.56.
		if (body.status(part) == LimbStatus.SEVERED && body.regrow(part) < 0.5f) {
			event.setCanceled(true);
		}
	}

}
