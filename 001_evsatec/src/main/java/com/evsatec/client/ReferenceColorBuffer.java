/*
 * Recolors and relights an entity's model while it has an active reference transformation
 * playback. For each of five channels it resolves the old form's color and the new form's color,
 * then interpolates between them with the scene's morph tracks. It then pushes the eyes, and under
 * ReferenceAura.ultra every channel, toward white. The returned wrapper picks a channel from each
 * render type's text and hands back a Tint that overwrites vertex colors and raises light values
 * toward 240 by a glow amount. Render types that match no channel pass through untouched.
 */
package com.evsatec.client;

import com.evsatec.fx.ReferenceScenes;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public final class ReferenceColorBuffer {
    private ReferenceColorBuffer() {}

    /**
     * Returns source itself when the entity has no entry in ReferenceTransformClient.ACTIVE or has
     * no stats, so callers can wrap unconditionally. Colors are computed once, for the given
     * partial tick, and captured by the returned lambda; a wrapper therefore reflects only the
     * moment it was built.
     */
    public static MultiBufferSource wrap(MultiBufferSource source, Entity entity, float partial, boolean hairOnly) {
        ReferenceTransformClient.Playback p = ReferenceTransformClient.ACTIVE.get(entity.m_19879_());
        if (p == null) return source;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, entity).orElse(null);
        if (stats == null) return source;
        Character c = stats.getCharacter();
        FormConfig.FormData old = form(c, p.message.stack, p.message.oldGroup, p.message.oldForm);
        FormConfig.FormData next = form(c, p.message.stack, p.message.group, p.message.form);
        // In stack mode the character's active form sits under the old and new stack forms as a
        // base layer; otherwise there is no base layer.
        FormConfig.FormData base = p.message.stack ? c.getActiveFormData() : null;
        ReferenceScenes.Phase phase = p.phase(partial);
        // Channels: 0 hair, 1 eye 1, 2 eye 2, 3 body layer 1, 4 body layer 2
        float[][] colors = {
            blend(resolve(c.getRgbHairColor(), base, old, FormConfig.FormData::getHairColor, FormConfig.FormData::getRgbHairColor),
                resolve(c.getRgbHairColor(), base, next, FormConfig.FormData::getHairColor, FormConfig.FormData::getRgbHairColor),
                p.scene.track("morph", "cabelo", phase, 0)),
            blend(resolve(c.getRgbEye1Color(), base, old, FormConfig.FormData::getEye1Color, FormConfig.FormData::getRgbEye1Color),
                resolve(c.getRgbEye1Color(), base, next, FormConfig.FormData::getEye1Color, FormConfig.FormData::getRgbEye1Color),
                p.scene.track("morph", "olhos", phase, 0)),
            blend(resolve(c.getRgbEye2Color(), base, old, FormConfig.FormData::getEye2Color, FormConfig.FormData::getRgbEye2Color),
                resolve(c.getRgbEye2Color(), base, next, FormConfig.FormData::getEye2Color, FormConfig.FormData::getRgbEye2Color),
                p.scene.track("morph", "olhos", phase, 0)),
            blend(resolve(c.getRgbBodyColor(), base, old, FormConfig.FormData::getBodyColor1, FormConfig.FormData::getRgbBodyColor1),
                resolve(c.getRgbBodyColor(), base, next, FormConfig.FormData::getBodyColor1, FormConfig.FormData::getRgbBodyColor1),
                p.scene.track("morph", "pele", phase, 0)),
            blend(resolve(c.getRgbBodyColor2(), base, old, FormConfig.FormData::getBodyColor2, FormConfig.FormData::getRgbBodyColor2),
                resolve(c.getRgbBodyColor2(), base, next, FormConfig.FormData::getBodyColor2, FormConfig.FormData::getRgbBodyColor2),
                p.scene.track("morph", "pele", phase, 0))
        };
        // The olhosBranco track fades both eye channels toward white, and the wrapper below also
        // uses it as their glow.
        double white = p.scene.track("morph", "olhosBranco", phase, 0);
        colors[1] = blend(colors[1], new float[] {1, 1, 1}, white);
        colors[2] = blend(colors[2], new float[] {1, 1, 1}, white);
        // The luz track is clamped to 0..1 and counts only when ReferenceAura.ultra holds for this
        // scene. At 1 every channel moves 25% toward white, e.g. a component of 0.2 becomes 0.4.
        double luz = ReferenceAura.ultra(p.scene) ? Math.max(0, Math.min(1, p.scene.track("morph", "luz", phase, 0))) : 0;
        if (luz > 0) {
            for (int i = 0; i < colors.length; i++) colors[i] = blend(colors[i], new float[] {1, 1, 1}, luz * 0.25);
        }
        double skinGlow = luz;
        return type -> {
            // Pick the color channel from the texture path of the render type
            String texture = type.toString();
            int channel = -1;
            // Checks run in order, so hairOnly or a path containing "hair" wins over everything
            // else, and an eye texture ending in _3 takes the hair color rather than an eye color.
            if (hairOnly || texture.contains("hair") || texture.matches(".*eye_[0-9]+_3\\.png.*")) channel = 0;
            else if (texture.matches(".*eye_[0-9]+_1\\.png.*")) channel = 1;
            else if (texture.matches(".*eye_[0-9]+_2\\.png.*")) channel = 2;
            else if (texture.contains("_layer1.png")) channel = 3;
            else if (texture.contains("_layer2.png")) channel = 4;
            VertexConsumer out = source.m_6299_(type);
            // Eye channels glow by the larger of luz and the eye-whitening value, while other
            // channels glow by luz alone. Render types with no channel get the raw consumer.
            return channel < 0 ? out : new Tint(out, colors[channel], Math.max(skinGlow, channel == 1 || channel == 2 ? white : 0));
        };
    }

    private static FormConfig.FormData form(Character c,
                                            boolean stack,
                                            String group,
                                            String name) {
        // A missing or empty group or name yields null, which resolve treats as no override. Stack
        // forms are looked up without a race, and normal forms by the character's race.
        if (group == null || group.isEmpty() || name == null || name.isEmpty()) return null;
        return stack ? ConfigManager.getStackForm(group, name)
            : ConfigManager.getForm(c.getRaceName(), group, name);
    }

    /**
     * Starts from the character's own color, then lets base and then form override it in that
     * order, so form wins when both apply. A layer counts only if its color name is non-empty and
     * is not "none" in any letter case. For example, base naming a color while form names "None"
     * yields base's RGB array.
     */
    private static float[] resolve(float[] fallback,
                                   FormConfig.FormData base,
                                   FormConfig.FormData form,
                                   Function<FormConfig.FormData, String> name,
                                   Function<FormConfig.FormData, float[]> rgb) {
        float[] value = fallback;
        for (FormConfig.FormData f : new FormConfig.FormData[] {base, form}) {
            if (f == null) continue;
            String s = name.apply(f);
            if (s != null && !s.isEmpty() && !s.equalsIgnoreCase("none")) value = rgb.apply(f);
        }
        return value;
    }

    /**
     * Interpolates each of the first three components with ReferenceScenes.lerp and returns a new
     * array, so neither input is written.
     */
    private static float[] blend(float[] a,
                                 float[] b,
                                 double t) {
        return new float[] {
            (float) ReferenceScenes.lerp(a[0], b[0], t),
            (float) ReferenceScenes.lerp(a[1], b[1], t),
            (float) ReferenceScenes.lerp(a[2], b[2], t)
        };
    }

    /**
     * Forwards each call to out but returns itself from the chained calls, so later calls in a
     * chain still pass through the tint.
     */
    private record Tint(VertexConsumer out, float[] rgb, double glow) implements VertexConsumer {
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            out.m_5483_(x, y, z);
            return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // The incoming r, g and b are ignored and replaced by the channel color scaled to
            // 0..255 with rounding, e.g. 0.5 gives 128; alpha is kept.
            out.m_6122_(Math.round(rgb[0] * 255), Math.round(rgb[1] * 255), Math.round(rgb[2] * 255), a);
            return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) {
            out.m_7421_(u, v);
            return this;
        }

        @Override public VertexConsumer m_7122_(int u, int v) {
            out.m_7122_(u, v);
            return this;
        }

        @Override public VertexConsumer m_7120_(int u, int v) {
            // Both light values move toward 240 by glow. With glow 0.5 an input of 0 becomes 120,
            // and glow 0 leaves both unchanged.
            out.m_7120_((int) ReferenceScenes.lerp(u, 240, glow), (int) ReferenceScenes.lerp(v, 240, glow));
            return this;
        }

        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            out.m_5601_(x, y, z);
            return this;
        }

        @Override public void m_5752_() {
            out.m_5752_();
        }

        @Override public void m_7404_(int r, int g, int b, int a) {
            // Same color override as the chained setter above, for the variant that returns
            // nothing.
            out.m_7404_(Math.round(rgb[0] * 255), Math.round(rgb[1] * 255), Math.round(rgb[2] * 255), a);
        }

        @Override public void m_141991_() {
            out.m_141991_();
        }
    }
}
