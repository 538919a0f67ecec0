/*
 * For players whose race is not built in and is configured as layered, builds a details texture
 * path from race, model key, gender and body type. It checks once per path whether that resource
 * exists. render then re-renders the baked model with that texture, temporarily hiding armour
 * bones, and restores them afterwards. EXISTS caches the existence checks until clearCache empties
 * it.
 */
package com.evsatec.client;

import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Pinta la textura de detalles de las razas no integradas con cuerpo por
 * capas, volviendo a renderizar el modelo con los huesos de armadura ocultos.
 */
public final class RaceDetailsLayer {

    /**
     * Namespace of the resources the details textures are looked up in.
     */
    private static final String NS = "dragonminez";
    /** Cache de si cada textura de detalles existe en los recursos. */
    private static final Map<ResourceLocation, Boolean> EXISTS = new ConcurrentHashMap<>();

    private RaceDetailsLayer() {
    }

    /** Vacia la cache de texturas existentes. */
    public static void clearCache() {
        // After clearing, the next texture call asks the resource manager again, which picks up
        // details textures added since the first check.
        EXISTS.clear();
    }

    public static <T extends AbstractClientPlayer & GeoAnimatable> void render(
            GeoRenderLayer<T> layer, PoseStack pose, T player, BakedGeoModel model,
            MultiBufferSource buffers, RenderType base, float partial, int light, int overlay) {
        // Players for whom m_20145_ or m_5833_ is true get no details pass.
        if (player.m_20145_() || player.m_5833_()) {
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            return;
        }
        // A null texture means the race has no details overlay, so the model is not drawn again.
        ResourceLocation tex = texture(stats.getCharacter());
        if (tex == null) {
            return;
        }
        // Hidden bones are collected so that exactly those bones, and no others, are shown again
        // afterwards.
        List<GeoBone> hidden = new ArrayList<>();
        for (GeoBone bone : model.topLevelBones()) {
            hideArmor(bone, hidden);
        }
        // The finally block restores the bones even if the re-render throws; otherwise armour
        // would stay invisible on later frames.
        try {
            RenderType type = RenderType.m_110458_(tex);
            layer.getRenderer().reRender(model, pose, buffers, player, type,
                    buffers.m_6299_(type), partial, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            for (GeoBone bone : hidden) {
                bone.setHidden(false);
            }
            if (base != null) {
                buffers.m_6299_(base); // se vuelve a abrir el buffer del render base
            }
        }
    }

    /**
     * Oculta los huesos de armadura que esten visibles y los apunta en
     * {@code hidden} para poder mostrarlos de nuevo despues.
     */
    private static void hideArmor(GeoBone bone, List<GeoBone> hidden) {
        // Once an armour bone is hidden, its children are skipped, since hiding the parent covers
        // them. Bones that were already hidden are not recorded, so they stay hidden.
        if (bone.getName().startsWith("armor") && !bone.isHidden()) {
            bone.setHidden(true);
            hidden.add(bone);
            return;
        }
        for (GeoBone child : bone.getChildBones()) {
            hideArmor(child, hidden);
        }
    }

    /**
     * Example: race "Zorn" with no form or config model, gender on, gender "Female" and body type
     * 2 gives textures/entity/races/zorn/zorn_female_2_details.png. Null is returned for built-in,
     * empty or non-layered races, or when the file is missing.
     */
    static ResourceLocation texture(com.dragonminez.common.stats.character.Character character) {
        String race = character.getRaceName() == null ? "" : character.getRaceName().toLowerCase(Locale.ROOT);
        if (race.isEmpty() || SkinGathererProvider.isBuiltInRace(race)) {
            return null;
        }
        RaceCharacterConfig rc = ConfigManager.getRaceCharacter(race);
        if (rc == null || !Boolean.TRUE.equals(rc.getIsLayered())) {
            return null;
        }
        String key = "";
        // The model key priority is the active stack form's custom model, then the active form's,
        // then the race config's, and finally the race name itself.
        FormConfig.FormData stack = character.hasActiveStackForm() ? character.getActiveStackFormData() : null;
        FormConfig.FormData form = character.hasActiveForm() ? character.getActiveFormData() : null;
        if (stack != null && Boolean.TRUE.equals(stack.hasCustomModel()) && stack.getCustomModel() != null) {
            key = stack.getCustomModel();
        } else if (form != null && Boolean.TRUE.equals(form.hasCustomModel()) && form.getCustomModel() != null) {
            key = form.getCustomModel();
        }
        if (key.isEmpty() && rc.getCustomModel() != null) {
            key = rc.getCustomModel();
        }
        if (key.isEmpty()) {
            key = race;
        }
        // Any gender other than "female" (case-insensitive) maps to "_male"; races without gender
        // get no suffix.
        String gender = Boolean.TRUE.equals(rc.getHasGender())
                ? ("female".equalsIgnoreCase(character.getGender()) ? "_female" : "_male") : "";
        ResourceLocation loc = new ResourceLocation(NS, "textures/entity/races/" + race
                + "/" + key.toLowerCase(Locale.ROOT) + gender + "_" + character.getBodyType() + "_details.png");
        // Missing files are cached as false too, so a texture that appears later is ignored until
        // clearCache runs.
        return EXISTS.computeIfAbsent(loc,
                l -> Minecraft.m_91087_().m_91098_().m_213713_(l).isPresent())
                ? loc : null;
    }
}
