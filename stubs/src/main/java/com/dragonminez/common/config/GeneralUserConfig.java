// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.config;

/** The player's own display settings. */
public class GeneralUserConfig {
    private Boolean firstPersonAnimated = true;
    private Boolean aura3DEntities = true;
    private Boolean transformationOutlines = true;
    private String hairPhysicsQuality = "HIGH";

    public Boolean getFirstPersonAnimated() { return firstPersonAnimated; }
    public void setFirstPersonAnimated(Boolean firstPersonAnimated) { this.firstPersonAnimated = firstPersonAnimated; }

    public Boolean getAura3DEntities() { return aura3DEntities; }
    public void setAura3DEntities(Boolean aura3DEntities) { this.aura3DEntities = aura3DEntities; }

    public Boolean getTransformationOutlines() { return transformationOutlines; }
    public void setTransformationOutlines(Boolean transformationOutlines) { this.transformationOutlines = transformationOutlines; }

    public String getHairPhysicsQuality() { return hairPhysicsQuality; }
    public void setHairPhysicsQuality(String hairPhysicsQuality) { this.hairPhysicsQuality = hairPhysicsQuality; }
}
