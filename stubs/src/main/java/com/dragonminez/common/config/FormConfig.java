// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A group of forms (a race's transformation line or a stack-form line), kept by form name in order. */
public class FormConfig {
    private final String groupName;
    private final Map<String, FormData> forms = new LinkedHashMap<>();

    public FormConfig(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public FormConfig add(FormData data) {
        forms.put(data.getName().toLowerCase(java.util.Locale.ROOT), data);
        return this;
    }

    public FormData getForm(String name) {
        return name == null ? null : forms.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    public List<FormData> getForms() {
        return new ArrayList<>(forms.values());
    }

    /** The form after {@code name} in this group, or the first when {@code name} is null or empty. */
    public FormData getNextForm(String name) {
        List<FormData> list = getForms();
        if (name == null || name.isEmpty()) return list.isEmpty() ? null : list.get(0);
        for (int i = 0; i < list.size() - 1; i++) {
            if (list.get(i).getName().equalsIgnoreCase(name)) return list.get(i + 1);
        }
        return null;
    }

    /** One form: its look (colours, aura, model) and its unlock rule. */
    public static class FormData {
        private String name;
        private Integer unlockOnSkillLevel = 1;
        private String hairColor = "";
        private float[] rgbHairColor;
        private String eye1Color = "";
        private float[] rgbEye1Color;
        private String eye2Color = "";
        private float[] rgbEye2Color;
        private String bodyColor1 = "";
        private float[] rgbBodyColor1;
        private String bodyColor2 = "";
        private float[] rgbBodyColor2;
        private String auraColor = "";
        private float[] rgbAuraColor;
        private String auraType = "";
        private boolean extraAura;
        private int extraAuraLayer;
        private String extraAuraType = "";
        private String extraAuraColor = "";
        private float[] rgbExtraAuraColor;
        private Boolean customModel = false;
        private String customModelName;
        private OutlineShader outlineShader = new OutlineShader();
        private boolean keepBaseFormHeadBones;
        private Float[] modelScaling = {0.9375F, 0.9375F, 0.9375F};

        public FormData() {
        }

        public FormData(String name) {
            this.name = name;
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public Integer getUnlockOnSkillLevel() { return unlockOnSkillLevel; }
        public void setUnlockOnSkillLevel(Integer level) { this.unlockOnSkillLevel = level; }

        public String getHairColor() { return hairColor; }
        public void setHairColor(String hex) { this.hairColor = hex; this.rgbHairColor = ColorUtil.rgb(hex); }
        public float[] getRgbHairColor() { return rgbHairColor; }

        public String getEye1Color() { return eye1Color; }
        public void setEye1Color(String hex) { this.eye1Color = hex; this.rgbEye1Color = ColorUtil.rgb(hex); }
        public float[] getRgbEye1Color() { return rgbEye1Color; }

        public String getEye2Color() { return eye2Color; }
        public void setEye2Color(String hex) { this.eye2Color = hex; this.rgbEye2Color = ColorUtil.rgb(hex); }
        public float[] getRgbEye2Color() { return rgbEye2Color; }

        public String getBodyColor1() { return bodyColor1; }
        public float[] getRgbBodyColor1() { return rgbBodyColor1; }

        public String getBodyColor2() { return bodyColor2; }
        public void setBodyColor2(String hex) { this.bodyColor2 = hex; this.rgbBodyColor2 = ColorUtil.rgb(hex); }
        public float[] getRgbBodyColor2() { return rgbBodyColor2; }

        public String getAuraColor() { return auraColor; }
        public void setAuraColor(String hex) { this.auraColor = hex; }
        public float[] getRgbAuraColor() { return rgbAuraColor; }
        public void setRgbAuraColor(float[] rgb) { this.rgbAuraColor = rgb; }

        public String getAuraType() { return auraType; }
        public void setAuraType(String type) { this.auraType = type; }

        public boolean hasExtraAura() { return extraAura; }
        public int getExtraAuraLayer() { return extraAuraLayer; }
        public void setExtraAuraLayer(int layer) { this.extraAuraLayer = layer; }
        public String getExtraAuraType() { return extraAuraType; }
        public void setExtraAuraType(String type) { this.extraAuraType = type; }
        public String getExtraAuraColor() { return extraAuraColor; }
        public void setExtraAuraColor(String hex) { this.extraAuraColor = hex; }
        public float[] getRgbExtraAuraColor() { return rgbExtraAuraColor; }
        public void setRgbExtraAuraColor(float[] rgb) { this.rgbExtraAuraColor = rgb; }

        public Boolean hasCustomModel() { return customModel; }
        public String getCustomModel() { return customModelName; }
        public void setCustomModel(String model) { this.customModelName = model; this.customModel = model != null && !model.isEmpty(); }

        public OutlineShader getOutlineShader() { return outlineShader; }
        public boolean isKeepBaseFormHeadBones() { return keepBaseFormHeadBones; }
        public Float[] getModelScaling() { return modelScaling; }
    }

    /** The outline drawn around a transformed player. */
    public static class OutlineShader {
        private boolean enabled;
        private String color = "";

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public String getColor() { return color; }
        public void setColor(String color) { this.color = color; }
    }
}
