// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/** A part of an entity model: a pose (offset and rotation), visibility and named children. */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    private float xScale = 1.0F;
    private float yScale = 1.0F;
    private float zScale = 1.0F;
    public boolean f_104207_ = true;
    private final Map<String, ModelPart> children;
    private final float[] initialPose;

    /**
     * The game's constructor takes a list of cubes and the children and sets no offset; here the
     * part has no cubes, and x, y, z become its offset and, with zero rotation, the pose that
     * m_233569_ restores.
     */
    public ModelPart(Map<String, ModelPart> children, float x, float y, float z) {
        this.children = new LinkedHashMap<>(children);
        this.f_104200_ = x;
        this.f_104201_ = y;
        this.f_104202_ = z;
        this.initialPose = new float[] {x, y, z, 0.0F, 0.0F, 0.0F};
    }

    public ModelPart m_171324_(String name) {
        ModelPart part = children.get(name);
        if (part == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return part;
    }

    public void m_233569_() {
        f_104200_ = initialPose[0];
        f_104201_ = initialPose[1];
        f_104202_ = initialPose[2];
        f_104203_ = initialPose[3];
        f_104204_ = initialPose[4];
        f_104205_ = initialPose[5];
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public void m_104315_(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
    }

    public void m_171327_(float xRot, float yRot, float zRot) {
        f_104203_ = xRot;
        f_104204_ = yRot;
        f_104205_ = zRot;
    }

    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            pose.m_252781_(new org.joml.Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            pose.m_85841_(xScale, yScale, zScale);
        }
    }

    /** Draws the part and its children (the stand-in has no cubes, so nothing reaches the buffer). */
    public void m_104306_(PoseStack pose, VertexConsumer consumer, int light, int overlay,
                          float r, float g, float b, float a) {
        if (!f_104207_) {
            return;
        }
        pose.m_85836_();
        m_104299_(pose);
        for (ModelPart child : children.values()) {
            child.m_104306_(pose, consumer, light, overlay, r, g, b, a);
        }
        pose.m_85849_();
    }
}
