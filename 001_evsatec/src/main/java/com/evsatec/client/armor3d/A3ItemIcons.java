/*
 * Replaces the inventory models of armor items, and of non-held armor3d registry pieces whose item
 * exists, with wrappers whose overrides pick a model for each stack at render time. When the
 * baking-result event arrives on the mod bus, the wrappers are installed and the caches are
 * dropped. After that, each lookup asks Armor3DModels for a registered piece and, depending on the
 * entry, returns a flat textured plate, the base model, or quads of the 3D piece projected into
 * GUI space. Prepared quads and pack-icon answers are cached in static maps guarded by the class
 * monitor, and are cleared whenever Armor3DModels reports a new generation.
 */
package com.evsatec.client.armor3d;

import com.evsatec.EvsaTec;
import com.evsatec.armor3d.A3Registry;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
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
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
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

/**
 * Iconos 3D de las piezas de armadura: envuelve el modelo de inventario de cada
 * objeto candidato y, por stack, resuelve un icono plano, el icono del pack o
 * la pieza 3D armada a partir de su modelo.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class A3ItemIcons {

    // Por Hit, por identidad; tambien guarda los null. Se invalida al cambiar
    // la generacion de Armor3DModels.
    private static final Map<Armor3DModels.Hit, Prepared> PREPARED = new IdentityHashMap<>();
    // entry key -> si el pack ya trae un icono propio para esa entrada.
    private static final Map<String, Boolean> PACK_ICON = new HashMap<>();
    /**
     * Starting at -1 makes the first checkGeneration call clear the maps and record the live
     * generation, as long as that generation is not -1.
     */
    private static int preparedGeneration = -1;
    /**
     * The sprite attached to every BakedQuad built here; sprite() fetches it lazily, and each
     * baking result resets it so it is looked up again.
     */
    @Nullable
    private static TextureAtlasSprite sprite;
    /**
     * The two-quad plate shared by every FlatModel; flatQuads() builds it once, and each baking
     * result resets it.
     */
    @Nullable
    private static List<BakedQuad> flatQuads;

    private A3ItemIcons() {
    }

    /**
     * Runs on the baking result: each candidate's "inventory" variant is replaced by an
     * IconWrapper, and the number wrapped is logged.
     */
    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<ResourceLocation, BakedModel> models = event.getModels();
        int wrapped = 0;
        for (ResourceLocation id : candidates()) {
            ModelResourceLocation mrl = new ModelResourceLocation(id, "inventory");
            BakedModel m = models.get(mrl);
            // Missing variants are left alone, and a model that is already an IconWrapper is not
            // wrapped a second time.
            if (m == null || m instanceof IconWrapper) {
                continue;
            }
            models.put(mrl, new IconWrapper(m));
            wrapped++;
        }
        // The static synchronized methods lock the same class monitor, so this reset cannot
        // interleave with prepared() or flatQuads(); cached quads hold the previous sprite and
        // must not outlive a new bake.
        synchronized (A3ItemIcons.class) {
            PREPARED.clear();
            PACK_ICON.clear();
            sprite = null;
            flatQuads = null;
        }
        EvsaTec.LOGGER.info("[DB Galaxy/armor3d] iconos 3D: {} objetos de armadura preparados", wrapped);
    }

    /**
     * Todo ArmorItem del registro mas toda pieza no sostenida del registry de
     * armor3d cuyo item existe.
     */
    static Set<ResourceLocation> candidates() {
        // Insertion order puts ArmorItems first, and an id that is both an ArmorItem and a
        // registry piece appears only once.
        Set<ResourceLocation> out = new LinkedHashSet<>();
        for (Map.Entry<ResourceKey<Item>, Item> e : ForgeRegistries.ITEMS.getEntries()) {
            if (e.getValue() instanceof ArmorItem) {
                out.add(e.getKey().m_135782_());
            }
        }
        // If the registry view throws, only the ArmorItem ids gathered above are returned.
        try {
            for (A3Registry.Entry e : Armor3DModels.registryView().values()) {
                if (e.isHeld()) {
                    continue; // las piezas sostenidas conservan su icono
                }
                // Entries whose item string yields no id, or an id absent from the item registry,
                // are skipped.
                ResourceLocation id = ResourceLocation.m_135820_(e.item());
                if (id != null && ForgeRegistries.ITEMS.containsKey(id)) {
                    out.add(id);
                }
            }
        } catch (RuntimeException ignored) {
            // si el registry falla, quedan solo los ArmorItem.
        }
        return out;
    }

    /**
     * Modelo de inventario original con overrides propios.
     */
    static final class IconWrapper extends BakedModelWrapper<BakedModel> {
        private final ItemOverrides overrides;

        /**
         * The overrides keep the unwrapped model, so its own overrides still run before this class
         * makes its choice.
         */
        IconWrapper(BakedModel original) {
            super(original);
            this.overrides = new IconOverrides(original);
        }

        @Override
        public ItemOverrides m_7343_() {
            return overrides;
        }
    }

    /**
     * Chooses a model per stack, in this order: the original overrides give base; an entry icon
     * texture gives a flat plate; gui "icon" keeps base; gui "auto" keeps base when the pack has
     * its own model; otherwise the prepared 3D piece is used. Base is returned whenever a step
     * fails or yields nothing.
     */
    static final class IconOverrides extends ItemOverrides {
        private final BakedModel original;

        IconOverrides(BakedModel original) {
            this.original = original;
        }

        @Override
        @Nullable
        public BakedModel m_173464_(BakedModel model, ItemStack stack, @Nullable ClientLevel level,
                                    @Nullable LivingEntity entity, int seed) {
            // Overrides del original resueltos primero (p. ej. CustomModelData).
            BakedModel base = original.m_7343_().m_173464_(original, stack, level, entity, seed);
            // A null from the original overrides means none matched, so the original model stands
            // in.
            if (base == null) {
                base = original;
            }
            // Lookup errors are swallowed and the normal model is shown, so a bad entry cannot
            // stop the item from rendering.
            Armor3DModels.Hit hit;
            try {
                hit = Armor3DModels.lookupPiece(stack);
            } catch (RuntimeException e) {
                return base;
            }
            if (hit == null) {
                return base; // no es una pieza registrada
            }
            // Runs before any cache is read, so a new registry generation drops old entries first.
            checkGeneration();
            A3Registry.Entry e = hit.entry();
            ResourceLocation icon = Armor3DModels.iconOf(e);
            // For a "back" piece, base is passed as the outside model, so the plate appears only
            // in the GUI.
            if (icon != null) {
                // icono plano con la textura indicada por la entrada
                return flat(original, icon, guiOnly(e) ? base : null);
            }
            if ("icon".equals(e.gui())) {
                return base;
            }
            // packIcon is consulted only for "auto"; any other gui value other than "icon" goes
            // straight to the 3D piece.
            if ("auto".equals(e.gui()) && packIcon(original, base, stack, level, entity, seed, e)) {
                return base; // el pack le pone icono propio: se usa ese
            }
            // This can be null when an earlier build failed; prepared() caches that null, so the
            // build is not retried until the generation changes.
            Prepared prep = prepared(hit);
            if (prep == null) {
                return base; // no se pudo armar la pieza: modelo normal
            }
            // The same split as the flat case: back pieces show the 3D icon in the GUI and the
            // base model elsewhere.
            return new PieceModel(original, prep, guiOnly(e) ? base : null);
        }
    }

    /**
     * Compara el modelo que resuelve el stack con el que resuelve con
     * CustomModelData cmd - 1: si difieren, el pack trae icono propio para la
     * entrada. El resultado se guarda por key.
     */
    private static boolean packIcon(BakedModel original, BakedModel base, ItemStack stack,
                                    @Nullable ClientLevel level, @Nullable LivingEntity entity,
                                    int seed, A3Registry.Entry e) {
        // The answer is cached per entry key, so one comparison decides for every stack of that
        // entry until the caches clear.
        Boolean known;
        synchronized (A3ItemIcons.class) {
            known = PACK_ICON.get(e.key());
        }
        if (known != null) {
            return known;
        }
        // Works on a copy so the stack being rendered keeps its own tag.
        ItemStack before = stack.m_41777_();
        // Integer.MIN_VALUE is skipped because cmd - 1 would wrap around to Integer.MAX_VALUE; in
        // that case the copy keeps the stack's own data.
        if (e.cmd() > Integer.MIN_VALUE) {
            before.m_41784_().m_128405_("CustomModelData", e.cmd() - 1);
        }
        BakedModel other = original.m_7343_().m_173464_(original, before, level, entity, seed);
        if (other == null) {
            other = original;
        }
        // The comparison is by reference. For example, if cmd 5 and cmd 4 resolve to the same
        // baked model, the result is false and the 3D piece is used; if the models differ, the
        // pack defines its own model at 5.
        boolean own = base != other;
        synchronized (A3ItemIcons.class) {
            PACK_ICON.put(e.key(), own);
        }
        return own;
    }

    private static boolean guiOnly(A3Registry.Entry e) {
        return "back".equals(e.piece());
    }

    /**
     * Only PREPARED and PACK_ICON are cleared here; the sprite and the plate quads persist until
     * the next bake.
     */
    static synchronized void checkGeneration() {
        if (preparedGeneration != Armor3DModels.generation()) {
            PREPARED.clear();
            PACK_ICON.clear();
            preparedGeneration = Armor3DModels.generation();
        }
    }

    @Nullable
    static synchronized Prepared prepared(Armor3DModels.Hit hit) {
        checkGeneration();
        // containsKey, rather than get, tells a cached failure (a null value) apart from a Hit
        // never seen; the identity map means an equal but distinct Hit object is built again.
        if (PREPARED.containsKey(hit)) {
            return PREPARED.get(hit);
        }
        Prepared p = null;
        try {
            p = Prepared.of(hit, sprite());
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] no se pudo armar el icono de {}: {}",
                    hit.entry().key(), e.toString());
        }
        // Null is stored too, so a failing piece logs its warning only once per generation.
        PREPARED.put(hit, p);
        return p;
    }

    /**
     * Both callers are synchronized, so the lazy assignment always happens under the class
     * monitor.
     */
    private static TextureAtlasSprite sprite() {
        if (sprite == null) {
            sprite = Minecraft.m_91087_().m_91304_()
                    .m_119428_(InventoryMenu.f_39692_)
                    .m_118316_(MissingTextureAtlasSprite.m_118071_());
        }
        return sprite;
    }

    /**
     * Quads de la pieza llevadas al espacio del icono de la GUI, con el
     * render type del modelo.
     */
    record Prepared(RenderType renderType, List<BakedQuad> quads) {

        /**
         * q holds 24 floats per quad: four vertices of x, y, z, u, v (20 floats) followed by the
         * face normal at offsets 20 to 22. The method returns null when A3IconMath yields no
         * quads.
         */
        @Nullable
        static Prepared of(Armor3DModels.Hit hit, TextureAtlasSprite atlasSprite) {
            A3Baker.Baked b = hit.model().baked();
            float[] q = A3IconMath.pieceQuads(b, hit.pieces(), hit.entry());
            if (q == null) {
                return null;
            }
            double[] map = A3IconMath.guiMatrix(q);
            double[] nmap = A3IconMath.guiNormalMatrix();
            List<BakedQuad> out = new ArrayList<>(q.length / 24);
            // A trailing block shorter than 24 floats is dropped.
            for (int i = 0; i + 24 <= q.length; i += 24) {
                // The normal passes through the GUI normal matrix, and that one vector feeds every
                // corner's packed normal and the quad's direction.
                double[] n = A3IconMath.applyDir(nmap, q[i + 20], q[i + 21], q[i + 22]);
                // las caras que brillan van a luz plena
                int light = hit.glows(q, i) ? 15728880 : 0;
                int[] v = new int[32];
                for (int c = 0; c < 4; c++) {
                    int o = i + c * 5;
                    double[] p = A3IconMath.apply(map, q[o], q[o + 1], q[o + 2]);
                    // guiMatrix output is in sixteenths; dividing by 16 gives model units, so 8
                    // becomes 0.5.
                    A3ItemIcons.vertex(v, c, (float) (p[0] / 16), (float) (p[1] / 16),
                            (float) (p[2] / 16), q[o + 3], q[o + 4], light, n);
                }
                // Tint index is -1 and shading is on; the face direction comes from the same
                // transformed normal.
                out.add(new BakedQuad(v, -1, Direction.m_122372_(
                        (float) n[0], (float) n[1], (float) n[2]), atlasSprite, true));
            }
            // The list is copied into an immutable one, so the cached quads cannot be changed
            // through this record.
            return new Prepared(hit.model().renderType(), List.copyOf(out));
        }
    }

    /**
     * Pieza 3D como icono; fuera de la GUI usa el modelo "outside" si lo hay.
     */
    static final class PieceModel extends BakedModelWrapper<BakedModel> {
        /**
         * The quads are shared through the PREPARED cache; this wrapper only reads them.
         */
        private final Prepared prep;
        @Nullable
        private final BakedModel outside;

        PieceModel(BakedModel vanilla, Prepared prep, @Nullable BakedModel outside) {
            super(vanilla);
            this.prep = prep;
            this.outside = outside;
        }

        @Override
        public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side,
                                         RandomSource rand) {
            // All quads are returned for the null side only, so face culling never drops any of
            // them.
            return side != null ? List.of() : prep.quads();
        }

        @Override
        @NotNull
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                        @NotNull RandomSource rand, @NotNull ModelData data,
                                        @Nullable RenderType renderType) {
            // The Forge overload ignores model data and render type and returns the same quads.
            return m_213637_(state, side, rand);
        }

        @Override public boolean m_7521_() { return false; }
        @Override public boolean m_7539_() { return true; }
        @Override public boolean m_7547_() { return true; }
        @Override public ItemOverrides m_7343_() { return ItemOverrides.f_111734_; }

        /**
         * A single pass with this model lets getRenderTypes supply the piece's own render type
         * instead of the wrapped model's.
         */
        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            return List.of(this);
        }

        @Override
        public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
            return List.of(prep.renderType());
        }

        /**
         * Outside the GUI, a "back" piece hands both transform and drawing to its base model.
         * Otherwise the wrapped model's display transform is applied to the pose stack, but this
         * model is returned so its own quads are drawn.
         */
        @Override
        public BakedModel applyTransform(ItemDisplayContext ctx, PoseStack ps, boolean leftHand) {
            if (outside != null && ctx != ItemDisplayContext.GUI) {
                return outside.applyTransform(ctx, ps, leftHand);
            }
            originalModel.applyTransform(ctx, ps, leftHand);
            return this;
        }
    }

    /**
     * Icono plano con la textura dada, dibujado como una placa fina.
     */
    static BakedModel flat(BakedModel vanilla, ResourceLocation texture, @Nullable BakedModel outside) {
        // Each call makes a new FlatModel, but all of them share the plate quads; only the render
        // type depends on the texture.
        return new FlatModel(vanilla, RenderType.m_110452_(texture), flatQuads(), outside);
    }

    private static synchronized List<BakedQuad> flatQuads() {
        if (flatQuads == null) {
            TextureAtlasSprite atlas = sprite();
            // placa de 1/16 de grosor centrada en z
            float z0 = 0.46875f;
            float z1 = 0.53125f;
            // Each quad takes 32 ints: four corners of eight ints each, written by vertex().
            int[] front = new int[32];
            int[] back = new int[32];
            double[] nf = {0, 0, 1}, nb = {0, 0, -1};
            // The front face at z1 faces +z. Its corners run top-left, bottom-left, bottom-right,
            // top-right, with u,v going (0,0), (0,1), (1,1), (1,0), so v grows downward.
            vertex(front, 0, 0, 1, z1, 0, 0, 0, nf);
            vertex(front, 1, 0, 0, z1, 0, 1, 0, nf);
            vertex(front, 2, 1, 0, z1, 1, 1, 0, nf);
            vertex(front, 3, 1, 1, z1, 1, 0, 0, nf);
            // The back face at z0 uses the same u,v at each position as the front but lists the
            // corners in reverse, which turns its winding to face -z.
            vertex(back, 0, 1, 1, z0, 1, 0, 0, nb);
            vertex(back, 1, 1, 0, z0, 1, 1, 0, nb);
            vertex(back, 2, 0, 0, z0, 0, 1, 0, nb);
            vertex(back, 3, 0, 1, z0, 0, 0, 0, nb);
            // Shading is off for the plate, unlike the quads of the 3D piece.
            flatQuads = List.of(
                    new BakedQuad(front, -1, Direction.SOUTH, atlas, false),
                    new BakedQuad(back, -1, Direction.NORTH, atlas, false));
        }
        return flatQuads;
    }

    /**
     * Works like PieceModel, but always draws the shared plate quads with the texture's render
     * type.
     */
    static final class FlatModel extends BakedModelWrapper<BakedModel> {
        private final RenderType renderType;
        private final List<BakedQuad> quads;
        @Nullable
        private final BakedModel outside;

        FlatModel(BakedModel vanilla, RenderType renderType, List<BakedQuad> quads,
                  @Nullable BakedModel outside) {
            super(vanilla);
            this.renderType = renderType;
            this.quads = quads;
            this.outside = outside;
        }

        @Override
        public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side,
                                         RandomSource rand) {
            return side != null ? List.of() : quads;
        }

        @Override
        @NotNull
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                        @NotNull RandomSource rand, @NotNull ModelData data,
                                        @Nullable RenderType renderType) {
            return m_213637_(state, side, rand);
        }

        @Override public boolean m_7521_() { return false; }
        @Override public boolean m_7539_() { return false; }
        @Override public boolean m_7547_() { return false; }
        @Override public ItemOverrides m_7343_() { return ItemOverrides.f_111734_; }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            return List.of(this);
        }

        @Override
        public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
            return List.of(renderType);
        }

        /**
         * The same split as PieceModel: a back piece uses its base model outside the GUI.
         */
        @Override
        public BakedModel applyTransform(ItemDisplayContext ctx, PoseStack ps, boolean leftHand) {
            if (outside != null && ctx != ItemDisplayContext.GUI) {
                return outside.applyTransform(ctx, ps, leftHand);
            }
            originalModel.applyTransform(ctx, ps, leftHand);
            return this;
        }
    }

    /** 8 ints por vertice: x,y,z,color,u,v,lightmap,normal-packed. */
    static void vertex(int[] v, int corner, float x, float y, float z, float u, float vTex,
                       int light, double[] n) {
        // A near-zero normal (length at most 1e-6) falls back to straight up, (0, 1, 0).
        double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        double nx = len > 1.0E-6 ? n[0] / len : 0;
        double ny = len > 1.0E-6 ? n[1] / len : 1;
        double nz = len > 1.0E-6 ? n[2] / len : 0;
        // Each component is scaled to a signed byte; for example, -1 becomes -127 and is stored as
        // 0x81. The three bytes fill bits 0 to 23, and the top byte stays zero.
        int packedNormal = ((byte) Math.round(nx * 127) & 0xFF)
                | (((byte) Math.round(ny * 127) & 0xFF) << 8)
                | (((byte) Math.round(nz * 127) & 0xFF) << 16);
        // Corner c starts at int c * 8, so corner 3 fills ints 24 to 31 of the 32-int quad.
        int b = corner * 8;
        v[b] = Float.floatToRawIntBits(x);
        v[b + 1] = Float.floatToRawIntBits(y);
        v[b + 2] = Float.floatToRawIntBits(z);
        // All four color bytes are 255, so the texture color is not tinted.
        v[b + 3] = 0xFFFFFFFF;
        v[b + 4] = Float.floatToRawIntBits(u);
        v[b + 5] = Float.floatToRawIntBits(vTex);
        v[b + 6] = light;
        v[b + 7] = packedNormal;
    }
}
