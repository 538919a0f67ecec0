// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.material;

/** A map colour: an id and an RGB value (grey where the stand-in knows no colour for it). */
public class MapColor {
    public static final MapColor f_283748_ = new MapColor(1, 0x808080);
    public static final MapColor f_283750_ = new MapColor(2, 0xD87F33);
    public static final MapColor f_283757_ = new MapColor(3, 0xFAEE4D);
    public static final MapColor f_283772_ = new MapColor(4, 0x808080);
    public static final MapColor f_283808_ = new MapColor(6, 0x000000);
    public static final MapColor f_283818_ = new MapColor(7, 0x808080);
    public static final MapColor f_283819_ = new MapColor(8, 0x808080);
    public static final MapColor f_283821_ = new MapColor(9, 0x5CDBD5);
    public static final MapColor f_283825_ = new MapColor(10, 0x8F7748);
    public static final MapColor f_283828_ = new MapColor(11, 0xA0A0FF);
    public static final MapColor f_283832_ = new MapColor(12, 0x808080);
    public static final MapColor f_283864_ = new MapColor(13, 0x4040FF);
    public static final MapColor f_283869_ = new MapColor(14, 0x808080);
    public static final MapColor f_283875_ = new MapColor(15, 0x646464);
    public static final MapColor f_283877_ = new MapColor(16, 0x808080);
    public static final MapColor f_283889_ = new MapColor(17, 0x808080);
    public static final MapColor f_283906_ = new MapColor(18, 0xA7A7A7);
    public static final MapColor f_283915_ = new MapColor(19, 0x007C00);
    public static final MapColor f_283927_ = new MapColor(20, 0x191919);
    public static final MapColor f_283947_ = new MapColor(21, 0x707070);

    public static final MapColor f_283779_ = new MapColor(22, 0x808080);

    public final int f_283805_;
    public final int f_283871_;

    /**
     * Unlike the game, the constructor registers nothing in an id table, so no lookup by id
     * exists.
     */
    private MapColor(int id, int col) { this.f_283805_ = id; this.f_283871_ = col; }

    /**
     * Unlike the game's, these constants carry no id or brightness modifier.
     */
    public enum Brightness { LOW, NORMAL, HIGH, LOWEST }
}
