// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.core.state;

import software.bernie.geckolib.cache.object.GeoBone;

/** A copy of a bone's transform at one moment. */
public class BoneSnapshot {
    private final GeoBone bone;
    private final float scaleX, scaleY, scaleZ;
    private final float offsetX, offsetY, offsetZ;
    /**
     * Only the nine transform values are copied; GeckoLib's snapshot also records whether each
     * channel is animating and the tick it started, which this stub lacks.
     */
    private final float rotX, rotY, rotZ;

    public BoneSnapshot(GeoBone bone) {
        this.bone = bone;
        this.scaleX = bone.getScaleX();
        this.scaleY = bone.getScaleY();
        this.scaleZ = bone.getScaleZ();
        this.offsetX = bone.getPosX();
        this.offsetY = bone.getPosY();
        this.offsetZ = bone.getPosZ();
        this.rotX = bone.getRotX();
        this.rotY = bone.getRotY();
        this.rotZ = bone.getRotZ();
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public float getScaleZ() {
        return this.scaleZ;
    }

    public float getOffsetX() {
        return this.offsetX;
    }

    public float getOffsetY() {
        return this.offsetY;
    }

    public float getOffsetZ() {
        return this.offsetZ;
    }

    public float getRotX() {
        return this.rotX;
    }

    public float getRotY() {
        return this.rotY;
    }

    public float getRotZ() {
        return this.rotZ;
    }
}
