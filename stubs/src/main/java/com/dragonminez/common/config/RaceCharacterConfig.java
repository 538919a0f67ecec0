// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.config;

/** A race's character settings: its default look, model and aura. */
public class RaceCharacterConfig {
    private final String race;
    private String auraType = "";
    private String customModel;
    private Boolean hasGender = true;
    private Boolean isLayered = false;
    private Boolean hasSaiyanTail = false;
    private Float[] defaultModelScaling = {0.9375F, 0.9375F, 0.9375F};
    private Integer defaultEyesType = 0;
    private Integer defaultNoseType = 0;
    private Integer defaultMouthType = 0;
    private Integer defaultTattooType = 0;
    private String defaultBodyColor2 = "";
    private String defaultBodyColor3 = "";

    public RaceCharacterConfig(String race) {
        this.race = race;
    }

    public String getRace() { return race; }

    public String getAuraType() { return auraType; }
    public void setAuraType(String auraType) { this.auraType = auraType; }

    public String getCustomModel() { return customModel; }
    public void setCustomModel(String customModel) { this.customModel = customModel; }

    public Boolean getHasGender() { return hasGender; }

    public Boolean getIsLayered() { return isLayered; }

    public Boolean getHasSaiyanTail() { return hasSaiyanTail; }
    public void setHasSaiyanTail(Boolean hasSaiyanTail) { this.hasSaiyanTail = hasSaiyanTail; }

    public Float[] getDefaultModelScaling() { return defaultModelScaling; }

    public Integer getDefaultEyesType() { return defaultEyesType; }
    public Integer getDefaultNoseType() { return defaultNoseType; }
    public Integer getDefaultMouthType() { return defaultMouthType; }
    public Integer getDefaultTattooType() { return defaultTattooType; }
    public String getDefaultBodyColor2() { return defaultBodyColor2; }
    public String getDefaultBodyColor3() { return defaultBodyColor3; }
}
