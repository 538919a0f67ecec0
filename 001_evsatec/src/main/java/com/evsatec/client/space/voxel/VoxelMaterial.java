package com.evsatec.client.space.voxel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Una textura de Minecraft usada para pintar los planetas cubicos: sprite de
 * cima y de costados, tinte de cada uno, luz propia y recorte.
 */
final class VoxelMaterial {
    /**
     * Ids come from this list's size at construction, so materials must be created in a fixed
     * order and never removed, or byId would map an id to a different material.
     */
    private static final List<VoxelMaterial> ALL = new ArrayList<>();

    /**
     * Indice 1-based en la lista de materiales.
     */
    final int id = ALL.size() + 1;
    /**
     * Sprites de la cima y de los costados.
     */
    final String top, side;
    /**
     * Blanco = sin tinte.
     */
    final int topTint, sideTint;
    /**
     * Se dibuja con luz propia.
     */
    final boolean glow;
    /**
     * Hojas: el sprite tiene huecos y se recorta.
     */
    final boolean cutout;

    private VoxelMaterial(String top, String side, int topTint, int sideTint, boolean glow, boolean cutout) {
        this.top = top;
        this.side = side;
        this.topTint = topTint;
        this.sideTint = sideTint;
        this.glow = glow;
        this.cutout = cutout;
        // The id field is set from the size before this add, so the first material gets id 1 and
        // sits at index 0.
        ALL.add(this);
    }

    static VoxelMaterial of(String sprite) {
        return new VoxelMaterial(sprite, sprite, 0xFFFFFF, 0xFFFFFF, false, false);
    }

    static VoxelMaterial of(String top, String side) {
        return new VoxelMaterial(top, side, 0xFFFFFF, 0xFFFFFF, false, false);
    }

    static VoxelMaterial tinted(String sprite, int tint) {
        return new VoxelMaterial(sprite, sprite, tint, tint, false, false);
    }

    /**
     * Pasto de verdad: la cima toma el tinte del pasto, los costados no.
     */
    static VoxelMaterial grass(String top, String side, int tint) {
        return new VoxelMaterial(top, side, tint, 0xFFFFFF, false, false);
    }

    static VoxelMaterial leaves(String sprite, int tint) {
        return new VoxelMaterial(sprite, sprite, tint, tint, false, true);
    }

    static VoxelMaterial glow(String sprite) {
        return new VoxelMaterial(sprite, sprite, 0xFFFFFF, 0xFFFFFF, true, false);
    }

    static VoxelMaterial glow(String top, String side) {
        return new VoxelMaterial(top, side, 0xFFFFFF, 0xFFFFFF, true, false);
    }

    /**
     * Brilla y ademas se tine.
     */
    static VoxelMaterial glowTinted(String sprite, int tint) {
        return new VoxelMaterial(sprite, sprite, tint, tint, true, false);
    }

    static List<VoxelMaterial> all() {
        // This is a read-only view of the live list, so materials created later also appear in it.
        return Collections.unmodifiableList(ALL);
    }

    static int count() {
        return ALL.size();
    }

    static VoxelMaterial byId(int id) {
        // Ids are 1-based. An id of 0, or one above count(), throws IndexOutOfBoundsException.
        return ALL.get(id - 1);
    }

    @Override
    public String toString() {
        // A material with different top and side sprites prints as "top/side".
        return top.equals(side) ? top : top + "/" + side;
    }
}
