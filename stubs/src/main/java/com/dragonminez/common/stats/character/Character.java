// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.stats.character;

import com.dragonminez.common.config.ColorUtil;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import net.minecraft.world.entity.player.Player;

import java.util.Locale;

/** The player's character: race, look, and the active form and stack form. */
public class Character {
    private String race = "human";
    private String gender = "male";
    private int bodyType;
    private String bodyColor = "#FFD3B5";
    private float[] rgbBodyColor = ColorUtil.rgb("#FFD3B5");
    private String bodyColor2 = "#FFD3B5";
    private float[] rgbBodyColor2 = ColorUtil.rgb("#FFD3B5");
    private String bodyColor3 = "#FFD3B5";
    private String hairColor = "#1A1A1A";
    private float[] rgbHairColor = ColorUtil.rgb("#1A1A1A");
    private String eye1Color = "#1A1A1A";
    private float[] rgbEye1Color = ColorUtil.rgb("#1A1A1A");
    private String eye2Color = "#1A1A1A";
    private float[] rgbEye2Color = ColorUtil.rgb("#1A1A1A");
    private String auraColor = "#FFFFFF";
    private float[] rgbAuraColor = ColorUtil.rgb("#FFFFFF");
    private int eyesType;
    private int noseType;
    private int mouthType;
    private int tattooType;
    private int hairId;
    private String activeHeadBone = "hair";
    private boolean renderHairBase = true;
    private boolean armored;
    private boolean hasSaiyanTail;
    private String renderLogicKey = "";

    private String activeFormGroup = "";
    private String activeForm = "";
    private int activeFormItemDurationTicks;
    private String selectedFormGroup = "";
    private String activeStackFormGroup = "";
    private String activeStackForm = "";
    private int activeStackFormItemDurationTicks;
    private String selectedStackFormGroup = "";
    private final FormMasteries formMasteries = new FormMasteries();
    private final FormMasteries stackFormMasteries = new FormMasteries();

    // ---- race and look ----

