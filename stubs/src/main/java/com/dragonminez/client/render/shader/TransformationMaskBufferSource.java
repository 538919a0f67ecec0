// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.shader;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A buffer source that passes everything to the one it wraps and, while mask capture is on,
 * notes the render types drawn (they make the mask of the transformation post-effect).
 */
public class TransformationMaskBufferSource implements MultiBufferSource {
    private final MultiBufferSource delegate;
    private final Set<RenderType> captured = new LinkedHashSet<>();
    private boolean maskCaptureEnabled;

    public TransformationMaskBufferSource(MultiBufferSource delegate) {
        this.delegate = delegate;
    }

    public void setMaskCaptureEnabled(boolean enabled) {
        this.maskCaptureEnabled = enabled;
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        if (maskCaptureEnabled) captured.add(type);
        return delegate.m_6299_(type);
    }
}
