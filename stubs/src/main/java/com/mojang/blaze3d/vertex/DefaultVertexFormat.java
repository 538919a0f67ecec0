// Stand-in for the game (client side): only what the mod calls.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;

public class DefaultVertexFormat {
    /**
     * Elements carry only a name and a component count, with no data type or byte size as the
     * game's elements have.
     */
    private static final VertexFormatElement POSITION = new VertexFormatElement("Position", 3);
    private static final VertexFormatElement COLOR = new VertexFormatElement("Color", 4);
    public static final VertexFormatElement f_85806_ = new VertexFormatElement("UV0", 2);
    private static final VertexFormatElement UV1 = new VertexFormatElement("UV1", 2);
    private static final VertexFormatElement UV2 = new VertexFormatElement("UV2", 2);
    private static final VertexFormatElement NORMAL = new VertexFormatElement("Normal", 3);

    public static final VertexFormat f_85812_ = new VertexFormat("new_entity",
            ImmutableList.of(POSITION, COLOR, f_85806_, UV1, UV2, NORMAL));
    public static final VertexFormat f_85814_ = new VertexFormat("position", ImmutableList.of(POSITION));
    public static final VertexFormat f_85815_ = new VertexFormat("position_color", ImmutableList.of(POSITION, COLOR));
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex", ImmutableList.of(POSITION, f_85806_));
    public static final VertexFormat f_85819_ = new VertexFormat("position_tex_color", ImmutableList.of(POSITION, f_85806_, COLOR));
}