    public String getRace() { return race; }
    public void setRace(String race) { this.race = race == null ? "" : race.toLowerCase(Locale.ROOT); }
    /** The race's registry name, lower case ("saiyan", "namekian", ...). */
    public String getRaceName() { return race; }

    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }

    public int getBodyType() { return bodyType; }
    public void setBodyType(int bodyType) { this.bodyType = bodyType; }

    public void setBodyColor(String hex) { this.bodyColor = hex; this.rgbBodyColor = ColorUtil.rgb(hex); }
    public float[] getRgbBodyColor() { return rgbBodyColor; }

    public String getBodyColor2() { return bodyColor2; }
    public void setBodyColor2(String hex) { this.bodyColor2 = hex; this.rgbBodyColor2 = ColorUtil.rgb(hex); }
    public float[] getRgbBodyColor2() { return rgbBodyColor2; }

    public void setBodyColor3(String hex) { this.bodyColor3 = hex; }

    public String getHairColor() { return hairColor; }
    public void setHairColor(String hex) { this.hairColor = hex; this.rgbHairColor = ColorUtil.rgb(hex); }
    public float[] getRgbHairColor() { return rgbHairColor; }

    public String getEye1Color() { return eye1Color; }
    public void setEye1Color(String hex) { this.eye1Color = hex; this.rgbEye1Color = ColorUtil.rgb(hex); }
    public float[] getRgbEye1Color() { return rgbEye1Color; }

    public String getEye2Color() { return eye2Color; }
    public void setEye2Color(String hex) { this.eye2Color = hex; this.rgbEye2Color = ColorUtil.rgb(hex); }
    public float[] getRgbEye2Color() { return rgbEye2Color; }

    public String getAuraColor() { return auraColor; }
    public void setAuraColor(String hex) { this.auraColor = hex; this.rgbAuraColor = ColorUtil.rgb(hex); }
    public float[] getRgbAuraColor() { return rgbAuraColor; }
    public void setRgbAuraColor(float[] rgb) { this.rgbAuraColor = rgb; }

    public void setEyesType(int type) { this.eyesType = type; }
    public void setNoseType(int type) { this.noseType = type; }
    public void setMouthType(int type) { this.mouthType = type; }
    public void setTattooType(int type) { this.tattooType = type; }
    public void setHairId(int hairId) { this.hairId = hairId; }
    public void setActiveHeadBone(String bone) { this.activeHeadBone = bone; }
    public void setRenderHairBase(boolean render) { this.renderHairBase = render; }
    public void setArmored(boolean armored) { this.armored = armored; }
    public boolean isHasSaiyanTail() { return hasSaiyanTail; }
    public void setHasSaiyanTail(boolean tail) { this.hasSaiyanTail = tail; }

    /** The key that picks the body renderer: the active form's custom model, else the race. */
    public String getRenderLogicKey() {
        FormConfig.FormData f = hasActiveStackForm() ? getActiveStackFormData() : null;
        if (f == null || f.getCustomModel() == null) f = hasActiveForm() ? getActiveFormData() : null;
        if (f != null && f.getCustomModel() != null && !f.getCustomModel().isEmpty()) return f.getCustomModel();
        return renderLogicKey == null || renderLogicKey.isEmpty() ? race : renderLogicKey;
    }

    // ---- regular form ----

    public boolean hasActiveForm() {
        return activeForm != null && !activeForm.isEmpty();
    }
    public String getActiveFormGroup() { return activeFormGroup; }
    public String getActiveForm() { return activeForm; }
    public void setActiveForm(String group, String form) {
        this.activeFormGroup = group == null ? "" : group;
        this.activeForm = form == null ? "" : form;
    }
    public FormConfig.FormData getActiveFormData() {
        return hasActiveForm() ? ConfigManager.getForm(race, activeFormGroup, activeForm) : null;
    }
    public int getActiveFormItemDurationTicks() { return activeFormItemDurationTicks; }
    public void setActiveFormItemDurationTicks(int ticks) { this.activeFormItemDurationTicks = ticks; }
    public String getSelectedFormGroup() { return selectedFormGroup; }
    public void clearActiveForm() {
        setActiveForm("", "");
        activeFormItemDurationTicks = 0;
    }

    // ---- stack form ----

    public boolean hasActiveStackForm() {
        return activeStackForm != null && !activeStackForm.isEmpty();
    }
    public String getActiveStackFormGroup() { return activeStackFormGroup; }
    public String getActiveStackForm() { return activeStackForm; }
    public void setActiveStackForm(String group, String form) {
        this.activeStackFormGroup = group == null ? "" : group;
        this.activeStackForm = form == null ? "" : form;
    }
    public FormConfig.FormData getActiveStackFormData() {
        return hasActiveStackForm() ? ConfigManager.getStackForm(activeStackFormGroup, activeStackForm) : null;
    }
    public int getActiveStackFormItemDurationTicks() { return activeStackFormItemDurationTicks; }
    public void setActiveStackFormItemDurationTicks(int ticks) { this.activeStackFormItemDurationTicks = ticks; }
    public String getSelectedStackFormGroup() { return selectedStackFormGroup; }

    /**
     * Takes the stack form off. {@code silent} skips the message to the player; the stand-in sends
     * no message either way.
     */
    public void clearActiveStackForm(Player player, boolean silent) {
        setActiveStackForm("", "");
        activeStackFormItemDurationTicks = 0;
    }
    public FormMasteries getStackFormMasteries() { return stackFormMasteries; }

    public void copyFrom(Character o) {
        race = o.race;
        gender = o.gender;
        bodyType = o.bodyType;
        bodyColor = o.bodyColor;
        rgbBodyColor = o.rgbBodyColor;
        bodyColor2 = o.bodyColor2;
        rgbBodyColor2 = o.rgbBodyColor2;
        bodyColor3 = o.bodyColor3;
        hairColor = o.hairColor;
        rgbHairColor = o.rgbHairColor;
        eye1Color = o.eye1Color;
        rgbEye1Color = o.rgbEye1Color;
        eye2Color = o.eye2Color;
        rgbEye2Color = o.rgbEye2Color;
        auraColor = o.auraColor;
        rgbAuraColor = o.rgbAuraColor;
        eyesType = o.eyesType;
        noseType = o.noseType;
        mouthType = o.mouthType;
        tattooType = o.tattooType;
        hairId = o.hairId;
        activeHeadBone = o.activeHeadBone;
        renderHairBase = o.renderHairBase;
        armored = o.armored;
        hasSaiyanTail = o.hasSaiyanTail;
        renderLogicKey = o.renderLogicKey;
        activeFormGroup = o.activeFormGroup;
        activeForm = o.activeForm;
        activeFormItemDurationTicks = o.activeFormItemDurationTicks;
        selectedFormGroup = o.selectedFormGroup;
        activeStackFormGroup = o.activeStackFormGroup;
        activeStackForm = o.activeStackForm;
        activeStackFormItemDurationTicks = o.activeStackFormItemDurationTicks;
        selectedStackFormGroup = o.selectedStackFormGroup;
        formMasteries.copyFrom(o.formMasteries);
        stackFormMasteries.copyFrom(o.stackFormMasteries);
    }
}
