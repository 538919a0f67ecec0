package com.evsatec.client.armor3d;

import com.evsatec.EvsaTec;
import com.evsatec.armor3d.A3Registry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Objetos de mano 3D: envuelve el modelo de inventario de armas, herramientas y objetos
 * marcados como held en el registro, y sustituye sus quads por la malla 3D preparada.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class A3HeldItems {

    private A3HeldItems() {}

    // Punto de la mano (en píxeles) donde se coloca el grip del arma.
    static final float GRIP_X = 4.6F;
    static final float GRIP_Y = 4.6F;
    static final float GRIP_Z = 8.0F;
    static final float DIAGONAL = -45.0F; // inclinación diagonal del arma en la mano
    /** Alcance máximo en primera persona; por encima se reduce la escala. */
    static final float FP_MAX_REACH = 20.0F;

    /** Items que no son armas por clase pero se tratan igualmente como objetos de mano. */
    private static final Set<String> EXTRA = Set.of(
            "minecraft:stick", "minecraft:blaze_rod", "minecraft:bone", "minecraft:paper",
            "minecraft:feather", "minecraft:amethyst_shard", "minecraft:echo_shard",
            "minecraft:nether_star", "minecraft:carrot_on_a_stick", "minecraft:warped_fungus_on_a_stick",
            "minecraft:brush", "minecraft:spyglass", "minecraft:goat_horn");

    /**
     * Guarded by the A3HeldItems class lock.
     */
    private static final Map<Armor3DModels.Hit, Prepared> PREPARED = new IdentityHashMap<>();
    private static int preparedGeneration = -1;
    @Nullable
    private static TextureAtlasSprite sprite;

    /** Items cuyo modelo de inventario se envuelve: armas por clase, EXTRA y entradas held del registro. */
    static Set<ResourceLocation> candidates() {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        for (Map.Entry<ResourceKey<Item>, Item> e : ForgeRegistries.ITEMS.getEntries()) {
            Item item = e.getValue();
            ResourceLocation id = e.getKey().m_135782_();
            if (item instanceof TieredItem || item instanceof TridentItem
                    || item instanceof ProjectileWeaponItem || item instanceof ShieldItem
                    || item instanceof FishingRodItem || EXTRA.contains(id.toString())) {
                out.add(id);
            }
        }
        // + items que el registro marca como held
        try {
            for (A3Registry.Entry e : Armor3DModels.registryView().values()) {
                if (!e.isHeld()) continue;
                ResourceLocation id = ResourceLocation.m_135820_(e.item());
                // Items whose id does not parse, or that are not registered items, are skipped.
                if (id != null && ForgeRegistries.ITEMS.containsKey(id)) out.add(id);
            }
        } catch (RuntimeException ignored) {
            // registro no legible: solo quedan los candidatos por clase
        }
        return out;
    }

    /**
     * Envuelve el modelo de inventario de cada candidato y vacía la caché de mallas preparadas.
     */
    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<ResourceLocation, BakedModel> models = event.getModels();
        int wrapped = 0;
        for (ResourceLocation id : candidates()) {
            ModelResourceLocation mrl = new ModelResourceLocation(id, "inventory");
            BakedModel m = models.get(mrl);
            // Skips items with no inventory model, and models already wrapped, so wrappers are
            // never stacked.
            if (m == null || m instanceof HeldWrapper) continue;
            models.put(mrl, new HeldWrapper(m));
            wrapped++;
        }
        // Takes the same lock as the static synchronized prepared(), so clearing never races with
        // preparation.
        synchronized (A3HeldItems.class) {
            PREPARED.clear();
            // The sprite is reset too, since the atlas may have been rebuilt.
            sprite = null;
        }
        EvsaTec.LOGGER.info("[DB Galaxy/armor3d] armas 3D: {} objetos de mano preparados", wrapped);
    }

    /** Sustituye los overrides del modelo original por {@link HeldOverrides}. */
    static final class HeldWrapper extends BakedModelWrapper<BakedModel> {
        private final ItemOverrides overrides;

        HeldWrapper(BakedModel original) {
            super(original);
            this.overrides = new HeldOverrides(original);
        }

        @Override
        public ItemOverrides m_7343_() { // getOverrides
            return overrides;
        }
    }

    /** Mantiene el encadenamiento de overrides del modelo envuelto. */
    static final class HeldOverrides extends ItemOverrides {
        private final BakedModel original;

        HeldOverrides(BakedModel original) {
            this.original = original;
        }

        @Override
        @Nullable
        public BakedModel m_173464_(BakedModel model, ItemStack stack, @Nullable ClientLevel level,
                                    @Nullable LivingEntity entity, int seed) {
            // Primero los overrides originales del item
            BakedModel base = original.m_7343_().m_173464_(original, stack, level, entity, seed);
            if (base == null) base = original;
            Armor3DModels.Hit hit;
            try {
                // A failed lookup keeps the vanilla model.
                hit = Armor3DModels.lookupHeld(stack);
            } catch (RuntimeException e) {
                return base;
            }
            if (hit == null) return base;
            Prepared prep = prepared(hit);
            if (prep == null) return base; // malla defectuosa: se queda el modelo vanilla
            // Icono plano para la GUI cuando la malla no se muestra en 3D allí
            ResourceLocation icon = Armor3DModels.iconOf(hit.entry());
            // The flat icon replaces base only for meshes not drawn in 3D in the GUI.
            if (icon != null && !prep.gui3d) base = A3ItemIcons.flat(original, icon, null);
            // A new HeldModel is created per resolve, carrying the animation time of that moment.
            return new HeldModel(base, prep, seconds(hit, level, entity), entity);
        }
    }

    /** Tiempo de animación en segundos: ticks de la entidad, del nivel o del reloj del sistema,
     *  escalado por la velocidad de animación de la entrada. */
    static double seconds(Armor3DModels.Hit hit, @Nullable ClientLevel level, @Nullable LivingEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        float partial = mc.m_91296_();
        double ticks;
        if (entity != null) {
            ticks = entity.f_19797_ + partial;      // tickCount
        } else {
            ClientLevel l = level != null ? level : mc.f_91073_;
            // Level time and the system clock both wrap at 1,200,000 ticks (60,000 s), so looping
            // animations jump there. nanoTime / 50,000,000 counts 20 ticks per second, matching
            // game ticks.
            ticks = l != null ? l.m_46467_() % 1_200_000L + partial : System.nanoTime() / 50_000_000.0 % 1_200_000.0;
        }
        // For example, 40 ticks at animationSpeed 1.5 gives 40 / 20 × 1.5 = 3.0 s.
        return ticks / 20.0 * hit.entry().animationSpeed();
    }

    // --- Preparación ---

    @Nullable
    static synchronized Prepared prepared(Armor3DModels.Hit hit) {
        // A new Armor3DModels generation drops every cached mesh. Keys are compared by identity,
        // so a Hit that is a different object but equal in content still gets its own entry.
        if (preparedGeneration != Armor3DModels.generation()) {
            PREPARED.clear();
            preparedGeneration = Armor3DModels.generation();
        }
        Prepared p = PREPARED.get(hit);
        if (p == null) {
            try {
                p = new Prepared(hit, sprite());
            } catch (RuntimeException e) {
                // malla defectuosa: se pinta el modelo vanilla
                EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] no se pudo preparar el arma {}: {}", hit.entry().key(), e.toString());
                // The failure is not cached, so the mesh is prepared again, and the warning logged
                // again, on every resolve.
                return null;
            }
            PREPARED.put(hit, p);
        }
        return p;
    }

    private static TextureAtlasSprite sprite() {
        // Resolved lazily from the block atlas and reset after each model bake. It is only the
        // sprite attached to the generated quads.
        if (sprite == null) {
            sprite = Minecraft.m_91087_().m_91304_()
                    .m_119428_(InventoryMenu.f_39692_)
                    .m_118316_(MissingTextureAtlasSprite.m_118071_());
        }
        return sprite;
    }

    /** Modelo con los quads 3D del frame (sin quads por cara) y el render type de la malla. */
    static final class HeldModel extends BakedModelWrapper<BakedModel> {
        private final Prepared prep;
        private final double seconds;
        @Nullable
        private final LivingEntity holder;
        @Nullable
        private List<BakedQuad> quads;

        HeldModel(BakedModel icon, Prepared prep, double seconds, @Nullable LivingEntity holder) {
            super(icon);
            this.prep = prep;
            this.seconds = seconds;
            this.holder = holder;
        }

        @Override
        public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
            // Solo quads generales; la pose del frame se calcula una vez.
            if (side != null) return List.of();
            // Quads are built once per HeldModel instance. Later calls reuse them, so the pose
            // stays fixed at seconds.
            if (quads == null) quads = prep.quads(seconds);
            return quads;
        }

        @Override
        @NotNull
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                        @NotNull RandomSource rand, @NotNull ModelData data, @Nullable RenderType renderType) {
            return m_213637_(state, side, rand);
        }

        @Override
        public boolean m_7521_() { // isCustomRenderer
            return false;
        }

        @Override
        public boolean m_7539_() { // isGui3d
            return true;
        }

        @Override
        public boolean m_7547_() { // usesBlockLight
            return prep.gui3d || originalModel.m_7547_();
        }

        @Override
        public ItemOverrides m_7343_() {
            // Empty overrides keep this already-resolved model from being resolved again.
            return ItemOverrides.f_111734_; // empty
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            // A single render pass with this model, so the 3D quads and renderType are used.
            return List.of(this);
        }

        @Override
        public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
            return List.of(prep.renderType);
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext ctx, PoseStack ps, boolean leftHand) {
            // En la GUI sin gui3d se muestra el icono plano
            if (ctx == ItemDisplayContext.GUI && !prep.gui3d) {
                // Returns the original model, so the GUI draws the flat icon instead of these
                // quads.
                return originalModel.applyTransform(ctx, ps, leftHand);
            }
            // The original display transform is applied first, then the per-context adjustments on
            // top. Returning this keeps the 3D quads.
            originalModel.applyTransform(ctx, ps, leftHand);
            prep.extra(ctx, ps);
            // In a hand, the final pose goes to the blade trail.
            if (holder != null) switch (ctx) {
                case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND ->
                        A3Trails.capture(holder, prep, ps, leftHand);
                default -> {}
            }
            return this;
        }
    }

    /**
     * Datos inmutables por malla: matrices de mano, quads estáticos ya transformados y encuadres.
     */
    static final class Prepared {
        final Armor3DModels.Hit hit;
        final RenderType renderType;

        final boolean gui3d;
        final double[] map, nmap;                // transform de puntos y de normales a la mano
        final List<BakedQuad> still;             // quads sin animación, ya transformados
        final float fpScale;
        final float[] fpOffset;
        final float[] fpRotation;
        final float groundScale;
        // Encuadre para GUI y suelo: endereza la malla y la centra en el bloque
        final Matrix4f still3d;
        final float[] center;
        final float guiFit, groundFit;
        // Grip and farthest vertex (blade tip) in the hand pose, in pixels; the trail spans them.
        final float[] bladeGrip, bladeTip;
        private final TextureAtlasSprite atlasSprite;

        Prepared(Armor3DModels.Hit hit, TextureAtlasSprite atlasSprite) {
            this.hit = hit;
            this.atlasSprite = atlasSprite;
            this.renderType = hit.model().renderType();
            A3Registry.Entry e = hit.entry();
            A3Registry.Held held = e.held();
            A3Baker.Baked b = hit.model().baked();
            // gui3d is false when the entry has no held section.
            this.gui3d = held != null && held.gui3d();

            // Grip: el de la entrada held, el de la malla o uno derivado de la caja.
            float[] box = b.heldBox;
            // Priority is the held entry's grip, then the mesh's own grip, then one derived from
            // the box.
            float[] grip = held != null && held.grip() != null ? held.grip()
                    : b.heldGrip != null ? b.heldGrip : null;
            if (grip == null) {
                // Sin grip: cerca de la base de la caja, no en su centro.
                float h = box[4] - box[1];
                // box is min x,y,z then max x,y,z. For a height of 10 the grip sits 1.5 px above
                // the base. For a height of 40 it is capped at 3 px.
                grip = new float[]{(box[0] + box[3]) * 0.5F, box[1] + Math.min(3.0F, h * 0.15F),
                        (box[2] + box[5]) * 0.5F};
            }
            // m = trasladar(-grip) -> escalar -> rotar Z*Y*X -> offset -> diagonal -> punto de la mano
            double[] m = translate(-grip[0], -grip[1], -grip[2]);
            m = mul(scale(e.scale()[0], e.scale()[1], e.scale()[2]), m);
            double[] r = rotZYX(e.rotation()[0], e.rotation()[1], e.rotation()[2]);
            m = mul(r, m);
            m = mul(translate(e.offset()[0], e.offset()[1], e.offset()[2]), m);
            double[] diag = rotZYX(0, 0, DIAGONAL);
            m = mul(diag, m);
            m = mul(translate(GRIP_X, GRIP_Y, GRIP_Z), m);
            this.map = m;
            // Normales: rotación y escala inversa, sin traslación.
            double[] inv = scale(1.0 / e.scale()[0], 1.0 / e.scale()[1], 1.0 / e.scale()[2]);
            this.nmap = mul(diag, mul(r, inv));

            List<BakedQuad> list = new ArrayList<>();
            if (b.held != null) add(list, b.held, null, null);
            // still is immutable, and quads() only copies it into new lists.
            this.still = List.copyOf(list);

            // Alcance: vértice más lejano al punto de la mano, estáticos y animados.
            float reach = 0f;
            float[] tip = {GRIP_X, GRIP_Y, GRIP_Z};
            for (float[] q : new float[][]{b.held, b.heldAnim}) {
                if (q == null) continue;
                // Each quad is 24 floats. Vertex c holds x, y, z, u, v at offset c*5, and the
                // normal sits at 20..22. The i + 24 <= length test drops a trailing partial quad.
                for (int i = 0; i + 24 <= q.length; i += 24) {
                    for (int c = 0; c < 4; c++) {
                        int o = i + c * 5;
                        double[] p = apply(map, q[o], q[o + 1], q[o + 2]);
                        double dx = p[0] - GRIP_X, dy = p[1] - GRIP_Y, dz = p[2] - GRIP_Z;
                        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                        if (dist > reach) tip = new float[]{(float) p[0], (float) p[1], (float) p[2]};
                        reach = Math.max(reach, dist);
                    }
                }
            }

            // map takes the grip to the hand point.
            this.bladeGrip = new float[]{GRIP_X, GRIP_Y, GRIP_Z};
            this.bladeTip = tip;

            // Pose enderezada (sin rotación ni offset de la entrada) y matriz que lleva de la pose de mano a ella,
            // en coordenadas de bloque (0..1).
            double[] upright = mul(translate(GRIP_X, GRIP_Y, GRIP_Z),
                    mul(diag, mul(scale(e.scale()[0], e.scale()[1], e.scale()[2]),
                            translate(-grip[0], -grip[1], -grip[2]))));
            // Takes hand-pose points back to the upright pose. If map is singular, invert returns
            // the identity, and toUpright becomes just upright.
            double[] toUpright = mul(upright, invert(map));
            // Reads right to left on a block-unit point: shift by +0.5, scale ×16 into pixels,
            // apply toUpright, scale back ÷16, then shift by −0.5.
            double[] ac = mul(translate(-0.5, -0.5, -0.5),
                    mul(scale(0.0625, 0.0625, 0.0625),
                            mul(toUpright, mul(scale(16, 16, 16), translate(0.5, 0.5, 0.5)))));
            // JOML's constructor takes values column by column, so the row-major ac is passed
            // transposed. The translation ac[3], ac[7], ac[11] ends up in the fourth column.
            this.still3d = new Matrix4f(
                    (float) ac[0], (float) ac[4], (float) ac[8],  0f,
                    (float) ac[1], (float) ac[5], (float) ac[9],  0f,
                    (float) ac[2], (float) ac[6], (float) ac[10], 0f,
                    (float) ac[3], (float) ac[7], (float) ac[11], 1f);
            // Caja de los vértices en la pose enderezada.
            float[] slo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] shi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (float[] q : new float[][]{b.held, b.heldAnim}) {
                if (q == null) continue;
                for (int i = 0; i + 24 <= q.length; i += 24) {
                    for (int c = 0; c < 4; c++) {
                        int o = i + c * 5;
                        double[] p = apply(upright, q[o], q[o + 1], q[o + 2]);
                        for (int k = 0; k < 3; k++) {
                            slo[k] = (float) Math.min(slo[k], p[k]);
                            shi[k] = (float) Math.max(shi[k], p[k]);
                        }
                    }
                }
            }
            // With no vertices, slo stays at MAX_VALUE above shi. The full block 0..16 is used
            // instead, which gives center (8, 8, 8), extent 16, guiFit 15/16 and groundFit 1.
            if (slo[0] > shi[0]) { slo = new float[]{0, 0, 0}; shi = new float[]{16, 16, 16}; }
            this.center = new float[]{(slo[0] + shi[0]) * 0.5f, (slo[1] + shi[1]) * 0.5f, (slo[2] + shi[2]) * 0.5f};
            // Encuadre por el lado mayor en X/Y: 15 px en GUI, 16 px en suelo.
            float extent = Math.max(shi[0] - slo[0], shi[1] - slo[1]);
            // Only oversized meshes shrink. An extent of 30 px gives guiFit 0.5 and groundFit
            // 16/30 ≈ 0.53. An extent of 12 px keeps both at 1.
            this.guiFit = extent > 15f ? 15f / extent : 1f;
            this.groundFit = extent > 16f ? 16f / extent : 1f;
            // Escala en primera persona: la de la entrada o, si no hay, limitada por el alcance.
            float fp = held != null ? held.fpScale() : 0f;
            if (fp <= 0f) {
                // If reach is 40, the scale is 20/40 = 0.5. If reach is 100, 0.2 is clamped up to
                // 0.4. If reach is 20 or less, the scale stays 1. An fpScale of zero or below in
                // the entry counts as unset.
                fp = reach > FP_MAX_REACH ? Math.max(0.4F, FP_MAX_REACH / reach) : 1f;
            }
            this.fpScale = fp;
            this.fpOffset = held != null ? held.fpOffset() : new float[]{0f, 0f, 0f};
            this.fpRotation = held != null ? held.fpRotation() : new float[]{0f, 0f, 0f};
            this.groundScale = held != null ? held.groundScale() : 1f;
        }

        /** Quads estáticos más los animados en la pose de `seconds`. */
        List<BakedQuad> quads(double seconds) {
            A3Baker.Baked b = hit.model().baked();
            // Without animated quads, the same immutable still list is returned every time.
            if (b.heldAnim == null) return still;
            float[][] pose = null;
            // Without a clip or rig, pose stays null and animated quads are drawn in their rest
            // pose.
            if (hit.clip() != null && b.rig != null) {
                pose = A3Anim.deltas(b.rig, hit.clip(), seconds);
            }
            List<BakedQuad> out = new ArrayList<>(still.size() + b.heldAnim.length / 24);
            out.addAll(still);
            add(out, b.heldAnim, b.heldAnimNode, pose);
            return out;
        }

        /** Ajustes de pose por contexto de visualización. */
        void extra(ItemDisplayContext ctx, PoseStack ps) {
            switch (ctx) {
                // Primera persona: offset, y rotación/escala alrededor del punto de agarre.
                case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                    final float gx = -3.4F / 16;
                    final float gy = -3.4F / 16;
                    final float gz = 0F;
                    float[] o = fpOffset;
                    float[] r = fpRotation;
                    // Without rotation or scale, the pivot translations are skipped and only the
                    // offset applies.
                    boolean moves = fpScale != 1f || r[0] != 0 || r[1] != 0 || r[2] != 0;
                    if (o[0] != 0 || o[1] != 0 || o[2] != 0) {
                        ps.m_252880_(o[0] / 16F, o[1] / 16F, o[2] / 16F);
                    }
                    if (moves) {
                        // Rotation and scale pivot around (gx, gy, gz), the point moved there and
                        // back.
                        ps.m_252880_(gx, gy, gz);
                        // Pushed Z, Y, X, so vertices are rotated about X first, the same order as
                        // rotZYX.
                        if (r[2] != 0) ps.m_252781_(Axis.f_252403_.m_252977_(r[2]));
                        if (r[1] != 0) ps.m_252781_(Axis.f_252436_.m_252977_(r[1]));
                        if (r[0] != 0) ps.m_252781_(Axis.f_252529_.m_252977_(r[0]));
                        if (fpScale != 1f) ps.m_85841_(fpScale, fpScale, fpScale);
                        ps.m_252880_(-gx, -gy, -gz);
                    }
                }
                case GUI -> fit(ps, guiFit);
                case GROUND, FIXED -> fit(ps, groundFit * groundScale);
                default -> {}
            }
        }

        /** Escala, centra en el bloque y endereza la malla. */
        private void fit(PoseStack ps, float f) {
            // On the stack, vertices receive still3d first, then the centring translation, then
            // this scale.
            if (f != 1f) ps.m_85841_(f, f, f);
            // center is in pixels. This moves it to the middle of the block at (0.5, 0.5, 0.5).
            ps.m_252880_(0.5f - center[0] / 16f, 0.5f - center[1] / 16f, 0.5f - center[2] / 16f);
            ps.m_252931_(still3d);
        }

        private void add(List<BakedQuad> out, float[] q, int @Nullable [] nodes, float @Nullable [][] pose) {
            int i = 0;
            for (int k = 0; i + 24 <= q.length; i += 24, k++) {
                // The node pose is used only when the quad's node index is valid for this pose.
                // Any other quad is drawn in its rest position.
                float[] d = pose != null && nodes != null && k < nodes.length
                        && nodes[k] >= 0 && nodes[k] < pose.length ? pose[nodes[k]] : null;
                int[] v = new int[32];
                double nx = q[i + 20], ny = q[i + 21], nz = q[i + 22];
                if (d != null) {
                    // La normal sigue la rotación del nodo, sin traslación.
                    double rx = d[0] * nx + d[1] * ny + d[2] * nz;
                    double ry = d[4] * nx + d[5] * ny + d[6] * nz;
                    double rz = d[8] * nx + d[9] * ny + d[10] * nz;
                    nx = rx;
                    ny = ry;
                    nz = rz;
                }
                double[] n = applyDir(nmap, nx, ny, nz);
                double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
                // A degenerate normal, for example from a zero scale, falls back to pointing up.
                if (len > 1e-6) { n[0] /= len; n[1] /= len; n[2] /= len; } else { n = new double[]{0, 1, 0}; }
                // Quads emisivos con luz máxima
                int light = hit.glows(q, i) ? 0xF000F0 : 0;
                // The normal is packed as signed bytes with x in the low byte, then y, then z,
                // where 127 stands for 1.0. For example, (0, −1, 0) packs y as 0x81.
                int packedNormal = (((byte) Math.round(n[0] * 127)) & 0xFF)
                        | ((((byte) Math.round(n[1] * 127)) & 0xFF) << 8)
                        | ((((byte) Math.round(n[2] * 127)) & 0xFF) << 16);
                for (int c = 0; c < 4; c++) {
                    int o = i + c * 5;
                    double x = q[o], y = q[o + 1], z = q[o + 2];
                    if (d != null) { // pose animada del nodo
                        double x2 = d[0] * x + d[1] * y + d[2] * z + d[3];
                        double y2 = d[4] * x + d[5] * y + d[6] * z + d[7];
                        double z2 = d[8] * x + d[9] * y + d[10] * z + d[11];
                        x = x2; y = y2; z = z2;
                    }
                    double[] p = apply(map, x, y, z);
                    int b = c * 8;
                    // Pixels are converted to block units: 16 px = 1.0.
                    v[b] = Float.floatToRawIntBits((float) (p[0] / 16));
                    v[b + 1] = Float.floatToRawIntBits((float) (p[1] / 16));
                    v[b + 2] = Float.floatToRawIntBits((float) (p[2] / 16));
                    // Opaque white vertex colour, so the texture is not tinted.
                    v[b + 3] = 0xFFFFFFFF;
                    // UVs are copied straight from the baked data, with no remapping against
                    // atlasSprite.
                    v[b + 4] = Float.floatToRawIntBits(q[o + 3]);
                    v[b + 5] = Float.floatToRawIntBits(q[o + 4]);
                    v[b + 6] = light;
                    v[b + 7] = packedNormal;
                }
                Direction dir = Direction.m_122372_((float) n[0], (float) n[1], (float) n[2]);
                // Tint index −1 means no tint colour. The face is the axis nearest the final
                // normal.
                out.add(new BakedQuad(v, -1, dir, atlasSprite, true));
            }
        }
    }

    // --- Matrices afines 3x4 por filas: { m00,m01,m02,m03, m10,…, m23 }; la fila [0 0 0 1] es implícita ---

    static double[] translate(double x, double y, double z) {
        return new double[]{1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z};
    }

    static double[] scale(double x, double y, double z) {
        return new double[]{x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0};
    }

    /** Rotación en grados: Z*Y*X. */
    static double[] rotZYX(double xDeg, double yDeg, double zDeg) {
        double[] rx = rot(0, xDeg), ry = rot(1, yDeg), rz = rot(2, zDeg);
        return mul(rz, mul(ry, rx));
    }

    private static double[] rot(int axis, double deg) {
        double a = Math.toRadians(deg);
        double c = Math.cos(a), s = Math.sin(a);
        return switch (axis) {
            case 0 -> new double[]{1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0};
            case 1 -> new double[]{c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0};
            default -> new double[]{c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0}; // Z
        };
    }

    /** a*b (convención: (a*b)*p aplica PRIMERO b). */
    static double[] mul(double[] a, double[] b) {
        double[] o = new double[12];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                double v = a[r * 4] * b[c] + a[r * 4 + 1] * b[4 + c] + a[r * 4 + 2] * b[8 + c];
                // b's implicit bottom row [0 0 0 1] contributes only a's translation, and only to
                // the fourth column.
                if (c == 3) v += a[r * 4 + 3];
                o[r * 4 + c] = v;
            }
        }
        return o;
    }

    /** Inversa 3x4 (fila [0 0 0 1] implícita); identidad si la matriz es singular. */
    static double[] invert(double[] m) {
        double a = m[0], b = m[1], c = m[2];
        double d = m[4], e = m[5], f = m[6];
        double g = m[8], h = m[9], i = m[10];
        double det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
        // A singular matrix yields the identity, so callers never receive NaN values.
        if (Math.abs(det) < 1e-12) return translate(0, 0, 0);
        double s = 1.0 / det;
        double[] r = {
                (e * i - f * h) * s, (c * h - b * i) * s, (b * f - c * e) * s, 0,
                (f * g - d * i) * s, (a * i - c * g) * s, (c * d - a * f) * s, 0,
                (d * h - e * g) * s, (b * g - a * h) * s, (a * e - b * d) * s, 0
        };
        for (int k = 0; k < 3; k++) {
            // The inverse translation is −R⁻¹·t.
            r[k * 4 + 3] = -(r[k * 4] * m[3] + r[k * 4 + 1] * m[7] + r[k * 4 + 2] * m[11]);
        }
        return r;
    }

    /** Aplica a UN PUNTO (traslación incluida). */
    static double[] apply(double[] m, double x, double y, double z) {
        return new double[]{
                m[0] * x + m[1] * y + m[2] * z + m[3],
                m[4] * x + m[5] * y + m[6] * z + m[7],
                m[8] * x + m[9] * y + m[10] * z + m[11]
        };
    }

    /** Aplica a un VECTOR/NORMAL (sin traslación). */
    static double[] applyDir(double[] m, double x, double y, double z) {
        return new double[]{
                m[0] * x + m[1] * y + m[2] * z,
                m[4] * x + m[5] * y + m[6] * z,
                m[8] * x + m[9] * y + m[10] * z
        };
    }
}
