package com.evsatec.client.space.voxel;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Esfera cubica ya armada. Los vertices van en 7 grupos: uno por direccion de
 * cara (+x -x +y -y +z -z), para iluminarlos por separado, y uno con los
 * materiales de luz propia.
 *
 * Se sube a la GPU de a una pieza por vez, de hasta PIECE vertices cada una,
 * con lo que un planeta grande no se come un cuadro entero.
 */
public final class VoxelMesh {
    /**
     * Vertices maximos por VertexBuffer.
     */
    static final int PIECE = 20_000;
    /**
     * Normales unitarias de cada grupo de caras (+x -x +y -y +z -z).
     */
    private static final float[][] AXES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * start and count are vertex indexes into one group. The float offset is start * STRIDE.
     */
    private record Piece(int group, int start, int count) {
    }

    /**
     * Datos armados, a la espera de subirse. null cuando ya no hay nada que
     * subir o la malla se cerro.
     */
    @Nullable private VoxelMeshData data;
    private final List<Piece> pieces = new ArrayList<>();
    /**
     * VertexBuffers ya subidos, por grupo.
     */
    private final List<VertexBuffer>[] buffers;
    private final int[] counts;

    private final float outer;
    private final int level;
    private final int vertices;
    private final long buildNanos;
    private int uploaded;
    private boolean closed;
    /**
     * Ultimo dibujo en ms; VoxelPlanets.evict lo usa para devolver memoria de
     * planetas que no se miran.
     */
    long lastUsed;

    VoxelMesh(VoxelMeshData data) {
        this.data = data;
        this.buffers = new List[VoxelMeshData.GROUPS];
        // The counts are copied because the data arrays are freed group by group during upload,
        // while drawing and hasGlow still need the counts.
        this.counts = data.counts.clone();
        this.outer = data.outer;
        this.level = data.level;
        this.vertices = data.totalVertices();
        this.buildNanos = data.buildNanos;
        this.lastUsed = System.currentTimeMillis();
        for (int g = 0; g < VoxelMeshData.GROUPS; g++) {
            buffers[g] = new ArrayList<>(1);
            // A group of 45,000 vertices gives pieces of 20,000, 20,000 and 5,000. An empty group
            // gets no piece.
            for (int start = 0; start < counts[g]; start += PIECE)
                pieces.add(new Piece(g, start, Math.min(PIECE, counts[g] - start)));
        }
    }

    public float outer() {
        return outer;
    }

    public int level() {
        return level;
    }

    public int vertices() {
        return vertices;
    }

    public boolean hasGlow() {
        return counts[VoxelMeshData.GLOW] > 0;
    }

    long buildNanos() {
        return buildNanos;
    }

    /**
     * Bytes aproximados de VRAM que ocupa ya subida (24 bytes por vertice:
     * pos+uv+color).
     */
    long gpuBytes() {
        return vertices * 24L;
    }

    /**
     * Todos los grupos ya en la GPU.
     */
    public boolean ready() {
        // A mesh whose groups are all empty has no pieces and is ready at once. A closed mesh is
        // never ready, so every draw method does nothing after close.
        return !closed && uploaded >= pieces.size();
    }

