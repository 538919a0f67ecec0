package com.evsatec.client.armor3d;

import com.evsatec.EvsaTec;
import com.evsatec.armor.ArmorSkin;
import com.evsatec.armor3d.A3Items;
import com.evsatec.armor3d.A3Registry;
import com.evsatec.config.GalaxyConfig;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Lee el registry (texturepack y servidor) y construye un {@link Hit} por
 * cada item 3D: su entrada, el modelo horneado, las piezas que cubre y su
 * animacion.
 *
 * Fuentes de modelos y texturas:
 *  1) servidor (config/evsatec/armor3d/*), recargable con /armor3dc reload,
 *  2) texturepack, en los namespaces de {@link #NAMESPACES}.
 *
 * Un modelo con error se queda sin partes 3D (item vanilla) y se reporta
 * en {@link #warnings()}.
 */
public final class Armor3DModels {

    /** Namespaces donde el texturepack guarda el registro y las texturas. */
    static final String[] NAMESPACES = {"hubextend", "townextend", "evsatec"};
    /** Piezas de armadura en orden de slot: 0 botas, 1 piernas, 2 pecho, 3 casco. */
    static final String[] SLOT_PIECE = {"boots", "leggings", "chestplate", "helmet"};

    /** Un modelo ya horneado y empaquetado para dibujar. */
    public record Loaded(A3Baker.Baked baked, ResourceLocation texture,
                         RenderType renderType, String source) {}

    /** Resultado de un lookup: la entrada, el modelo, las piezas que resuelve y la animacion. */
    public record Hit(A3Registry.Entry entry, Loaded model, int[] pieces,
                      @Nullable A3Anim.Clip clip, boolean @Nullable [] glow) {
        /** True si la textura del quad que empieza en i brilla. */
        public boolean glows(float[] q, int i) {
            if (glow == null) return false;
            // Float 23 of the quad that starts at i holds its texture index. An index outside the
            // mask counts as not glowing rather than throwing.
            int t = (int) q[i + 23];
            return t >= 0 && t < glow.length && glow[t];
        }
    }

    // ------------------------------------------------------------- estado

    /** Registro fusionado final, en orden de declaracion. */
    private static Map<String, A3Registry.Entry> registry = Map.of();
    /** Modelos por "model|uv_mode|held": los cargados y los que fallaron. */
    private static final Map<String, Loaded> MODELS = new HashMap<>();
    private static final Map<String, String> BROKEN = new LinkedHashMap<>();
    /** Lo que el render dibuja, por clave de la entrada (item#cmd). */
    private static final Map<String, Hit> HITS = new HashMap<>();
    /**
     * Fuente .bbmodel de cada modelo cargado, por la misma clave de MODELS.
     * Sirve para armar variantes con grupos ocultos reparseando el archivo.
     * Solo .bbmodel (un .json convertido no trae grupos).
     */
    private record Src(byte @Nullable [] bytes, @Nullable ResourceLocation rl, String id,
                       String uvMode, boolean held) {}
    private static final Map<String, Src> SOURCES = new HashMap<>();
    /** Variantes cacheadas por "clave-modelo|grupos-ocultos|cola/cabello". */
    private static final Map<String, Loaded> VARIANTS = new HashMap<>();
    /** Icono de cada entrada que trae "icon" y cargo. */
    private static final Map<String, ResourceLocation> ICONS = new HashMap<>();
    /** Juegos de animacion (set_animations) por modelo. */
    private static final Map<String, SetPlay> SET_PLAYS = new HashMap<>();
    /** Juegos de combate (weapon_animations) por modelo. */
    private static final Map<String, SetPlay> WEAPON_PLAYS = new HashMap<>();

    /** Movesets resueltos: nombre, items, juego y sets requeridos. */
    record MovesetPlay(String name, List<String> items, SetPlay play, List<String> sets) {}
    private static final List<MovesetPlay> MOVESET_PLAYS = new ArrayList<>();
    /** Ultimo registry leido. */
    private static A3Registry.Parsed lastParsed = new A3Registry.Parsed();

    /** Cuantas piezas compone cada modelo en el registro (para sets animation). */
    private static final Map<String, Integer> MODEL_PIECES = new HashMap<>();

    /** weapon_animations configuradas, por modelo. */
    private static final Map<String, A3Registry.WeaponAnim> WEAPON_CFG = new HashMap<>();
    /** Rigs de los paquetes de animaciones, por nombre en minusculas. */
    private static final Map<String, A3Anim.Rig> PACK_RIGS = new LinkedHashMap<>();
    /** Texturas dinamicas a liberar en el proximo rebuild. */
    private static final List<ResourceLocation> DYNAMIC = new ArrayList<>();

    private static List<String> warnings = List.of();
    /** Archivos recibidos del servidor: nombre (con /) -> bytes. */
    private static Map<String, byte[]> serverFiles = Map.of();

    /**
     * Volatile because markDirty() and setServerFiles() may run on a different thread from the one
     * calling ensure().
     */
    private static volatile boolean dirty = true;
    /** Contador de reconstrucciones. */
    private static int generation;
    private static String summary = "";

    private Armor3DModels() {}

    public static void markDirty() { dirty = true; }

    /** True si no hay ninguna pieza 3D cargada. */
    public static boolean isEmpty() { return HITS.isEmpty(); }

    public static void ensure() { if (dirty) rebuild(); }

    public static int generation() { return generation; }

    /** Recibe del servidor los archivos del paquete armor3d/. Recargables. */
    public static void setServerFiles(Map<String, byte[]> files) {
        // Null becomes empty. The map is kept as given and read again on the next rebuild.
        serverFiles = files == null ? Map.of() : files;
        dirty = true;
    }

    public static int serverFileCount() { return serverFiles.size(); }

    /** Juego de animaciones de un set o de un arma: su cfg, sus clips y el rig de donde salen. */
    public record SetPlay(A3Registry.SetAnim cfg, A3Anim.@Nullable Clip attack,
                          A3Anim.@Nullable Clip fly, A3Anim.@Nullable Clip ki, int pieces, boolean full,
                          A3Anim.@Nullable Clip attack2, A3Anim.@Nullable Clip attack3,
                          A3Anim.@Nullable Clip walk, A3Anim.@Nullable Clip flyMove,
                          List<A3Anim.Clip> more, A3Anim.@Nullable Clip idle,
                          A3Registry.@Nullable WeaponAnim weapon, A3Anim.@Nullable Rig rig,
                          A3Anim.@Nullable Clip run) {
        /** Cadena completa: attack + attack2/3 + "more". */
        public List<A3Anim.Clip> attacks() {
            List<A3Anim.Clip> out = new ArrayList<>(3 + more.size());
            if (attack != null) out.add(attack);
            if (attack2 != null) out.add(attack2);
            if (attack3 != null) out.add(attack3);
            out.addAll(more);
            return out;
        }
        /** True si el juego viene de un weapon_animation o moveset. */
        public boolean isWeapon() { return weapon != null; }
    }

    /** El juego de poses de un modelo, o null si ninguna pieza suya trae sets. */
    @Nullable
    public static SetPlay setPlay(String model) {
        if (SET_PLAYS.isEmpty() || model == null) return null;
        return SET_PLAYS.get(model.toLowerCase(Locale.ROOT));
    }

    // ------------------------------------------------------------ lectores

    public static Map<String, A3Registry.Entry> registryView() { return Collections.unmodifiableMap(registry); }
    public static List<String> warnings() { return warnings; }
    public static Map<String, String> broken() { return Collections.unmodifiableMap(BROKEN); }
    public static String summary() { return summary; }

    /** El CMD del item, o null. No crea la etiqueta. */
    @Nullable
    public static Integer cmdOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_("CustomModelData", 99) // 99 = numerico
                ? tag.m_128451_("CustomModelData") : null;
    }

    /** La pieza 3D de un slot de armadura (0 botas .. 3 casco), o null. */
    @Nullable
    public static Hit lookup(ItemStack stack, int slotIndex) {
        if (HITS.isEmpty() || stack.m_41619_()) return null;
        Integer cmd = cmdOf(stack);
        if (cmd == null) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return null;
        Hit h = HITS.get(id + "#" + cmd);
        if (h == null) return null;
        String piece = h.entry().piece();
        // slotIndex must be 0..3, otherwise SLOT_PIECE throws.
        if (piece.equals("full") || piece.equals(SLOT_PIECE[slotIndex])) return h;
        // la pieza "back" tambien vale en el slot 2 (pecho)
        if (slotIndex == 2 && piece.equals("back")) return h;
        return null;
    }

    /** La entrada sostenida ("piece": "held") del item, si tiene cubos que dibujar; o null. */
    @Nullable
    public static Hit lookupHeld(ItemStack stack) {
        if (HITS.isEmpty() || stack.m_41619_()) return null;
        Integer cmd = cmdOf(stack);
        if (cmd == null) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return null;
        Hit h = HITS.get(id + "#" + cmd);
        // Held entries without quads are treated as absent.
        return h != null && h.entry().isHeld() && h.model().baked().quadCount > 0 ? h : null;
    }

    /** La entrada de pieza (no sostenida) del item, o null. */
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

    /** La textura icono de la entrada, o null (no trae icono o no cargo). */
    @Nullable
    public static ResourceLocation iconOf(A3Registry.Entry e) {
        return ICONS.get(e.key());
    }

    /** La entrada "back" del item, o null. */
    @Nullable
    public static Hit lookupHand(ItemStack stack) {
        if (HITS.isEmpty() || stack.m_41619_()) return null;
        Integer cmd = cmdOf(stack);
        if (cmd == null) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return null;
        Hit h = HITS.get(id + "#" + cmd);
        return h != null && h.entry().piece().equals("back") ? h : null;
    }

    /** Todos los indices de slot que resuelve una entrada. */
    static int[] piecesFor(A3Registry.Entry e) {
        // leggings con botas: cubre piernas y botas
        if (e.withBoots() && "leggings".equals(e.piece())) return new int[]{2, 3};
        return piecesFor(e.piece());
    }
    /** Todos los indices de slot que resuelve la pieza {casco, pecho, piernas, botas, full, back...}. */
    static int[] piecesFor(String piece) {
        // These indices run helmet first (0 helmet, 1 chest, 2 legs, 3 boots, 4 back), which is
        // the reverse of the SLOT_PIECE order used by lookup(). A chestplate covers both 1 and 4.
        return switch (piece) {
            case "helmet" -> new int[]{0};
            case "chestplate" -> new int[]{1, 4};
            case "leggings" -> new int[]{2};
            case "boots" -> new int[]{3};
            case "back" -> new int[]{4};
            default -> new int[]{0, 1, 4, 2, 3}; // full y el resto
        };
    }

    /**
     * Variante de una pieza no sostenida con la cola y/o el cabello ocultos,
     * cacheada por entrada. Se arma del .bbmodel fuente: sin el, el hit tal cual.
     */
    public static Hit variant(Hit h, boolean hideTail, boolean hideHair) {
        // Null, held entries and requests with nothing hidden pass through unchanged.
        if (h == null || (!hideTail && !hideHair) || h.entry().isHeld()) return h;
        // Bit 0 is tail and bit 1 is hair, so both hidden gives 3. Index 0 is never used because
        // of the early return above.
        int idx = (hideTail ? 1 : 0) | (hideHair ? 2 : 0);
        Hit[] cached = VARIANT_HITS.computeIfAbsent(h.entry().key(), k -> new Hit[4]);
        Hit v = cached[idx];
        // Reference check on the entry, so a hit cached from a different Entry object under the
        // same key is rebuilt.
        if (v == null || v.entry() != h.entry()) {
            A3Registry.Entry e = h.entry();
            // No "|held" suffix is needed because held entries returned earlier. This matches the
            // key rebuild() uses for worn pieces.
            String mk = e.model() + "|" + e.uvMode();
            Loaded base = MODELS.get(mk);
            if (base == null) return h;
            Loaded m = variantModel(mk, base, e.hideGroups(), hideTail, hideHair, null);
            v = (m == h.model()) ? h : withModel(h, m);
            cached[idx] = v;
        }
        return v;
    }

    /**
     * Up to four hits per entry key, one per tail and hair combination. Emptied on rebuild.
     */
    private static final Map<String, Hit[]> VARIANT_HITS = new HashMap<>();

    private static Hit withModel(Hit h, Loaded m) {
        return m == h.model() ? h
                : new Hit(h.entry(), m, h.pieces(), h.clip(), h.glow());
    }

    /**
     * Variante con grupos OCULTOS: baked nuevo reparseando el .bbmodel
     * fuente, sin esos grupos. Cacheado; si falla se usa el modelo entero
     * (y eso tambien queda cacheado).
     */
    private static Loaded variantModel(String mk, Loaded base, String[] hideGroups,
                                       boolean hideTail, boolean hideHair,
                                       @Nullable List<String> warn) {
        if (hideGroups.length == 0 && !hideTail && !hideHair) return base;
        // Cache key such as "m|u|g1,g2|th" (model, uv mode, hidden groups, tail and hair flags).
        // The warning below cuts off "m|u|" to show only the hidden part.
        String key = mk + "|" + String.join(",", hideGroups)
                + "|" + (hideTail ? "t" : "") + (hideHair ? "h" : "");
        Loaded cached = VARIANTS.get(key);
        if (cached != null) return cached;
        // con cola/cabello, la referencia es la variante con solo hide_groups
        Loaded ref = (hideTail || hideHair) && hideGroups.length > 0
                ? variantModel(mk, base, hideGroups, false, false, warn) : base;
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
                    Set<String> exact = new HashSet<>(Arrays.asList(hideGroups));
                    A3Baker.Baked b = A3Baker.bakeBBModel(src.id(), parse(data),
                            src.uvMode(), src.held(),
                            // grupos por clave exacta o por palabra de cola/cabello
                            name -> exact.contains(A3Registry.groupKey(name))
                                    || (hideTail && A3Registry.hasWord(name, A3Registry.TAIL_WORDS))
                                    || (hideHair && A3Registry.hasWord(name, A3Registry.HAIR_WORDS)));
                    // A bake with the same quad count as the reference is treated as hiding
                    // nothing and is dropped.
                    if (b.quadCount != ref.baked().quadCount) {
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
        // Failures are cached too, so a broken source is not re-parsed on every frame until the
        // next rebuild.
        VARIANTS.put(key, out);
        return out;
    }

    // ------------------------------------------------------------- rebuild

    public static synchronized void rebuild() {
        // Cleared before the work starts, so a markDirty() arriving during this rebuild is not
        // lost and triggers another rebuild on the next ensure().
        dirty = false;
        Minecraft mc = Minecraft.m_91087_();
        ResourceManager mgr = mc.m_91098_();

        // limpiar texturas dinamicas del build anterior
        for (ResourceLocation rl : DYNAMIC) {
            // Errors are swallowed so one failed release does not stop the rebuild.
            try { mc.m_91097_().m_118513_(rl); } catch (Exception ignored) {}
        }
        DYNAMIC.clear();
        Armor3DRender.clearFit();

        // Every cache is emptied here; variant hits and sources would otherwise still point at the
        // previous build's models.
        MODELS.clear();
        BROKEN.clear();
        HITS.clear();
        SOURCES.clear();
        VARIANTS.clear();
        VARIANT_HITS.clear();
        ICONS.clear();
        SET_PLAYS.clear();
        WEAPON_PLAYS.clear();
        MOVESET_PLAYS.clear();
        MODEL_PIECES.clear();
        WEAPON_CFG.clear();
        PACK_RIGS.clear();

        A3Registry.Parsed parsed = new A3Registry.Parsed();

        int packFiles = 0;
        try {
            packFiles = readPackRegistries(mgr, parsed);
        } catch (Exception e) {
            parsed.warnings.add("no se pudieron leer los registry del texturepack: " + e);
        }

        // registry del SERVIDOR, sobre lo del texturepack
        Map<String, byte[]> srv = serverFiles;
        // registry2.json takes precedence, and registry.json is ignored when both exist. It is
        // parsed after the texturepack files.
        byte[] registry2Bytes = srv.get("registry2.json");
        byte[] registryBytes = srv.get("registry.json");
        if (registry2Bytes != null) {
            A3Registry.parseInto(parsed, new String(registry2Bytes, StandardCharsets.UTF_8), "servidor/registry2.json");
        } else if (registryBytes != null) {
            A3Registry.parseInto(parsed, new String(registryBytes, StandardCharsets.UTF_8), "servidor/registry.json");
        }

        // Defaults are applied once, after every source has been merged.
        parsed.applyDefaults();
        registry = new LinkedHashMap<>(parsed.entries);

        List<String> warn = new ArrayList<>(parsed.warnings);

        // modelos: uno por modelo+uv_mode+held, reutilizado por todas las piezas
        for (A3Registry.Entry e : registry.values()) {
            // Held and worn uses of one model are baked separately, e.g. "m|u|held" versus "m|u".
            // Every entry sharing a key reuses one Loaded.
            String mk = e.model() + "|" + e.uvMode() + (e.isHeld() ? "|held" : "");
            Loaded m = MODELS.get(mk);
            // A key that already failed is not retried for the other entries using that model, so
            // its error is reported once.
            if (m == null && !BROKEN.containsKey(mk)) {
                try {
                    m = load(mgr, srv, mk, e.model(), e.uvMode(), e.isHeld(), warn);
                    MODELS.put(mk, m);
                } catch (Exception | LinkageError ex) {
                    // getMessage() can be null, so toString() is kept as the recorded reason.
                    BROKEN.put(mk, ex.getMessage() != null ? ex.getMessage() : ex.toString());
                    warn.add("modelo '" + e.model() + "': " + ex.getMessage()
                            + " (sus piezas se ven como vanilla)");
                }
            }
            if (m != null) {
                A3Anim.Rig rig = m.baked().rig;
                A3Anim.Clip clip = null;
                if (rig != null) {
                    clip = rig.pick(e.animation(), e.key() + " (" + e.model() + ")", warn);
                } else if (e.animation() != null && !"none".equals(e.animation())) {
                    warn.add(e.key() + ": pide la animacion \"" + e.animation()
                            + "\" pero el modelo '" + e.model() + "' no trae animaciones");
                }
                // piezas con hide_groups: el hit base ya usa la variante recortada
                Hit base = new Hit(e, m, e.isHeld() ? new int[0] : piecesFor(e), clip,
                        glowMask(e, m.baked(), warn));
                // The stored hit already uses the trimmed variant. variant() later starts again
                // from the untrimmed MODELS model plus hide_groups.
                if (!e.isHeld() && e.hideGroups().length > 0) {
                    base = withModel(base,
                            variantModel(mk, m, e.hideGroups(), false, false, warn));
                }
                HITS.put(e.key(), base);
            }
        }

        // paquetes de animaciones: servidor + los namespaces del mod
        // (se buscan antes de leer los set_animations, que los usan)
        Set<String> packs = new LinkedHashSet<>(parsed.animPacks);
        for (String f : srv.keySet()) {
            String low = f.toLowerCase(Locale.ROOT).replace('\\', '/');
            if (low.startsWith("animaciones/") && low.endsWith(".bbmodel")) {
                // 8 is the length of ".bbmodel". "animaciones/x.bbmodel" becomes the pack name
                // "animaciones/x", keeping its original case. Line 447 produces the same form from
                // "armor3d/animaciones/x.bbmodel".
                packs.add(f.substring(0, f.length() - 8).replace('\\', '/'));
            }
        }
        try {
            Set<String> spaces = Set.of(NAMESPACES);
            for (ResourceLocation rl : mgr.m_214159_(
                    "armor3d/animaciones", p -> p.m_135815_().endsWith(".bbmodel")).keySet()) {
                if (!spaces.contains(rl.m_135827_())) continue;
                String path = rl.m_135815_();
                packs.add(path.substring("armor3d/".length(), path.length() - 8));
            }
        } catch (RuntimeException | LinkageError ex) {
            warn.add("no se pudieron listar los paquetes de animaciones del mod: " + ex);
        }
        for (String pack : packs) {
            // Pack names differing only in case are loaded once; the first one seen wins.
            if (PACK_RIGS.containsKey(pack.toLowerCase(Locale.ROOT))) continue;
            try {
                A3Anim.Rig rig = packRig(mgr, srv, pack, warn);
                if (rig != null) PACK_RIGS.put(pack.toLowerCase(Locale.ROOT), rig);
            } catch (Exception | LinkageError ex) {
                warn.add("paquete de animaciones '" + pack + "': " + ex.getMessage());
            }
        }

        // set animations: fusionar las piezas con su modelo
        for (A3Registry.SetAnim sa : parsed.setAnims.values()) resolveSet(sa, warn);
        // weapon_animations: juegos de combate por modelo de arma
        for (A3Registry.WeaponAnim wa : parsed.weaponAnims.values()) {
            WEAPON_CFG.put(wa.model().toLowerCase(Locale.ROOT), wa);
            resolveWeapon(wa, warn);
        }

        // movesets: juegos de combate por lista de items
        resolveMovesets(parsed, warn);
        // Published only after sets, weapons and movesets have been resolved.
        lastParsed = parsed;

        // iconos: png del servidor o del texturepack; la misma textura
        // para varias entradas solo se busca una vez
        Map<String, ResourceLocation> byName = new HashMap<>();
        for (A3Registry.Entry e : registry.values()) {
            if (e.icon() == null || !HITS.containsKey(e.key())) continue;
            // containsKey also remembers failed (null) lookups, so a missing icon is searched
            // once. Each entry still gets its own warning.
            ResourceLocation tex = byName.containsKey(e.icon())
                    ? byName.get(e.icon()) : iconTexture(mgr, srv, e.icon());
            byName.put(e.icon(), tex);
            if (tex != null) ICONS.put(e.key(), tex);
            else warn.add(e.key() + ": no se encontro el icono '" + e.icon()
                    + ".png' (ni en la carpeta del servidor ni en armor3d/ del texturepack); se ve el modelo 3D");
        }

        // Immutable snapshot that is replaced on each rebuild.
        warnings = List.copyOf(warn);
        generation++;

        int animated = 0, weapons = 0;
        for (Hit h : HITS.values()) {
            if (h.clip() != null) animated++;
            if (h.entry().isHeld()) weapons++;
        }
        // Held entries count as weapons and every other hit as armor.
        summary = (HITS.size() - weapons) + " armaduras"
                + (weapons > 0 ? " + " + weapons + " armas" : "")
                + (animated > 0 ? " (" + animated + " animadas)" : "")
                + ", " + MODELS.size() + " modelos (" + packFiles + " registry del texturepack"
                + (registryBytes == null && registry2Bytes == null ? "" : " + el del servidor") + ")"
                + (BROKEN.isEmpty() ? "" : ", " + BROKEN.size() + " con error")
                + (warn.isEmpty() ? "" : ", " + warn.size() + " avisos (/armor3dc warnings)");
        EvsaTec.LOGGER.info("[DB Galaxy/armor3d] {}", summary);
        int n = 0;
        // Only the first 30 warnings are logged; all of them stay in warnings().
        for (String w : warn) { if (n++ >= 30) break; EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] {}", w); }
    }

    // ---------------------------------------------------- set animations

    /** Resuelve un "set animation": junta las piezas de su modelo y toma su rig. */
    private static void resolveSet(A3Registry.SetAnim sa, List<String> warn) {
        String who = "set_animations." + sa.model();
        Set<String> keys = new HashSet<>();
        boolean full = false;
        A3Anim.Rig rig = null;
        for (A3Registry.Entry e : registry.values()) {
            // Held entries and pieces such as "back" are ignored. keys counts distinct entries of
            // the model.
            if (e.isHeld() || !sa.model().equalsIgnoreCase(e.model())) continue;
            String piece = e.piece();
            if (!(piece.equals("helmet") || piece.equals("chestplate")
                    || piece.equals("leggings") || piece.equals("boots")
                    || piece.equals("full"))) continue;
            keys.add(e.key());
            if (piece.equals("full")) full = true;
            Hit h = HITS.get(e.key());
            // The rig comes from the first matching entry whose model loaded.
            if (rig == null && h != null) rig = h.model().baked().rig;
        }
        if (keys.isEmpty()) {
            warn.add(who + ": ninguna entrada del registry usa el modelo '"
                    + sa.model() + "'; se ignora");
            return;
        }
        // Without its own rig, a set is still accepted when at least one requested clip exists in
        // a pack and moves the body.
        if (rig == null && !inPacks(sa.attack(), sa.attack2(), sa.attack3(),
                sa.fly(), sa.flyMove(), sa.ki(), sa.walk(), sa.run())) {
            // sin rig y sin paquete de animaciones solo valen los set sin
            // poses (aura, realm o hide_tail). Si pidio poses, es un error.
            if (sa.attack() == null && sa.attack2() == null && sa.attack3() == null
                    && sa.fly() == null && sa.flyMove() == null && sa.ki() == null
                    && sa.walk() == null && sa.run() == null
                    && (sa.aura() != null || sa.realm() != null || sa.hideTail())) {
                SET_PLAYS.put(sa.model().toLowerCase(Locale.ROOT), new SetPlay(sa, null, null, null,
                        keys.size(), full, null, null, null, null, List.of(), null, null, null, null));
                return;
            }
            warn.add(who + ": el modelo no trae animaciones (o no se pudo cargar); se ignora");
            return;
        }
        A3Anim.Clip attack = setClip(rig, sa.attack(), who + ".attack", warn);
        A3Anim.Clip attack2 = setClip(rig, sa.attack2(), who + ".attack2", warn);
        A3Anim.Clip attack3 = setClip(rig, sa.attack3(), who + ".attack3", warn);
        A3Anim.Clip fly = setClip(rig, sa.fly(), who + ".fly", warn);
        A3Anim.Clip flyMove = setClip(rig, sa.flyMove(), who + ".fly_move", warn);
        A3Anim.Clip ki = setClip(rig, sa.ki(), who + ".ki", warn);
        A3Anim.Clip walk = setClip(rig, sa.walk(), who + ".walk", warn);
        A3Anim.Clip run = setClip(rig, sa.run(), who + ".run", warn);
        // sin attack explicito, el ataque base cae al primero que haya
        if (attack == null) {
            attack = attack2 != null ? attack2 : attack3;
            if (attack == attack2) attack2 = null;
            else if (attack == attack3) attack3 = null;
        }
        // Nothing is stored, so setPlay() returns null for this model.
        if (attack == null && fly == null && flyMove == null && ki == null
                && walk == null && run == null && !sa.hideTail()
                && sa.aura() == null && sa.realm() == null)
            return; // nada que aplicar
        SET_PLAYS.put(sa.model().toLowerCase(Locale.ROOT), new SetPlay(sa, attack, fly, ki,
                keys.size(), full, attack2, attack3, walk, flyMove, List.of(),
                null, null, rig, run));
    }

    /** Resuelve un weapon_animations: su juego de combate por modelo. */
    private static void resolveWeapon(A3Registry.WeaponAnim wa, List<String> warn) {
        String who = "weapon_animations." + wa.model();
        boolean used = false;
        for (A3Registry.Entry e : registry.values()) {
            if (e.isHeld() && wa.model().equalsIgnoreCase(e.model())) { used = true; break; }
        }
        // The warning does not block anything; the play is registered anyway.
        if (!used) warn.add(who + ": ninguna entrada \"piece\": \"held\" del registry usa el modelo '"
                + wa.model() + "' (igual se carga)");
        SetPlay play = weaponSetPlay(wa, who, warn);
        if (play != null) WEAPON_PLAYS.put(wa.model().toLowerCase(Locale.ROOT), play);
    }

    /**
     * Arma las poses de un weapon_animation (o un moveset) desde su paquete
     * de animaciones. null si no aporta ninguna utilizable.
     */
    @Nullable
    private static SetPlay weaponSetPlay(A3Registry.WeaponAnim wa,
                                                 String who, List<String> warn) {
        A3Anim.Rig rig = wa.pack() == null ? null : PACK_RIGS.get(wa.pack().toLowerCase(Locale.ROOT));
        if (wa.pack() != null && rig == null)
            warn.add(who + ": el paquete '" + wa.pack() + "' no se encontro o no trae animaciones");
        // los ataques, en orden
        List<A3Anim.Clip> hits = new ArrayList<>();
        A3Anim.Clip idle = null, walk = null, ki = null, fly = null, run = null;
        if (rig != null) {
            for (int i = 0; i < wa.attacks().size(); i++) {
                // Missing attacks are dropped and later ones move up. With attacks a..e and b
                // missing, the chain is a, c, d, then "more" = [e]. Warning labels keep the
                // configured numbering.
                A3Anim.Clip c = setClip(rig, wa.attacks().get(i), who + ".attack" + (i + 1), warn);
                if (c != null) hits.add(c);
            }
            idle = setClip(rig, wa.idle(), who + ".idle", warn);
            walk = setClip(rig, wa.walk(), who + ".walk", warn);
            ki = setClip(rig, wa.ki(), who + ".ki", warn);
            fly = setClip(rig, wa.fly(), who + ".fly", warn);
            run = setClip(rig, wa.run(), who + ".run", warn);
        }
        if (hits.isEmpty() && idle == null && walk == null && run == null
                && ki == null && fly == null && wa.realm() == null) return null; // nada que aportar
        // cfg de set con los valores del arma; los ataques del 4.o en adelante van en "more"
        A3Registry.SetAnim cfg = new A3Registry.SetAnim(wa.model(), null, null, null,
                wa.replace(), false, wa.speed(), wa.invertX(),
                wa.invertY(), false, null, null, null, null, false, wa.comboWindow(), wa.walkSpeed(), null, wa.realm());
        A3Anim.Clip a1 = hits.size() > 0 ? hits.get(0) : null;
        A3Anim.Clip a2 = hits.size() > 1 ? hits.get(1) : null;
        A3Anim.Clip a3 = hits.size() > 2 ? hits.get(2) : null;
        List<A3Anim.Clip> more = hits.size() > 3
                ? List.copyOf(hits.subList(3, hits.size())) : List.of();
        return new SetPlay(cfg, a1, fly, ki, 1, false, a2, a3, walk, null,
                more, idle, wa, rig, run);
    }

    /** Resuelve los movesets activos por el mismo camino que un weapon_animation. */
    private static void resolveMovesets(A3Registry.Parsed parsed, List<String> warn) {
        for (A3Registry.Moveset mv : parsed.movesets.values()) {
            // Disabled movesets and movesets without animation are skipped. List order decides
            // which one wins in movesetPlay().
            if (!mv.enabled() || mv.anim() == null) continue;
            SetPlay play = weaponSetPlay(mv.anim(), "movesets." + mv.name(), warn);
            if (play != null) MOVESET_PLAYS.add(new MovesetPlay(mv.name(), mv.items(), play, mv.sets()));
        }
    }

    /** True si el stack calza con la lista de items de un moveset. */
    static boolean matches(List<String> items, ItemStack stack) {
        return A3Items.matches(items, stack);
    }

    /**
     * El rig de un paquete de animaciones: busca {pack}.bbmodel en los
     * archivos del servidor y despues {namespace}:armor3d/{pack}.bbmodel.
     */
    private static A3Anim.@Nullable Rig packRig(ResourceManager mgr, Map<String, byte[]> srv,
                                      String name, List<String> warn) throws Exception {
        byte[] bb = srv.get(name + ".bbmodel");
        String src = "servidor/" + name + ".bbmodel";
        if (bb == null) {
            // sin archivo del servidor: namespaces del ultimo al primero
            for (int i = NAMESPACES.length - 1; i >= 0 && bb == null; i--) {
                ResourceLocation brl = rl(NAMESPACES[i], "armor3d/" + name + ".bbmodel");
                if (brl != null) {
                    Optional<Resource> r = mgr.m_213713_(brl);
                    if (r.isPresent()) { bb = read(r.get()); src = brl.toString(); }
                }
            }
        }
        if (bb == null) {
            warn.add("paquete de animaciones '" + name + "': no existe " + name
                    + ".bbmodel (ni en config/evsatec/armor3d ni en el texturepack)");
            return null;
        }
        A3Anim.Rig rig = A3Baker.rigOf(name, parse(bb), warn);
        if (rig == null) warn.add(src + ": no trae animaciones");
        return rig;
    }

    /** La config de un weapon_animation por modelo. */
    @Nullable
    public static A3Registry.WeaponAnim weaponAnimOf(String model) {
        return WEAPON_CFG.get(model.toLowerCase(Locale.ROOT));
    }

    /** El juego de combate de un stack: el de su modelo sostenido, o el de un moveset. */
    @Nullable
    public static SetPlay weaponPlay(ItemStack stack) {
        return weaponPlay(stack, null);
    }

    /**
     * @param fullSets modelos con el set completo puesto; null no los chequea
     */
    @Nullable
    public static SetPlay weaponPlay(@Nullable ItemStack stack, @Nullable Set<String> fullSets) {
        if (!WEAPON_PLAYS.isEmpty() && stack != null && !stack.m_41619_()) {
            Hit h = lookupHeld(stack);
            SetPlay own = h == null ? null
                    : WEAPON_PLAYS.get(h.entry().model().toLowerCase(Locale.ROOT));
            // The held weapon's own play beats any moveset.
            if (own != null) return own;
        }
        return movesetPlay(stack, fullSets);
    }

    /** Movimientos extra y su origen ("weapon:..." o "moveset:..."). */
    public record HandMoves(String source, A3Registry.ExtraMoves moves) {}

    /**
     * Los movimientos extra del arma sostenida o, si el arma no los define,
     * del moveset que calce con el stack. null si no hay.
     */
    @Nullable
    public static HandMoves handMoves(@Nullable ItemStack stack, @Nullable Set<String> fullSets) {
        A3Registry.Parsed reg = lastParsed;
        if (reg == null || reg.extraMoves.isEmpty()) return null;
        String weapon = stack == null || stack.m_41619_() ? null : heldModel(stack);
        if (weapon != null) {
            A3Registry.ExtraMoves xm = reg.extraMoves.get("weapon:" + weapon);
            if (xm != null) return new HandMoves("weapon:" + weapon, xm);
            // A weapon with its own weapon_animations but no extra moves returns null and does not
            // fall back to a moveset.
            if (WEAPON_PLAYS.containsKey(weapon)) return null; // el arma manda entera
        }
        if (!GalaxyConfig.client().movesets) return null;
        String mv = A3Items.movesetOf(reg, stack, fullSets == null ? Set.of() : fullSets);
        A3Registry.ExtraMoves xm = mv == null ? null : reg.extraMoves.get("moveset:" + mv);
        return xm == null ? null : new HandMoves("moveset:" + mv, xm);
    }

    /** El juego del primer moveset que calce con el stack, o null. */
    @Nullable
    public static SetPlay movesetPlay(@Nullable ItemStack stack, @Nullable Set<String> fullSets) {
        if (MOVESET_PLAYS.isEmpty() || !GalaxyConfig.client().movesets) return null;
        for (MovesetPlay mp : MOVESET_PLAYS)
            if (A3Items.setsOk(mp.sets(), fullSets) && matches(mp.items(), stack)) return mp.play();
        return null;
    }

    /**
     * En cuantas piezas arma un modelo el registry. Solo cuentan piezas que
     * se equipan (helmet/chestplate/leggings/boots); minimo 1.
     */
    static int piecesOf(String model) {
        String key = model.toLowerCase(Locale.ROOT);
        Integer n = MODEL_PIECES.get(key);
        if (n == null) {
            Set<String> pieces = new HashSet<>();
            for (A3Registry.Entry r : registry.values()) {
                if (r.isHeld() || !key.equalsIgnoreCase(r.model())) continue;
                String piece = r.piece();
                if (piece.equals("helmet") || piece.equals("chestplate")
                        || piece.equals("leggings") || piece.equals("boots")) pieces.add(piece);
            }
            // Counts distinct piece kinds, not entries, and is cached until the next rebuild. A
            // model with helmet, chestplate and leggings needs 3 worn entries.
            n = Math.max(1, pieces.size());
            MODEL_PIECES.put(key, n);
        }
        return n;
    }

    /**
     * Los modelos con SET COMPLETO en hits ya resueltos (slots 0..3): una
     * pieza "full", o tantas piezas del modelo como pide el registry.
     */
    public static Set<String> fullSets(Hit @Nullable [] hits) {
        Set<String> out = new HashSet<>();
        if (hits == null) return out;
        Map<String, Set<String>> worn = new HashMap<>();
        // Only the first four hits are read; a fifth (back) slot is ignored.
        for (int i = 0; i < Math.min(4, hits.length); i++) {
            Hit h = hits[i];
            if (h == null || h.entry().isHeld()) continue;
            String m = h.entry().model().toLowerCase(Locale.ROOT);
            worn.computeIfAbsent(m, k -> new HashSet<>()).add(h.entry().key());
            if ("full".equals(h.entry().piece())) out.add(m);
        }
        for (Map.Entry<String, Set<String>> e : worn.entrySet())
            if (e.getValue().size() >= piecesOf(e.getKey())) out.add(e.getKey());
        return out;
    }

    /** El ultimo registry leido. */
    public static A3Registry.Parsed parsed() { return lastParsed; }

    /**
     * Los modelos cuyo SET COMPLETO lleva puesto el jugador en la armadura
     * (una pieza "full", o tantas piezas de ese modelo como indica el
     * registry). Usa el aspecto de {@link ArmorSkin} si la pieza lo trae.
     */
    public static Set<String> fullSets(Player p) {
        Set<String> out = new HashSet<>();
        if (HITS.isEmpty() || p == null) return out;
        Map<String, Set<String>> worn = new HashMap<>();
        // Slots listed boots first so that i matches the SLOT_PIECE index that lookup() expects.
        EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS,
                EquipmentSlot.CHEST, EquipmentSlot.HEAD};
        for (int i = 0; i < 4; i++) {
            ItemStack s = p.m_6844_(slots[i]);
            if (s.m_41619_()) continue;
            // The look item from ArmorSkin, when present, decides which 3D piece is counted.
            ItemStack look = ArmorSkin.lookOf(s);
            Hit h = lookup(look != null ? look : s, i);
            if (h == null || h.entry().isHeld()) continue;
            String m = h.entry().model().toLowerCase(Locale.ROOT);
            worn.computeIfAbsent(m, k -> new HashSet<>()).add(h.entry().key());
            // una pieza "full" completa el SET por si sola
            if ("full".equals(h.entry().piece())) out.add(m);
        }
        for (Map.Entry<String, Set<String>> e : worn.entrySet()) {
            if (e.getValue().size() >= piecesOf(e.getKey())) out.add(e.getKey());
        }
        return out;
    }

    /** El modelo (en minusculas) de la entrada 3D sostenida, o null. */
    @Nullable
    public static String heldModel(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        Hit h = lookupHeld(stack);
        return h == null ? null : h.entry().model().toLowerCase(Locale.ROOT);
    }

    /** Los hits de pieza (no sostenidos) de un modelo, en orden del registry. */
    public static List<Hit> hitsOfModel(String model) {
        List<Hit> out = new ArrayList<>();
        if (model == null || model.isEmpty()) return out;
        for (A3Registry.Entry e : registry.values()) {
            if (!e.isHeld() && model.equalsIgnoreCase(e.model())) {
                Hit h = HITS.get(e.key());
                if (h != null) out.add(h);
            }
        }
        return out;
    }

    public static List<String> movesetSummary() {
        List<String> out = new ArrayList<>();
        for (MovesetPlay mp : MOVESET_PLAYS) {
            out.add(mp.name() + " (" + mp.play().attacks().size() + " golpes)");
        }
        return out;
    }

    /** Resuelve un clip por nombre buscando en el rig del juego y despues en todos los paquetes. */
    @Nullable
    public static A3Anim.Clip findClip(@Nullable String name, @Nullable SetPlay weapon, @Nullable SetPlay set) {
        if (name == null || name.isEmpty()) return null;
        // The weapon rig is checked before the set rig, then every pack in load order. Only clips
        // that move limbs qualify.
        for (SetPlay sp : new SetPlay[]{weapon, set}) {
            if (sp == null || sp.rig() == null) continue;
            A3Anim.Clip c = clipNamed(sp.rig(), name);
            if (c != null && c.movesLimbs()) return c;
        }
        for (A3Anim.Rig rig : PACK_RIGS.values()) {
            A3Anim.Clip c = clipNamed(rig, name);
            if (c != null && c.movesLimbs()) return c;
        }
        return null;
    }

    /** "paquete:clip" de todas las animaciones de paquete que mueven el cuerpo. */
    public static List<String> packClips() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, A3Anim.Rig> e : PACK_RIGS.entrySet())
            for (A3Anim.Clip c : e.getValue().clips)
                if (c.movesLimbs()) out.add(e.getKey() + ":" + c.name);
        return out;
    }

    /** True si alguna animacion pedida existe y mueve el cuerpo en algun paquete. */
    private static boolean inPacks(@Nullable String... wanted) {
        for (String w : wanted) {
            if (w == null) continue;
            for (A3Anim.Rig pack : PACK_RIGS.values())
                if (clipNamed(pack, w) != null && clipNamed(pack, w).movesLimbs()) return true;
        }
        return false;
    }

    @Nullable
    private static A3Anim.Clip setClip(@Nullable A3Anim.Rig rig,
                                       @Nullable String wanted, String who,
                                       List<String> warn) {
        if (wanted == null) return null;
        List<String> names = new ArrayList<>();
        if (rig != null) for (A3Anim.Clip c : rig.clips) names.add(c.name);
        // The match against the rig goes through findAnimation. The pack fallback below needs the
        // exact name and a clip that moves limbs.
        int i = A3Registry.findAnimation(names, wanted);
        if (i < 0) {
            // si el rig no la tiene, se busca por nombre exacto en los paquetes
            for (A3Anim.Rig pack : PACK_RIGS.values()) {
                A3Anim.Clip c = clipNamed(pack, wanted);
                if (c != null && c.movesLimbs()) return c;
            }
            warn.add(who + ": el modelo no tiene la animacion \"" + wanted + "\""
                    + (names.isEmpty() ? "" : " (tiene: " + String.join(", ", names) + ")"));
            return null;
        }
        // i indexes names, which were built from rig.clips, so it is in range whenever rig is
        // non-null.
        A3Anim.Clip c = rig == null ? null : rig.clips.get(i);
        if (c == null) return null;
        // A clip from the rig is accepted if it moves limbs or any loose part.
        if (!c.movesLimbs() && !c.movesSomething()) {
            warn.add(who + ": la animacion \"" + c.name + "\" no mueve nada (ni el cuerpo ni partes sueltas)");
            return null;
        }
        return c;
    }

    /** El clip del rig con ese nombre exacto, o null. */
    @Nullable
    static A3Anim.Clip clipNamed(@Nullable A3Anim.Rig rig, String name) {
        if (rig == null) return null;
        for (A3Anim.Clip c : rig.clips) if (c.name.equals(name)) return c;
        return null;
    }

    /**
     * Mascara por textura: "glow" nombra las texturas que brillan, "*" todas;
     * ausente usa el auto-glow que marco el baker. null si ninguna brilla.
     */
    static boolean @Nullable [] glowMask(A3Registry.Entry e, A3Baker.Baked b, List<String> warn) {
        String[] names = b.texNames;
        // At least one slot, so "*" on a model with no named textures still yields {true}.
        int n = Math.max(1, names.length);
        boolean[] out = new boolean[n];
        boolean any = false;
        String[] spec = e.glow();
        if (spec == null) {
            // ausente: lo que el baker marco como auto-glow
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
                for (int i = 0; i < names.length; i++) {
                    // Every texture sharing the requested name is marked.
                    if (names[i].equals(want)) { out[i] = true; found = true; any = true; }
                }
                if (!found) warn.add(e.key() + ": \"glow\" nombra la textura '" + want
                        + "' pero el modelo '" + e.model() + "' tiene: " + String.join(", ", names));
            }
        }
        // null when nothing glows, so glows() returns false without indexing.
        return any ? out : null;
    }

    // --------------------------------------------------------- lectura

    /** Lee los registry.json/registry2.json de todos los packs activos, en orden de pack y namespace. */
    private static int readPackRegistries(ResourceManager mgr, A3Registry.Parsed parsed) throws Exception {
        Map<String, Integer> packOrder = new HashMap<>();
        int i = 0;
        // The position in the active pack list sets the parse order. Resources from a pack not in
        // that list get -1 and are parsed first.
        for (PackResources p : mgr.m_7536_().toList()) packOrder.put(p.m_5542_(), i++);
        record Found(int pack, int ns, Resource res, String label) {}
        List<Found> found = new ArrayList<>();
        for (int n = 0; n < NAMESPACES.length; n++) {
            // si un pack trae registry2.json, su registry.json se ignora
            List<Resource> r2 = mgr.m_213829_(new ResourceLocation(NAMESPACES[n], "armor3d/registry2.json"));
            List<Resource> r1 = mgr.m_213829_(new ResourceLocation(NAMESPACES[n], "armor3d/registry.json"));
            // registry2.json hides registry.json only within the same pack and namespace.
            var withTwo = new ArrayList<String>();
            for (var r : r2) {
                withTwo.add(r.m_215506_());
                found.add(new Found(packOrder.getOrDefault(r.m_215506_(), -1), n, r,
                        r.m_215506_() + ":" + NAMESPACES[n] + "/registry2.json"));
            }
            for (var r : r1) {
                if (!withTwo.contains(r.m_215506_())) {
                    found.add(new Found(packOrder.getOrDefault(r.m_215506_(), -1), n, r,
                            r.m_215506_() + ":" + NAMESPACES[n] + "/registry.json"));
                }
            }
        }
        // Sorted by pack, then by namespace order, so later packs are merged after earlier ones.
        found.sort((a, b) -> a.pack() != b.pack() ? Integer.compare(a.pack(), b.pack())
                : Integer.compare(a.ns(), b.ns()));
        for (Found f : found) {
            try (InputStream in = f.res().m_215507_()) {
                A3Registry.parseInto(parsed, new String(in.readAllBytes(), StandardCharsets.UTF_8), f.label());
            }
        }
        // Counts files found, not entries.
        return found.size();
    }

    private static Loaded load(ResourceManager mgr, Map<String, byte[]> srv,
                               String mk, String id, String uvMode, boolean held,
                               List<String> warn) throws Exception {
        // un id "<base>_back" cae al modelo base si no hay uno propio
        String base = id.endsWith("_back") ? id.substring(0, id.length() - 5) : id;
        // 1) servidor: .json (formato convertido) o .bbmodel, con su PNG suelto
        for (String name : new String[]{id, base}) {
            byte[] json = srv.get(name + ".json");
            // un held no usa el formato .json convertido: va con .bbmodel
            if (json != null && !held) {
                A3Baker.Baked b = A3Baker.bakeConvertedJson(id, parse(json));
                // sin png en el servidor queda la textura del texturepack
                byte[] png = srv.get(name + ".png");
                // Texture lookup order: server "name.png", then server "textures/name.png", then
                // the texturepack texture passed below.
                if (png == null) png = srv.get("textures/" + name + ".png");
                return finish(mgr, b, png, packTexture(mgr, name),
                        "servidor/" + name + ".json", warn);
            }
            byte[] bb = srv.get(name + ".bbmodel");
            if (bb != null) {
                A3Baker.Baked b = A3Baker.bakeBBModel(id, parse(bb), uvMode, held);
                SOURCES.put(mk, new Src(bb, null, id, uvMode, held)); // para hide_groups
                // When the .bbmodel embeds textures, b.png is used (it may be null if only an
                // atlas exists). Otherwise the loose server PNG is used.
                byte[] png = b.png != null || b.atlasPng != null ? b.png : srv.get(name + ".png");
                return finish(mgr, b, png, packTexture(mgr, name),
                        "servidor/" + name + ".bbmodel", warn);
            }
        }
        // 2) texturepack, namespaces del ultimo al primero
        for (int i = NAMESPACES.length - 1; i >= 0; i--) {
            String ns = NAMESPACES[i];
            for (String name : new String[]{id, base}) {
                ResourceLocation jrl = rl(ns, "armor3d/" + name + ".json");
                if (jrl != null && !held) { // idem: el held necesita el .bbmodel
                    Optional<Resource> r = mgr.m_213713_(jrl);
                    if (r.isPresent()) {
                        A3Baker.Baked b = A3Baker.bakeConvertedJson(id, parse(read(r.get())));
                        return finish(mgr, b, null, packTexture(mgr, name), jrl.toString(), warn);
                    }
                }
                ResourceLocation brl = rl(ns, "armor3d/" + name + ".bbmodel");
                if (brl != null) {
                    Optional<Resource> r = mgr.m_213713_(brl);
                    if (r.isPresent()) {
                        A3Baker.Baked b = A3Baker.bakeBBModel(id, parse(read(r.get())), uvMode, held);
                        // Pack sources keep only the location, so variants re-read the file
                        // through the resource manager.
                        SOURCES.put(mk, new Src(null, brl, id, uvMode, held)); // para hide_groups
                        return finish(mgr, b, null, packTexture(mgr, name), brl.toString(), warn);
                    }
                }
            }
        }
        throw new IllegalStateException("no existe armor3d/" + id
                + ".bbmodel (ni en el texturepack ni en config/evsatec/armor3d del servidor)");
    }

    private static Loaded finish(ResourceManager mgr, A3Baker.Baked b,
                                 @Nullable byte[] png, @Nullable ResourceLocation packPng,
                                 String source, List<String> warn) throws Exception {
        warn.addAll(b.warnings);
        if (b.quadCount == 0)
            warn.add(b.id + ": no tiene cubos que dibujar (\u00bfgrupos head/body/right_arm...?)");

        ResourceLocation tex = null;
        // An explicit PNG beats the embedded one. An atlas is tried before both, and the pack
        // texture comes last.
        byte[] data = png != null ? png : b.png;
        // The "_held" suffix keeps held and worn bakes of one model from sharing a dynamic
        // texture. Example: "m_u_held".
        String texId = b.id + "_" + b.uvMode + (b.held == null && b.heldAnim == null ? "" : "_held");
        // varias texturas: se arman en un atlas en memoria
        if (b.atlasPng != null && b.atlasRect != null) {
            tex = atlasTexture(texId, b, warn);
        } else if (data != null) {
            // textura animada en tira: se usa solo el primer frame
            tex = dynamicTexture(texId, data, b.frameW, b.frameH);
        }
        if (tex == null) tex = packPng;
        // Thrown to load()'s caller, which records the model in BROKEN.
        if (tex == null) throw new IllegalStateException("sin textura (ni embebida en el .bbmodel ni textures/armor3d/" + b.id + ".png)");

        return new Loaded(b, tex, RenderType.m_110452_(tex), source);
    }

    /**
     * Registra una textura dinamica desde bytes PNG. Si es una tira de
     * frames (frameW x frameH), se queda solo con el primero.
     */
    @Nullable
    private static ResourceLocation dynamicTexture(String id, byte[] png,
                                                   int frameW, int frameH) {
        try {
            NativeImage img = NativeImage.m_85058_(new ByteArrayInputStream(png));
            if (frameW > 0 && frameH > 0) {
                // Frame height scaled to the image width. For a 16x16 frame in a 32x128 strip, fh
                // = round(16 * 32 / 16) = 32; 128 is at least 64 and divisible by 32, so only the
                // top 32x32 frame is kept. A single frame, or a height that is not a multiple of
                // fh, leaves the image whole.
                int fh = Math.round(frameH * ((float) img.m_84982_() / frameW));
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
            // Characters outside a-z, 0-9, _, ., / and - become "_" so the id is a valid path. For
            // example "Icon A" becomes "icon_a".
            String safe = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
            ResourceLocation rl = new ResourceLocation("evsatec", "armor3d_dyn/" + safe);
            Minecraft.m_91087_().m_91097_().m_118495_(rl, new DynamicTexture(img));
            // Remembered so the next rebuild releases it.
            DYNAMIC.add(rl);
            return rl;
        } catch (Exception e) {
            // Logged only; the caller falls back to the pack texture or fails in finish().
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] textura de {} ilegible: {}", id, e.toString());
            return null;
        }
    }

    /** El icono de un item: <name>.png del servidor, o armor3d/ o textures/armor3d/ del texturepack. */
    @Nullable
    private static ResourceLocation iconTexture(ResourceManager mgr,
                                                Map<String, byte[]> srv, String name) {
        byte[] png = srv.get(name + ".png");
        if (png == null) png = srv.get("textures/" + name + ".png");
        // Server icons are registered as dynamic textures. Pack icons are returned as their own
        // location.
        if (png != null) return dynamicTexture("icon_" + name, png, 0, 0);
        // texturepack: namespaces del ultimo al primero
        for (int i = NAMESPACES.length - 1; i >= 0; i--) {
            for (String path : new String[]{"armor3d/" + name + ".png", "textures/armor3d/" + name + ".png"}) {
                ResourceLocation rl = rl(NAMESPACES[i], path.toLowerCase(Locale.ROOT));
                if (rl != null && mgr.m_213713_(rl).isPresent()) return rl;
            }
        }
        return null;
    }

    /**
     * Arma en memoria el atlas de las texturas del modelo (cada una en su
     * celda) y lo registra. null si algo sale mal (el warn dice por que).
     */
    @Nullable
    private static ResourceLocation atlasTexture(String id, A3Baker.Baked b,
                                                 List<String> warn) {
        NativeImage atlas = null;
        try {
            atlas = new NativeImage(b.atlasW, b.atlasH, true);
            for (int i = 0; i < b.atlasRect.length; i++) {
                int[] r = b.atlasRect[i];
                try (NativeImage img = NativeImage.m_85058_(
                        new ByteArrayInputStream(b.atlasPng.get(i)))) {
                    // Each image is copied into its cell r = {x, y, w, h}, clipped to the smaller
                    // of cell and image.
                    int w = Math.min(r[2], img.m_84982_());
                    int h = Math.min(r[3], img.m_85084_());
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
            // On failure the atlas is closed here; on success it belongs to the DynamicTexture.
            if (atlas != null) atlas.close();
            warn.add(b.id + ": no se pudo armar el atlas de texturas (" + e + ")");
            return null;
        }
    }

    @Nullable
    private static ResourceLocation packTexture(ResourceManager mgr, String name) {
        for (int i = NAMESPACES.length - 1; i >= 0; i--) {
            ResourceLocation rl = rl(NAMESPACES[i], "textures/armor3d/" + name + ".png");
            if (rl != null && mgr.m_213713_(rl).isPresent()) return rl;
        }
        return null;
    }

    @Nullable
    private static ResourceLocation rl(String ns, String path) {
        // An invalid namespace or path gives null, and callers skip that candidate.
        try { return new ResourceLocation(ns, path); } catch (Exception e) { return null; }
    }

    private static byte[] read(Resource r) throws Exception {
        try (InputStream in = r.m_215507_()) { return in.readAllBytes(); }
    }

    private static JsonObject parse(byte[] data) {
        // Data that is not a JSON object throws, and callers report it as a model or pack error.
        return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
