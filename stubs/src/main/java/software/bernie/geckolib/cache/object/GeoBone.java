// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.state.BoneSnapshot;

/** A bone of a baked model: its cubes, child bones and live transform (rotation in radians). */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();

    private BoneSnapshot initialSnapshot;
    private boolean hidden;
    private boolean childrenHidden;

    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private float positionX, positionY, positionZ;
    private float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;

    private boolean positionChanged, rotationChanged, scaleChanged;

    /**
     * This takes only a parent and a name, while GeckoLib's constructor also takes the bone's
     * mirror, inflation and render flags.
     */
    public GeoBone(@Nullable GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Nullable
    public GeoBone getParent() {
        return this.parent;
    }

    public List<GeoBone> getChildBones() {
        return this.children;
    }

    public List<GeoCube> getCubes() {
        return this.cubes;
    }

    public float getRotX() { return this.rotX; }
    public float getRotY() { return this.rotY; }
    public float getRotZ() { return this.rotZ; }
    public float getPosX() { return this.positionX; }
    public float getPosY() { return this.positionY; }
    public float getPosZ() { return this.positionZ; }
    public float getScaleX() { return this.scaleX; }
    public float getScaleY() { return this.scaleY; }
    public float getScaleZ() { return this.scaleZ; }
    public float getPivotX() { return this.pivotX; }
    public float getPivotY() { return this.pivotY; }
    public float getPivotZ() { return this.pivotZ; }

    public void setRotX(float value) { this.rotX = value; markRotationAsChanged(); }
    public void setRotY(float value) { this.rotY = value; markRotationAsChanged(); }
    public void setRotZ(float value) { this.rotZ = value; markRotationAsChanged(); }
    public void setPosX(float value) { this.positionX = value; markPositionAsChanged(); }
    public void setPosY(float value) { this.positionY = value; markPositionAsChanged(); }
    public void setPosZ(float value) { this.positionZ = value; markPositionAsChanged(); }
    public void setScaleX(float value) { this.scaleX = value; markScaleAsChanged(); }
    public void setScaleY(float value) { this.scaleY = value; markScaleAsChanged(); }
    public void setScaleZ(float value) { this.scaleZ = value; markScaleAsChanged(); }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        setChildrenHidden(hidden);
    }

    public boolean isHidingChildren() {
        return this.childrenHidden;
    }

    public void setChildrenHidden(boolean hideChildren) {
        this.childrenHidden = hideChildren;
    }

    public void markRotationAsChanged() { this.rotationChanged = true; }
    public void markPositionAsChanged() { this.positionChanged = true; }
    public void markScaleAsChanged() { this.scaleChanged = true; }
    public boolean hasRotationChanged() { return this.rotationChanged; }
    public boolean hasPositionChanged() { return this.positionChanged; }
    public boolean hasScaleChanged() { return this.scaleChanged; }

    public void resetStateChanges() {
        this.rotationChanged = false;
        this.positionChanged = false;
        this.scaleChanged = false;
    }

    /** Remembers the current transform as the bone's rest pose. */
    public void saveInitialSnapshot() {
        if (this.initialSnapshot == null) this.initialSnapshot = new BoneSnapshot(this);
    }

    /** The rest pose; taken from the current transform on first use. */
    public BoneSnapshot getInitialSnapshot() {
        // Taking the snapshot here means this stub never returns null, while GeckoLib's
        // getInitialSnapshot only returns the field, which stays null until saveInitialSnapshot
        // has run.
        saveInitialSnapshot();
        return this.initialSnapshot;
    }

    @Override
    public String toString() {
        return "GeoBone[" + this.name + "]";
    }
}