    /**
     * Sube la siguiente pieza usando el BufferBuilder compartido. Solo desde
     * el hilo de render. Devuelve los vertices subidos, 0 si no quedaba nada.
     */
    int uploadNext(BufferBuilder builder) {
        RenderSystem.assertOnRenderThread();
        var d = data;
        if (closed || d == null || uploaded >= pieces.size())
            return 0;
        // The index moves forward before the upload, so a piece that throws is not retried. The
        // caller closes the mesh instead.
        var piece = pieces.get(uploaded++);
        var v = d.verts[piece.group];
        int[] c = d.colors[piece.group];

        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        int end = piece.start + piece.count;
        for (int i = piece.start; i < end; i++) {
            // Colors are packed RGBA with red in the top byte and alpha in the low byte.
            int o = i * VoxelMeshData.STRIDE, col = c[i];
            builder.m_5483_(v[o], v[o + 1], v[o + 2]).m_7421_(v[o + 3], v[o + 4]).m_6122_(col >>> 24 & 0xFF,
                    col >>> 16 & 0xFF, col >>> 8 & 0xFF, col & 0xFF).m_5752_();
        }
        var rendered = builder.m_231175_();
        var vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try {
            vb.m_85921_(); // bind
            vb.m_231221_(rendered); // sube
        } catch (Throwable t) {
            vb.close();
            throw t;
        } finally {
            VertexBuffer.m_85931_();
        }
        buffers[piece.group].add(vb);
        // The group's CPU arrays are freed only after its last piece is uploaded. Earlier pieces
        // of the same group still read from them.
        if (end >= counts[piece.group]) {
            // grupo completo, libera CPU
            d.verts[piece.group] = null;
            d.colors[piece.group] = null;
        }
        if (uploaded >= pieces.size())
            this.data = null; // todo subido
        return piece.count;
    }

    /**
     * Dibuja la parte iluminada del planeta. Cada grupo de caras tiene una
     * normal fija; se rota con la pose del planeta y su producto punto con la
     * luz da el brillo del grupo.
     *
     * @param light  direccion del sol (unitaria)
     * @param base   iluminacion base
     * @param slope  cuanto suma el producto punto
     * @param min    piso para que nunca caiga a negro total del lado oscuro
     */
    public void drawLit(Matrix4f modelView, Matrix4f proj, Quaternionf rot, Vector3f light, float r, float g, float b,
            float a, float base, float slope, float min) {
        if (!ready())
            return;
        var n = new Vector3f();
        // Only the six face groups are drawn here. The glow group at index 6 is drawn by drawGlow.
        for (int i = 0; i < 6; i++) {
            if (buffers[i].isEmpty())
                continue;
            // normal de la cara rotada con el planeta
            n.set(AXES[i][0], AXES[i][1], AXES[i][2]);
            rot.transform(n);
            // Brightness is clamped into [min, 1]. For example, base 0.6, slope 0.5 and a dot of
            // -1 give 0.1, which is then raised to min if min is higher.
            float k = Math.max(min, Math.min(1f, base + slope * n.dot(light)));
            RenderSystem.setShaderColor(r * k, g * k, b * k, a);
            drawGroup(i, modelView, proj);
        }
        // Shader color is global state, so it is reset to keep later draws from being tinted.
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Dibuja los materiales con luz propia, sin iluminacion direccional.
     */
    public void drawGlow(Matrix4f modelView, Matrix4f proj, float r, float g, float b, float a) {
        if (!ready() || buffers[VoxelMeshData.GLOW].isEmpty())
            return;
        RenderSystem.setShaderColor(r, g, b, a);
        drawGroup(VoxelMeshData.GLOW, modelView, proj);
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Dibuja todos los grupos sin sombreado.
     */
    public void drawAll(Matrix4f modelView, Matrix4f proj) {
        if (!ready())
            return;
        for (int g = 0; g < VoxelMeshData.GROUPS; g++) {
            drawGroup(g, modelView, proj);
        }
    }

    /**
     * Dibuja las piezas de un grupo y suma sus vertices a las estadisticas.
     */
    private void drawGroup(int g, Matrix4f modelView, Matrix4f proj) {
        for (var vb : buffers[g]) {
            vb.m_85921_(); // bind
            vb.m_253207_(modelView, proj, RenderSystem.getShader());
        }
        // vertices por cuadro
        VoxelPlanets.countDrawn(counts[g]);
    }

    void close() {
        // closed is set first so ready() turns false. The cleared lists make a second close do
        // nothing.
        closed = true;
        data = null;
        for (var list : buffers) {
            for (var vb : list)
                vb.close();
            list.clear();
        }
    }
}
