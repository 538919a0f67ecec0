package com.evsatec.client.armor3d;

import com.evsatec.EvsaTec;
import com.evsatec.armor3d.A3Registry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Estado de los modelos armor3d en el cliente: registry, modelos cargados,
 * variantes, iconos y animaciones de set.
 */
public final class Armor3DModels {

    /** namespaces donde pueden vivir registry.json / modelos. */
    static final String[] NAMESPACES = {"hubextend", "townextend", "evsatec"};
    /** índice de slot → pieza (FEET, LEGS, CHEST, HEAD). */
    static final String[] SLOT_PIECE = {"boots", "leggings", "chestplate", "helmet"};

    /**
     * Un modelo compilado + lo necesario para dibujarlo.
     * {@code source} = de dónde salió (lo muestra /armor3dc).
     */
    public record Loaded(A3Baker.Baked baked, ResourceLocation texture, RenderType renderType,
                         String source) {}

    /**
     * Un ítem ↔ su entrada del registry ↔ el modelo ↔ las piezas que cubre.
     * {@code glow} = máscara de texturas que brillan ({@link #glowMask}; null = ninguna).
     * {@code clip} = la animación de idle resuelta.
     */
    public record Hit(A3Registry.Entry entry, Loaded model, int[] pieces,
                      @Nullable A3Anim.Clip clip, boolean @Nullable [] glow) {
        /** ¿esta cara brilla? {@code glow} va por TEXTURA del modelo; cada quad trae
         *  su índice de textura en {@code q[i + 23]}. Índices fuera de rango → sin brillo. */
        public boolean glows(float[] q, int i) {
            if (glow == null) return false;
            // The texture index is stored as a float in the quad array, at offset 23 from the quad
            // start, and the cast truncates it.
            int t = (int) q[i + 23];
            return t >= 0 && t < glow.length && glow[t];
        }

        public @Nullable A3Anim.Clip clip() { return clip; }
    }

    private static Map<String, A3Registry.Entry> registry = Map.of();
    /** key = model|uvMode (|held). */
    private static final Map<String, Loaded> MODELS = new HashMap<>();
    /** modelo → por qué no cargó. */
    private static final Map<String, String> BROKEN = new LinkedHashMap<>();
    /** key de la entry → hit. */
    private static final Map<String, Hit> HITS = new HashMap<>();
    /** Fuente .bbmodel por key model|uvMode: sus bytes (servidor) o su ubicación en el
     *  pack, para re-bakear variantes con grupos ocultos. */
    private record Src(byte @Nullable [] bytes, @Nullable ResourceLocation rl,
                       String id, String uvMode, boolean held) {
        public @Nullable ResourceLocation rl() { return rl; }
    }
    private static final Map<String, Src> SOURCES = new HashMap<>();
    /**
     * Variantes con grupos ocultos (clave = {@code mk|grupos|t/h}) y caché de Hits por
     * entry.key, indexada por máscara (1 = sin cola, 2 = sin pelo, 3 = ambos).
     */
    private static final Map<String, Loaded> VARIANTS = new HashMap<>();
    private static final Map<String, Hit[]> VARIANT_HITS = new HashMap<>();

    /** key de la entry → textura de su icono. */
    private static final Map<String, ResourceLocation> ICONS = new HashMap<>();
    /** Animaciones de set por modelo (set_animations del registry) con los clips ya resueltos. */
    public record SetPlay(A3Registry.SetAnim cfg, A3Anim.@Nullable Clip attack,
                          A3Anim.@Nullable Clip fly, A3Anim.@Nullable Clip ki, int pieces,
                          /** true si alguna pieza del set usa piece "full". */
                          boolean full,
                          A3Anim.@Nullable Clip attack2, A3Anim.@Nullable Clip attack3,
                          A3Anim.@Nullable Clip walk, A3Anim.@Nullable Clip flyMove) {
        /** Los ataques definidos, en orden. */
        public java.util.List<A3Anim.Clip> attacks() {
            var out = new java.util.ArrayList<A3Anim.Clip>(3);
            if (attack != null) out.add(attack);
            if (attack2 != null) out.add(attack2);
            if (attack3 != null) out.add(attack3);
            return out;
        }
    }
    private static final Map<String, SetPlay> SET_PLAYS = new HashMap<>();
    /** Texturas dinámicas registradas; se liberan en cada rebuild. */
    private static final List<ResourceLocation> DYNAMIC = new ArrayList<>();

    /** Warnings de datos detectados durante el último build — para /armor3dc warnings. */
    private static List<String> warnings = List.of();
    /** Archivos recibidos del servidor: nombre → bytes. Vacío hasta recibirlos. */
    private static Map<String, byte[]> serverFiles = Map.of();

    /** Pide reconstruir en el próximo {@link #ensure()}. */
    private static volatile boolean dirty = true;
    private static int generation;
    private static String summary = "";

