// Stand-in for the game (client side): only what the mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
    private final String usage;
    private final int count;

    public VertexFormatElement(String usage, int count) {
        this.usage = usage;
        this.count = count;
    }

    @Override
    public String toString() {
        return count + "," + usage;
    }
}