    private Armor3DModels() {}

    /** ¿hay modelos 3D cargados? */
    public static boolean isEmpty() { return HITS.isEmpty(); }

    /** El CustomModelData del item (null = sin él). */
    @Nullable
    public static Integer cmdOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // NBT type 99 accepts any numeric tag, so CustomModelData stored as any number type is
        // read.
        if (tag != null && tag.m_128425_("CustomModelData", 99)) return tag.m_128451_("CustomModelData");
        return null;
    }

    /** El hit del ítem para esta slot de armadura, o null. Las piezas "full" valen
     *  en cualquier slot y las "back" también en la del pecho. */
    @Nullable
    public static Hit lookup(ItemStack stack, int slotIndex) {
        if (HITS.isEmpty() || stack.m_41619_()) return null;
        Integer cmd = cmdOf(stack);
        if (cmd == null) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return null;
        // Only registry entries whose key is the item id, then "#", then the CustomModelData
        // number can be found here.
        Hit h = HITS.get(id + "#" + cmd);
        if (h == null) return null;
        var piece = h.entry().piece();
        // slotIndex must be 0 to 3 (feet, legs, chest, head) for pieces other than "full". Any
        // other value throws when indexing SLOT_PIECE.
        if (!piece.equals("full") && !piece.equals(SLOT_PIECE[slotIndex])
                && !(slotIndex == 2 && piece.equals("back"))) return null;
        return h;
    }

    /** El hit del ítem si es un arma held con geometría, o null. */
    @Nullable
    public static Hit lookupHeld(ItemStack stack) {
        if (HITS.isEmpty() || stack.m_41619_()) return null;
        Integer cmd = cmdOf(stack);
        if (cmd == null) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return null;
        Hit h = HITS.get(id + "#" + cmd);
        // Held entries whose model baked to zero quads are treated as having no geometry.
        return h != null && h.entry().isHeld() && h.model().baked().quadCount > 0 ? h : null;
    }

    /** El hit de una pieza (no-held) del ítem por su CMD exacto, o null. */
    @Nullable
    public static Hit lookupPiece(ItemStack stack) {
        if (HITS.isEmpty() || stack.m_41619_()) return null;
        Integer cmd = cmdOf(stack);
        if (cmd == null) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return null;
        Hit h = HITS.get(id + "#" + cmd);
        return h != null && !h.entry().isHeld() ? h : null;
    }

    /** Icono de la entry (null = no hay; se ve el modelo 3D). */
    @Nullable
    public static ResourceLocation iconOf(A3Registry.Entry e) {
        return ICONS.get(e.key());
    }

    /** El hit del ítem si su pieza es "back", o null. */
    @Nullable
    public static Hit lookupHand(ItemStack stack) {
        if (HITS.isEmpty() || stack.m_41619_()) return null;
        Integer cmd = cmdOf(stack);
        if (cmd == null) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return null;
        Hit h = HITS.get(id + "#" + cmd);
        // No slot check: a "back" piece is returned for whatever stack is passed in.
        return h != null && h.entry().piece().equals("back") ? h : null;
    }

    /** Piezas que cubre una entry; "leggings" con {@code with_boots} cubre también los pies. */
    static int[] piecesFor(A3Registry.Entry e) {
        // These are piece indices, not slot indices: 0 head, 1 chest, 2 legs, 3 feet, 4 back.
        if (e.withBoots() && "leggings".equals(e.piece())) return new int[] {2, 3};
        return piecesFor(e.piece());
    }

    static int[] piecesFor(String piece) {
        return switch (piece) {
            case "helmet" -> new int[] {0};
            // A chestplate also covers the back piece.
            case "chestplate" -> new int[] {1, 4};
            case "leggings" -> new int[] {2};
            case "boots" -> new int[] {3};
            case "back" -> new int[] {4};
            // Any piece name not listed, including "full", covers all five pieces.
            default -> new int[] {0, 1, 4, 2, 3}; // full
        };
    }

    /**
     * Variante del hit sin cola y/o pelo, cacheada por entry y máscara.
     * Los held y los pedidos sin nada que ocultar devuelven el mismo hit.
     */
    public static Hit variant(Hit h, boolean hideTail, boolean hideHair) {
        if (h == null || (!hideTail && !hideHair) || h.entry().isHeld()) return h;
        // The mask is 1 for tail, 2 for hair and 3 for both. Index 0 of the four-slot array stays
        // empty because the no-hide case returned above.
        int idx = (hideTail ? 1 : 0) | (hideHair ? 2 : 0);
        var cached = VARIANT_HITS.computeIfAbsent(h.entry().key(), k -> new Hit[4]);
        Hit v = cached[idx];
        // The identity check means a cached hit built from a different Entry object with the same
        // key is rebuilt, not returned.
        if (v != null && v.entry() == h.entry()) return v;
        var e = h.entry();
        // There is no "|held" suffix here because held entries returned early, so this matches the
        // non-held MODELS key.
        String mk = e.model() + "|" + e.uvMode();
        var base = MODELS.get(mk);
        if (base == null) return h;
        // A null warning list sends rebake failures to the log instead of the build warnings.
        var m = variantModel(mk, base, e.hideGroups(), hideTail, hideHair, null);
        v = m == h.model() ? h : withModel(h, m);
        cached[idx] = v;
        return v;
    }

    /** El mismo hit con otro modelo (o el mismo hit si el modelo no cambia). */
    private static Hit withModel(Hit h, Loaded m) {
        return m == h.model() ? h : new Hit(h.entry(), m, h.pieces(), h.clip(), h.glow());
    }

    /**
     * Re-bakea el modelo sin los grupos listados y, opcionalmente, sin cola/pelo.
     * Solo funciona con fuentes .bbmodel. Si el resultado tiene los mismos quads que
     * la referencia se reutiliza esa. Cacheada por clave; un fallo deja el modelo entero.
     */
    private static Loaded variantModel(String mk, Loaded base, String[] hideGroups,
            boolean hideTail, boolean hideHair,
            @Nullable java.util.List<String> warn) {
        if (hideGroups.length == 0 && !hideTail && !hideHair) return base;
        // The cache key for variants. Example: mk "dragon|box", hide_groups ["wings","horns"],
        // tail and hair hidden gives "dragon|box|wings,horns|th". The same groups in another order
        // make a different key.
        String key = mk + "|" + String.join(",", hideGroups)
                + "|" + (hideTail ? "t" : "") + (hideHair ? "h" : "");
        Loaded cached = VARIANTS.get(key);
        if (cached != null) return cached;
        // Referencia: la variante que solo oculta hide_groups (o el modelo base).
        Loaded ref = !hideTail && !hideHair || hideGroups.length <= 0 ? base
                : variantModel(mk, base, hideGroups, false, false, warn);
        Loaded out = ref;
        Src src = SOURCES.get(mk);
        if (src != null) {
            try {
                byte[] data = src.bytes();
                if (data == null && src.rl() != null) {
                    Optional<Resource> r = Minecraft.m_91087_().m_91098_().m_213713_(src.rl());
                    if (r.isPresent()) data = read(r.get());
                }
                if (data != null) {
                    java.util.Set<String> exact = new java.util.HashSet<>(java.util.Arrays.asList(hideGroups));
                    var b = A3Baker.bakeBBModel(src.id(), parse(data), src.uvMode(), src.held(),
                            name -> exact.contains(A3Registry.groupKey(name))
                                    || hideTail && A3Registry.hasWord(name, A3Registry.TAIL_WORDS)
                                    || hideHair && A3Registry.hasWord(name, A3Registry.HAIR_WORDS));
                    // A rebake counts as a new model only when its quad count differs from the
                    // reference. An equal count keeps the reference object, so callers can compare
                    // models by identity.
                    if (b.quadCount != ref.baked().quadCount) {
                        // The variant always reuses the base texture, render type and source
                        // label. Any PNG embedded in the rebaked model is not used.
                        out = new Loaded(b, base.texture(), base.renderType(), base.source());
                    }
                }
            } catch (Exception | LinkageError ex) {
                String msg = "modelo '" + src.id() + "': no se pudo armar sin "
                        + key.substring(mk.length() + 1) + " (" + ex.getMessage() + "); se dibuja entero";
                if (warn != null) warn.add(msg);
                else EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] {}", msg);
            }
        } else if (hideGroups.length > 0 && warn != null) {
            warn.add("modelo '" + mk + "': \"hide_groups\" solo funciona con modelos .bbmodel (este es un .json convertido)");
        }
        // Failed or unchanged results are cached too, so a source that fails to rebake is not
        // retried until the next rebuild clears VARIANTS.
        VARIANTS.put(key, out);
        return out;
    }

    /** Marca el registry para reconstruir en el próximo {@link #ensure()}. */
    public static void markDirty() { dirty = true; }
    /** Reconstruye si está marcado. */
    public static void ensure() { if (dirty) rebuild(); }

    /** Contador de rebuilds. */
    public static int generation() { return generation; }

    /** Recibe los archivos del servidor y marca para reconstruir. */
    public static void setServerFiles(Map<String, byte[]> files) {
        // Null is treated as no files. The map is kept as passed in.
        serverFiles = files == null ? Map.of() : files;
        dirty = true;
    }

    /** Cantidad de archivos recibidos del server. */
    public static int serverFileCount() { return serverFiles.size(); }

    @Nullable public static SetPlay setPlay(String model) {
        if (SET_PLAYS.isEmpty() || model == null) return null;
        return SET_PLAYS.get(model.toLowerCase(Locale.ROOT));
    }

    /** Auditar: las entries vivas y cómo resolvieron. */
    public static Map<String, A3Registry.Entry> registryView() { return Collections.unmodifiableMap(registry); }
    public static List<String> warnings() { return warnings; }
    public static Map<String, String> broken() { return Collections.unmodifiableMap(BROKEN); }
    public static String summary() { return summary; }

    private static void resolveSet(A3Registry.SetAnim sa, List<String> warn) {
        String who = "set_animations." + sa.model();
        // Piezas de armadura (no held) que usan el modelo; las "back" no cuentan.
        java.util.Set<String> keys = new java.util.HashSet<>();
        boolean full = false;
        A3Anim.Rig rig = null;
        for (var e : registry.values()) {
            // The model name is matched ignoring case, and held entries never join a set.
            if (e.isHeld() || !sa.model().equalsIgnoreCase(e.model())) continue;
            String piece = e.piece();
            if (!(piece.equals("helmet") || piece.equals("chestplate") || piece.equals("leggings") || piece.equals("boots")
                    || piece.equals("full"))) continue;
            keys.add(e.key());
            if (piece.equals("full")) full = true;
            var h = HITS.get(e.key());
            // The rig comes from the first matching entry that loaded, in registry insertion
            // order.
            if (rig == null && h != null) rig = h.model().baked().rig;
        }
        if (keys.isEmpty()) {
            warn.add(who + ": ninguna entrada del registry usa el modelo '" + sa.model() + "'; se ignora");
            return;
        }
        if (rig == null) { warn.add(who + ": el modelo no trae animaciones (o no se pudo cargar); se ignora"); return; }
        var attack = setClip(rig, sa.attack(), who + ".attack", warn);
        var attack2 = setClip(rig, sa.attack2(), who + ".attack2", warn);
        var attack3 = setClip(rig, sa.attack3(), who + ".attack3", warn);
        var fly = setClip(rig, sa.fly(), who + ".fly", warn);
        var flyMove = setClip(rig, sa.flyMove(), who + ".fly_move", warn);
        var ki = setClip(rig, sa.ki(), who + ".ki", warn);
        var walk = setClip(rig, sa.walk(), who + ".walk", warn);
        // Sin "attack": el primer ataque numerado pasa a ser el principal.
        if (attack == null) {
            attack = attack2 != null ? attack2 : attack3;
            if (attack == attack2) attack2 = null;
            else if (attack == attack3) attack3 = null;
        }
        // A set is stored only if it has at least one usable clip, hides the tail, or has an aura.
        if (attack == null && fly == null && flyMove == null && ki == null && walk == null
                && !sa.hideTail() && sa.aura() == null) return;
        // The stored piece count is the number of distinct entry keys in the set.
        SET_PLAYS.put(sa.model(), new SetPlay(sa, attack, fly, ki, keys.size(), full, attack2, attack3, walk, flyMove));
    }

    /** Resuelve un clip por nombre (con holgura). Si no existe o no mueve nada → warn y null. */
    private static A3Anim.@Nullable Clip setClip(A3Anim.Rig rig, @Nullable String wanted, String who, List<String> warn) {
        if (wanted == null) return null;
        var names = new ArrayList<String>();
        for (var c : rig.clips) names.add(c.name);
        int i = A3Registry.findAnimation(names, wanted);
        if (i < 0) {
            warn.add(who + ": el modelo no tiene la animacion \"" + wanted + "\""
                    + (names.isEmpty() ? "" : " (tiene: " + String.join(", ", names) + ")"));
            return null;
        }
        var c = rig.clips.get(i);
        // A clip that moves neither limbs nor any loose part is rejected, as if it were missing.
        if (!(c.movesLimbs() || c.movesSomething())) {
            warn.add(who + ": la animacion \"" + c.name + "\" no mueve nada (ni el cuerpo ni partes sueltas)");
            return null;
        }
        return c;
    }

    /** El clip con ese nombre exacto dentro del rig — null si no existe. */
    static A3Anim.@Nullable Clip clipNamed(A3Anim.@Nullable Rig rig, String name) {
        if (rig == null) return null;
        for (var c : rig.clips) if (c.name.equals(name)) return c;
        return null;
    }

    /**
     * Máscara de texturas que brillan (null = ninguna), indexada como {@code Baked.texNames}.
     * "glow" del registry manda ("*" = todas); sin él se usa {@code Baked.texAutoGlow}.
     */
    static boolean @Nullable [] glowMask(A3Registry.Entry e, A3Baker.Baked b, List<String> warn) {
        String[] names = b.texNames;
        // There is always at least one slot, so "*" on a model with no texture names still yields
        // a one-element all-true mask.
        int n = Math.max(1, names.length);
        boolean[] out = new boolean[n];
        boolean any = false;
        String[] spec = e.glow();
        if (spec == null) {
            // Copying stops at the shorter of the auto-glow array and the mask.
            for (int i = 0; i < b.texAutoGlow.length && i < n; i++) {
                out[i] = b.texAutoGlow[i];
                any |= out[i];
            }
        } else if (spec.length == 1 && "*".equals(spec[0])) {
            Arrays.fill(out, true);
            any = true;
        } else {
            for (String want : spec) {
                boolean found = false;
                for (int i = 0; i < names.length; i++)
                    if (names[i].equals(want)) { out[i] = true; found = true; any = true; }
                if (!found) warn.add(e.key() + ": \"glow\" nombra la textura '" + want
                        + "' pero el modelo '" + e.model() + "' tiene: " + String.join(", ", names));
            }
        }
        // Null when nothing glows, so Hit.glows returns at its first check.
        return any ? out : null;
    }

    /** Reconstruye registry, modelos, set anims e iconos desde el texturepack y los archivos del servidor. */
    public static synchronized void rebuild() {
        // The flag is cleared before the work, so a markDirty or setServerFiles call during the
        // rebuild triggers another rebuild on the next ensure().
        dirty = false;
        Minecraft mc = Minecraft.m_91087_();
        ResourceManager mgr = mc.m_91098_();

        // liberar las texturas dinámicas del build anterior y vaciar el estado
        for (ResourceLocation rl : DYNAMIC)
            try { mc.m_91097_().m_118513_(rl); } catch (Exception ignored) {}
        DYNAMIC.clear();
        Armor3DRender.clearFit();
        MODELS.clear();
        BROKEN.clear();
        HITS.clear();
        SOURCES.clear();
        VARIANTS.clear();
        VARIANT_HITS.clear();
        ICONS.clear();
        SET_PLAYS.clear();

        var parsed = new A3Registry.Parsed();
        int packFiles = 0;
        try {
            packFiles = readPackRegistries(mgr, parsed);
        } catch (Exception e) {
            parsed.warnings.add("no se pudieron leer los registry del texturepack: " + e);
        }

        // El registry del servidor va encima de los del pack: v2 si está, si no v1.
        var files = serverFiles;
        byte[] serverV2 = files.get("registry2.json");
        byte[] serverV1 = files.get("registry.json");
        // When registry2.json is present, the server's registry.json is ignored. The server file
        // is parsed after all pack files.
        if (serverV2 != null) A3Registry.parseInto(parsed,
                new String(serverV2, StandardCharsets.UTF_8), "servidor/registry2.json");
        else if (serverV1 != null) A3Registry.parseInto(parsed,
                new String(serverV1, StandardCharsets.UTF_8), "servidor/registry.json");
        // Defaults are applied once, after every source has been parsed.
        parsed.applyDefaults();
        registry = new LinkedHashMap<>(parsed.entries);
        var warn = new ArrayList<String>(parsed.warnings);

        for (var e : registry.values()) {
            // held en la key: el mismo modelo se bakea aparte como held.
            String mk = e.model() + "|" + e.uvMode() + (e.isHeld() ? "|held" : "");
            Loaded m = MODELS.get(mk);
            // A model that failed once is not retried for later entries sharing the same key in
            // this build.
            if (m == null && !BROKEN.containsKey(mk)) {
                try {
                    m = load(mgr, files, mk, e.model(), e.uvMode(), e.isHeld(), warn);
                    MODELS.put(mk, m);
                } catch (Exception | LinkageError ex) {
                    // Falls back to the exception's string form when it has no message.
                    BROKEN.put(mk, String.valueOf(ex.getMessage() != null ? ex.getMessage() : ex));
                    warn.add("modelo '" + e.model() + "': " + ex.getMessage() + " (sus piezas se ven como vanilla)");
                }
            }
            if (m != null) {
                var rig = m.baked().rig;
                A3Anim.Clip clip = null;
                if (rig != null) {
                    clip = rig.pick(e.animation(), e.key() + " (" + e.model() + ")", warn);
                } else if (e.animation() != null && !"none".equals(e.animation())) {
                    warn.add(e.key() + ": pide la animacion \"" + e.animation() + "\" pero el modelo '"
                            + e.model() + "' no trae animaciones");
                }
                // Held entries cover no armor pieces.
                var base = new Hit(e, m, e.isHeld() ? new int[0] : piecesFor(e), clip, glowMask(e, m.baked(), warn));
                // hide_groups del registry: variante precomputada.
                if (!e.isHeld() && e.hideGroups().length > 0)
                    base = withModel(base, variantModel(mk, m, e.hideGroups(), false, false, warn));
                HITS.put(e.key(), base);
            }
        }

        for (var sa : parsed.setAnims.values()) resolveSet(sa, warn);

        // Iconos: byName deduplica consultas por nombre.
        var byName = new HashMap<String, ResourceLocation>();
        for (var e : registry.values()) {
            if (e.icon() == null || !HITS.containsKey(e.key())) continue;
            // A null result is cached too, so a missing icon is searched for only once. Each entry
            // using it still gets its own warning.
            ResourceLocation tex = byName.containsKey(e.icon()) ? byName.get(e.icon())
                    : iconTexture(mgr, files, e.icon());
            byName.put(e.icon(), tex);
            if (tex != null) ICONS.put(e.key(), tex);
            else warn.add(e.key() + ": no se encontro el icono '" + e.icon()
                    + ".png' (ni en la carpeta del servidor ni en armor3d/ del texturepack); se ve el modelo 3D");
        }
        warnings = List.copyOf(warn);

        // The counter is bumped only after all maps are filled, so a caller that sees a new
        // generation also sees the new state.
        generation++;
        int animated = 0, weapons = 0;
        for (var h : HITS.values()) { if (h.clip != null) animated++; if (h.entry.isHeld()) weapons++; }
        // Weapons are subtracted from the hit count. Example: 12 hits with 2 held gives "10
        // armaduras + 2 armas".
        summary = HITS.size() - weapons + " armaduras"
                + (weapons > 0 ? " + " + weapons + " armas" : "")
                + (animated > 0 ? " (" + animated + " animadas)" : "") + ", "
                + MODELS.size() + " modelos ("
                + packFiles + " registry del texturepack"
                + (serverV1 != null || serverV2 != null ? " + el del servidor" : "") + ")"
                + (BROKEN.isEmpty() ? "" : ", " + BROKEN.size() + " con error")
                + (warn.isEmpty() ? "" : ", " + warn.size() + " avisos (/armor3dc warnings)");
        EvsaTec.LOGGER.info("[DB Galaxy/armor3d] {}", summary);
        int n = 0;
        for (String w : warn) {
            // Only the first 30 warnings are logged. All of them stay available through
            // warnings().
            if (n++ >= 30) break;
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] {}", w);
        }
    }

    /** Lee registry2.json (o registry.json si ese pack no trae v2) de cada namespace de
     *  cada pack y los parsea en orden de pack y, dentro del pack, de namespace.
     *  Devuelve cuántos archivos se leyeron. */
    private static int readPackRegistries(ResourceManager mgr, A3Registry.Parsed parsed) throws Exception {
        Map<String, Integer> packOrder = new HashMap<>();
        int i = 0;
        // Packs are numbered by their position in the resource manager's pack list and keyed by
        // pack id.
        for (PackResources p : (Iterable<PackResources>) mgr.m_7536_()::iterator) packOrder.put(p.m_5542_(), i++);

        record Found(int pack, int ns, Resource res, String label) {}
        List<Found> found = new ArrayList<>();
        for (int ns = 0; ns < NAMESPACES.length; ns++) {
            List<Resource> two = mgr.m_213829_(new ResourceLocation(NAMESPACES[ns], "armor3d/registry2.json"));
            List<Resource> one = mgr.m_213829_(new ResourceLocation(NAMESPACES[ns], "armor3d/registry.json"));
            List<String> withTwo = new ArrayList<>();
            for (var r : two) {
                withTwo.add(r.m_215506_());
                // A pack id not in packOrder gets -1, so its files sort before every listed pack.
                found.add(new Found(packOrder.getOrDefault(r.m_215506_(), -1), ns, r,
                        r.m_215506_() + ":" + NAMESPACES[ns] + "/registry2.json"));
            }
            // Within one pack and namespace, registry.json is read only if that pack has no
            // registry2.json there.
            for (var r : one) if (!withTwo.contains(r.m_215506_()))
                found.add(new Found(packOrder.getOrDefault(r.m_215506_(), -1), ns, r,
                        r.m_215506_() + ":" + NAMESPACES[ns] + "/registry.json"));
        }
        // List.sort is stable, so files with the same pack and namespace keep the order they were
        // added in.
        found.sort((a, b) -> a.pack() != b.pack() ? Integer.compare(a.pack(), b.pack())
                : Integer.compare(a.ns(), b.ns()));
        for (var f : found) {
            try (InputStream in = f.res().m_215507_()) {
                A3Registry.parseInto(parsed, new String(in.readAllBytes(), StandardCharsets.UTF_8), f.label());
            }
        }
        return found.size();
    }

    private static Loaded load(ResourceManager mgr, Map<String, byte[]> files, String mk, String id, String uvMode, boolean held,
                               List<String> warn) throws Exception {
        // Un id "*_back" también prueba con el nombre sin el sufijo.
        String base = id.endsWith("_back") ? id.substring(0, id.length() - 5) : id;

        // Primero los archivos del servidor: .json convertido (no para held), luego .bbmodel.
        for (String name : new String[]{id, base}) {
            byte[] json = files.get(name + ".json");
            // Converted .json models are never used for held entries. Only .bbmodel can be baked
            // as held.
            if (json != null && !held) {
                // The bake always uses the full id, even when the file was found under the
                // stripped name, so texture ids follow the id.
                var b = A3Baker.bakeConvertedJson(id, parse(json));
                byte[] png = files.get(name + ".png");
                if (png == null) png = files.get("textures/" + name + ".png");
                return finish(mgr, b, png, packTexture(mgr, name), "servidor/" + name + ".json", warn);
            }
            byte[] bb = files.get(name + ".bbmodel");
            if (bb != null) {
                var b = A3Baker.bakeBBModel(id, parse(bb), uvMode, held);
                // Only .bbmodel sources are recorded, so only they can produce hidden-group
                // variants later.
                SOURCES.put(mk, new Src(bb, null, id, uvMode, held));
                // If the model carries its own PNG or an atlas, the embedded PNG (possibly null)
                // is used. Only otherwise is the server's name.png tried.
                byte[] png = b.png != null || b.atlasPng != null ? b.png : files.get(name + ".png");
                return finish(mgr, b, png, packTexture(mgr, name), "servidor/" + name + ".bbmodel", warn);
            }
        }

        // Después el texturepack: el último namespace gana.
        for (int i = NAMESPACES.length - 1; i >= 0; i--) {
            String ns = NAMESPACES[i];
            for (String name : new String[]{id, base}) {
                ResourceLocation jrl = rl(ns, "armor3d/" + name + ".json");
                // rl() returns null for paths that are not valid resource locations, and that
                // candidate is skipped.
                if (jrl != null && !held) {
                    Optional<Resource> r = mgr.m_213713_(jrl);
                    if (r.isPresent()) {
                        var b = A3Baker.bakeConvertedJson(id, parse(read(r.get())));
                        return finish(mgr, b, null, packTexture(mgr, name), jrl.toString(), warn);
                    }
                }
                ResourceLocation brl = rl(ns, "armor3d/" + name + ".bbmodel");
                if (brl != null) {
                    Optional<Resource> r = mgr.m_213713_(brl);
                    if (r.isPresent()) {
                        var b = A3Baker.bakeBBModel(id, parse(read(r.get())), uvMode, held);
                        SOURCES.put(mk, new Src(null, brl, id, uvMode, held));
                        return finish(mgr, b, null, packTexture(mgr, name), brl.toString(), warn);
                    }
                }
            }
        }

        throw new IllegalStateException("no existe armor3d/" + id + ".bbmodel"
                + " (ni en el texturepack ni en config/evsatec/armor3d del servidor)");
    }

    private static Loaded finish(ResourceManager mgr, A3Baker.Baked b, @Nullable byte[] png, @Nullable ResourceLocation packPng, String source, List<String> warn) throws Exception {
        warn.addAll(b.warnings);
        if (b.quadCount == 0) warn.add(b.id + ": no tiene cubos que dibujar (¿grupos head/body/right_arm...?)");
        // Textura: atlas por cubo si lo hay; si no, el PNG dado o el embebido;
        // por último el PNG del texturepack.
        ResourceLocation tex = null;
        // An explicitly given PNG takes priority over the one embedded in the model.
        byte[] data = png != null ? png : b.png;
        // Sufijo por modo de UV y held para no pisar texturas entre variantes del mismo modelo.
        String texId = b.id + "_" + b.uvMode + (b.held != null || b.heldAnim != null ? "_held" : "");
        if (b.atlasPng != null && b.atlasRect != null) {
            tex = atlasTexture(texId, b, warn);
        } else if (data != null) {
            tex = dynamicTexture(texId, data, b.frameW, b.frameH);
        }
        // The pack PNG is used only when neither an atlas nor PNG bytes produced a texture.
        if (tex == null) tex = packPng;
        if (tex == null) throw new IllegalStateException(
                "sin textura (ni embebida en el .bbmodel ni textures/armor3d/" + b.id + ".png)");
        return new Loaded(b, tex, RenderType.m_110452_(tex), source);
    }

    /**
     * Registra un PNG como textura dinámica. Con {@code frameW > 0} y {@code frameH > 0}
     * y una tira de frames apilados en vertical, se queda solo con el primer frame.
     * Null si el PNG no se puede leer.
     */
    @Nullable
    private static ResourceLocation dynamicTexture(String id, byte[] png, int frameW, int frameH) {
        try {
            NativeImage img = NativeImage.m_85058_(new ByteArrayInputStream(png));
            if (frameW > 0 && frameH > 0) {
                // Scales the frame height to the real image width. Example: frame 16x16 and an
                // image 32 wide by 128 tall give fh 32.
                int fh = Math.round(frameH * ((float) img.m_84982_() / frameW));
                // The strip needs at least two frames and a whole number of them. With fh 32 and
                // height 128, 128 >= 64 and 128 % 32 == 0, so the top 32 rows are kept.
                if (fh > 0 && img.m_85084_() >= fh * 2 && img.m_85084_() % fh == 0) {
                    NativeImage first = new NativeImage(img.m_84982_(), fh, true);
                    for (int y = 0; y < fh; y++)
                        for (int x = 0; x < img.m_84982_(); x++)
                            first.m_84988_(x, y, img.m_84985_(x, y));
                    // The full strip is closed once its first frame has been copied.
                    img.close();
                    img = first;
                }
            }
            // Ids that differ only in case or in replaced characters map to the same location and
            // replace each other's texture.
            String safe = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
            ResourceLocation rl = new ResourceLocation("evsatec", "armor3d_dyn/" + safe);
            Minecraft.m_91087_().m_91097_().m_118495_(rl, new DynamicTexture(img));
            // Recorded so the next rebuild releases it.
            DYNAMIC.add(rl);
            return rl;
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] textura de {} ilegible: {}", id, e.toString());
            return null;
        }
    }

    /**
     * Arma una textura atlas pegando cada PNG de {@code b.atlasPng} en su rect
     * ({@code x, y, w, h}) de {@code b.atlasRect}. Null (con warn) si falla.
     */
    @Nullable
    private static ResourceLocation atlasTexture(String id, A3Baker.Baked b, List<String> warn) {
        NativeImage atlas = null;
        try {
            atlas = new NativeImage(b.atlasW, b.atlasH, true);
            for (int i = 0; i < b.atlasRect.length; i++) {
                int[] r = b.atlasRect[i];
                try (NativeImage img = NativeImage.m_85058_(new ByteArrayInputStream(b.atlasPng.get(i)))) {
                    // Each copy is clipped to both the rect size and the source image size.
                    int w = Math.min(r[2], img.m_84982_()), h = Math.min(r[3], img.m_85084_());
                    for (int y = 0; y < h; y++)
                        for (int x = 0; x < w; x++)
                            atlas.m_84988_(r[0] + x, r[1] + y, img.m_84985_(x, y));
                }
            }
            String safe = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
            ResourceLocation rl = new ResourceLocation("evsatec", "armor3d_dyn/" + safe);
            Minecraft.m_91087_().m_91097_().m_118495_(rl, new DynamicTexture(atlas));
            DYNAMIC.add(rl);
            return rl;
        } catch (Exception e) {
            // The atlas is closed only on failure. On success it belongs to the registered
            // DynamicTexture.
            if (atlas != null) atlas.close();
            warn.add(b.id + ": no se pudo armar el atlas de texturas (" + e + ")");
            return null;
        }
    }

    /**
     * Icono 2D de un modelo: PNG de los archivos del servidor o, si no hay, del
     * texturepack (armor3d/ o textures/armor3d/, el último namespace gana).
     * null si no hay ninguno (el modelo 3D hace de icono).
     */
    @Nullable
    private static ResourceLocation iconTexture(ResourceManager mgr, Map<String, byte[]> files, String name) {
        byte[] png = files.get(name + ".png");
        if (png == null) png = files.get("textures/" + name + ".png");
        // The "icon_" prefix keeps icon textures apart from model textures with the same id.
        if (png != null) return dynamicTexture("icon_" + name, png, 0, 0);
        for (int ns = NAMESPACES.length - 1; ns >= 0; ns--)
            for (String path : new String[]{"armor3d/" + name + ".png", "textures/armor3d/" + name + ".png"}) {
                // The path is lower-cased because resource paths must be lower case. Invalid ones
                // become null and are skipped.
                ResourceLocation rl = rl(NAMESPACES[ns], path.toLowerCase(Locale.ROOT));
                if (rl != null && mgr.m_213713_(rl).isPresent()) return rl;
            }
        return null;
    }

    /** Textura textures/armor3d/&lt;name&gt;.png del texturepack: el último namespace gana. */
    @Nullable
    private static ResourceLocation packTexture(ResourceManager mgr, String name) {
        for (int i = NAMESPACES.length - 1; i >= 0; i--) {
            ResourceLocation rl = rl(NAMESPACES[i], "textures/armor3d/" + name + ".png");
            if (rl != null && mgr.m_213713_(rl).isPresent()) return rl;
        }
        return null;
    }

    @Nullable private static ResourceLocation rl(String ns, String path) {
        try { return new ResourceLocation(ns, path); } catch (Exception e) { return null; }
    }

    private static byte[] read(Resource r) throws Exception {
        try (InputStream in = r.m_215507_()) { return in.readAllBytes(); }
    }

    private static JsonObject parse(byte[] data) {
        // A JSON root that is not an object makes gson throw here, and the caller turns that into
        // a broken model or a warning.
        return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
