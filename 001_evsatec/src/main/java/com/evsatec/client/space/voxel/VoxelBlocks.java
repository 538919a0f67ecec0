/*
 * Declares the fixed set of block materials that the cubic planets are built from, grouped by
 * theme, and hands them out through all(). VoxelAtlas builds its UV table from that list. It looks
 * up each texture string as a sprite under minecraft:block/ and stores four floats for the top and
 * four for the side of every material. A name that finds no sprite, or finds the missing-texture
 * sprite, is drawn with stone's UVs and counted in a single warning. Many materials reuse the same
 * texture names and differ only in their integer argument.
 */
package com.evsatec.client.space.voxel;

import java.util.List;

/**
 * Materiales de bloques de Minecraft con los que se construyen los planetas
 * cubicos.
 */
final class VoxelBlocks {

    private VoxelBlocks() {
    }

    // --- PIEDRA -----------------------------------------------------------
    static final VoxelMaterial STONE = VoxelMaterial.of("stone");
    static final VoxelMaterial COBBLE = VoxelMaterial.of("cobblestone");
    static final VoxelMaterial MOSSY_COBBLE = VoxelMaterial.of("mossy_cobblestone");
    /**
     * Names must be exact vanilla sprite paths, in lowercase and with no namespace or extension,
     * because VoxelAtlas adds minecraft:block/ itself. A typo does not throw; the material is
     * quietly drawn as stone and adds to the warning count.
     */
    static final VoxelMaterial ANDESITE = VoxelMaterial.of("andesite");
    static final VoxelMaterial POLISHED_ANDESITE = VoxelMaterial.of("polished_andesite");
    static final VoxelMaterial GRANITE = VoxelMaterial.of("granite");
    static final VoxelMaterial CALCITE = VoxelMaterial.of("calcite");
    static final VoxelMaterial TUFF = VoxelMaterial.of("tuff");
    static final VoxelMaterial GRAVEL = VoxelMaterial.of("gravel");
    static final VoxelMaterial SMOOTH_STONE = VoxelMaterial.of("smooth_stone");

    // --- TIERRA -----------------------------------------------------------
    static final VoxelMaterial DIRT = VoxelMaterial.of("dirt");
    static final VoxelMaterial COARSE_DIRT = VoxelMaterial.of("coarse_dirt");
    /**
     * When a material's top and side names differ, VoxelAtlas resolves two sprites and can count
     * each one as missing on its own. When they are equal, one lookup serves both faces.
     */
    static final VoxelMaterial PODZOL = VoxelMaterial.of("podzol_top", "podzol_side");
    static final VoxelMaterial MUD = VoxelMaterial.of("mud");
    static final VoxelMaterial PACKED_MUD = VoxelMaterial.of("packed_mud");
    static final VoxelMaterial MOSS = VoxelMaterial.of("moss_block");
    static final VoxelMaterial CLAY = VoxelMaterial.of("clay");

    // --- ARENA ------------------------------------------------------------
    static final VoxelMaterial SAND = VoxelMaterial.of("sand");
    static final VoxelMaterial RED_SAND = VoxelMaterial.of("red_sand");
    /**
     * Sandstone uses two distinct sprites, sandstone_top and plain sandstone, so a resource pack
     * lacking either one changes just that face to stone.
     */
    static final VoxelMaterial SANDSTONE = VoxelMaterial.of("sandstone_top", "sandstone");
    static final VoxelMaterial RED_SANDSTONE = VoxelMaterial.of("red_sandstone_top", "red_sandstone");
    static final VoxelMaterial TERRACOTTA = VoxelMaterial.of("terracotta");
    /**
     * Each terracotta colour is a separate sprite lookup and gets its own eight-float slot in the
     * table.
     */
    static final VoxelMaterial ORANGE_TC = VoxelMaterial.of("orange_terracotta");
    static final VoxelMaterial RED_TC = VoxelMaterial.of("red_terracotta");
    static final VoxelMaterial YELLOW_TC = VoxelMaterial.of("yellow_terracotta");
    static final VoxelMaterial WHITE_TC = VoxelMaterial.of("white_terracotta");
    static final VoxelMaterial BROWN_TC = VoxelMaterial.of("brown_terracotta");
    static final VoxelMaterial LIGHT_GRAY_TC = VoxelMaterial.of("light_gray_terracotta");
    static final VoxelMaterial PINK_TC = VoxelMaterial.of("pink_terracotta");
    static final VoxelMaterial MAGENTA_TC = VoxelMaterial.of("magenta_terracotta");
    static final VoxelMaterial PURPLE_TC = VoxelMaterial.of("purple_terracotta");
    static final VoxelMaterial GREEN_TC = VoxelMaterial.of("green_terracotta");
    static final VoxelMaterial LIME_TC = VoxelMaterial.of("lime_terracotta");

    // --- PASTO ------------------------------------------------------------
    static final VoxelMaterial GRASS_EARTH = VoxelMaterial.grass("grass_block_top", "grass_block_side", 0x7CBD4F);
    static final VoxelMaterial GRASS_DRY = VoxelMaterial.grass("grass_block_top", "grass_block_side", 0xBFB755);
    static final VoxelMaterial GRASS_JUNGLE = VoxelMaterial.grass("grass_block_top", "grass_block_side", 0x59C93C);
    static final VoxelMaterial GRASS_ISLAND = VoxelMaterial.grass("grass_block_top", "grass_block_side", 0x6FCF4A);
    static final VoxelMaterial GRASS_NAMEK = VoxelMaterial.grass("grass_block_top", "grass_block_side", 0x58C890);
    static final VoxelMaterial GRASS_SACRED = VoxelMaterial.grass("grass_block_top", "grass_block_side", 0x86D86A);
    static final VoxelMaterial GRASS_DIVINE = VoxelMaterial.grass("grass_block_top", "grass_block_side", 0xA4EC82);
    static final VoxelMaterial GRASS_PARK = VoxelMaterial.grass("grass_block_top", "grass_block_side", 0x7CCF5A);
    /** Pasto muerto: el lateral es tierra gruesa. */
    static final VoxelMaterial GRASS_DEAD = VoxelMaterial.grass("grass_block_top", "coarse_dirt", 0x8E8A5C);
    /**
     * Mycelium names its own top and side sprites instead of sharing the grass textures.
     */
    static final VoxelMaterial MYCELIUM = VoxelMaterial.of("mycelium_top", "mycelium_side");

    // --- HOJAS ------------------------------------------------------------
    static final VoxelMaterial LEAVES_EARTH = VoxelMaterial.leaves("oak_leaves", 0x59AE30);
    static final VoxelMaterial LEAVES_ISLAND = VoxelMaterial.leaves("jungle_leaves", 0x4CC228);
    static final VoxelMaterial LEAVES_JUNGLE = VoxelMaterial.leaves("jungle_leaves", 0x30BB0B);
    static final VoxelMaterial LEAVES_NAMEK = VoxelMaterial.leaves("oak_leaves", 0x9ADB4E);
    static final VoxelMaterial LEAVES_SACRED = VoxelMaterial.leaves("oak_leaves", 0x6CC94A);
    static final VoxelMaterial LEAVES_DIVINE = VoxelMaterial.leaves("oak_leaves", 0x86DC62);
    static final VoxelMaterial LEAVES_FLOWER = VoxelMaterial.leaves("flowering_azalea_leaves", 0xFFFFFF);
    static final VoxelMaterial LEAVES_CHERRY = VoxelMaterial.leaves("cherry_leaves", 0xFFFFFF);
    static final VoxelMaterial LEAVES_AZALEA = VoxelMaterial.leaves("azalea_leaves", 0xFFFFFF);

    // --- HIELO ------------------------------------------------------------
    static final VoxelMaterial SNOW = VoxelMaterial.of("snow");
    /**
     * Plain snow for one name and grass_block_snow for the other; both are resolved separately in
     * the atlas.
     */
    static final VoxelMaterial SNOW_GRASS = VoxelMaterial.of("snow", "grass_block_snow");
    static final VoxelMaterial POWDER_SNOW = VoxelMaterial.of("powder_snow");
    static final VoxelMaterial ICE = VoxelMaterial.of("ice");
    static final VoxelMaterial PACKED_ICE = VoxelMaterial.of("packed_ice");
    static final VoxelMaterial BLUE_ICE = VoxelMaterial.of("blue_ice");

    // --- AGUA -------------------------------------------------------------
    static final VoxelMaterial WATER_EARTH = VoxelMaterial.tinted("water_still", 0x3F76E4);
    static final VoxelMaterial WATER_EARTH_SHALLOW = VoxelMaterial.tinted("water_still", 0x45ADF2);
    static final VoxelMaterial WATER_OCEAN_DEEP = VoxelMaterial.tinted("water_still", 0x2D5FC8);
    static final VoxelMaterial WATER_OCEAN_SHALLOW = VoxelMaterial.tinted("water_still", 0x43D5EE);
    static final VoxelMaterial WATER_NAMEK = VoxelMaterial.tinted("water_still", 0x3BC8A6);
    static final VoxelMaterial WATER_NAMEK_SHALLOW = VoxelMaterial.tinted("water_still", 0x6FE8C8);
    static final VoxelMaterial WATER_JUNGLE = VoxelMaterial.tinted("water_still", 0x2B9A92);
    static final VoxelMaterial WATER_JUNGLE_SHALLOW = VoxelMaterial.tinted("water_still", 0x4CC7B8);
    static final VoxelMaterial WATER_OASIS = VoxelMaterial.tinted("water_still", 0x32A5C0);
    static final VoxelMaterial WATER_FROZEN = VoxelMaterial.tinted("water_still", 0x3938C9);
    static final VoxelMaterial WATER_SADALA = VoxelMaterial.tinted("water_still", 0x4F8FBF);
    static final VoxelMaterial WATER_CRYSTAL = VoxelMaterial.tinted("water_still", 0xD878E0);
    static final VoxelMaterial WATER_CRYSTAL_SHALLOW = VoxelMaterial.tinted("water_still", 0xF2A8F0);
    static final VoxelMaterial WATER_RUINS = VoxelMaterial.tinted("water_still", 0x5A4A6A);
    static final VoxelMaterial WATER_DIVINE = VoxelMaterial.tinted("water_still", 0x6FDCFF);
    static final VoxelMaterial WATER_DIVINE_SHALLOW = VoxelMaterial.tinted("water_still", 0xA8F4FF);
    static final VoxelMaterial WATER_TECH = VoxelMaterial.tinted("water_still", 0x3FA8E8);
    static final VoxelMaterial WATER_SACRED = VoxelMaterial.tinted("water_still", 0x5FD0F0);
    /**
     * Same water sprite as the waters above, but built with glowTinted instead of tinted.
     */
    static final VoxelMaterial SLUDGE = VoxelMaterial.glowTinted("water_still", 0x7FD83A);

    // --- FUEGO ------------------------------------------------------------
    static final VoxelMaterial LAVA = VoxelMaterial.glow("lava_still");
    static final VoxelMaterial MAGMA = VoxelMaterial.glow("magma");
    /**
     * Basalt, blackstone and deepslate each pair a _top sprite with a separate side sprite.
     */
    static final VoxelMaterial BASALT = VoxelMaterial.of("basalt_top", "basalt_side");
    static final VoxelMaterial SMOOTH_BASALT = VoxelMaterial.of("smooth_basalt");
    static final VoxelMaterial BLACKSTONE = VoxelMaterial.of("blackstone_top", "blackstone");
    static final VoxelMaterial POLISHED_BLACKSTONE = VoxelMaterial.of("polished_blackstone");
    static final VoxelMaterial PBS_BRICKS = VoxelMaterial.of("polished_blackstone_bricks");
    static final VoxelMaterial PBS_BRICKS_CRACKED = VoxelMaterial.of("cracked_polished_blackstone_bricks");
    static final VoxelMaterial OBSIDIAN = VoxelMaterial.of("obsidian");
    static final VoxelMaterial NETHERRACK = VoxelMaterial.of("netherrack");
    static final VoxelMaterial DEEPSLATE = VoxelMaterial.of("deepslate_top", "deepslate");
    static final VoxelMaterial COBBLED_DEEPSLATE = VoxelMaterial.of("cobbled_deepslate");
    static final VoxelMaterial DS_BRICKS_CRACKED = VoxelMaterial.of("cracked_deepslate_bricks");
    static final VoxelMaterial DS_TILES_CRACKED = VoxelMaterial.of("cracked_deepslate_tiles");
    static final VoxelMaterial DS_TILES = VoxelMaterial.of("deepslate_tiles");
    static final VoxelMaterial SOUL_SOIL = VoxelMaterial.of("soul_soil");
    static final VoxelMaterial LIME_POWDER = VoxelMaterial.of("lime_concrete_powder");
    static final VoxelMaterial GREEN_POWDER = VoxelMaterial.of("green_concrete_powder");
    static final VoxelMaterial WARPED_WART = VoxelMaterial.of("warped_wart_block");
    /**
     * A glow material with distinct top and side froglight sprites, so two lookups are needed.
     */
    static final VoxelMaterial VERDANT_LIGHT = VoxelMaterial.glow("verdant_froglight_top", "verdant_froglight_side");

    // --- MAQUINARIA -------------------------------------------------------
    static final VoxelMaterial IRON = VoxelMaterial.of("iron_block");
    static final VoxelMaterial COPPER = VoxelMaterial.of("copper_block");
    static final VoxelMaterial CUT_COPPER = VoxelMaterial.of("cut_copper");
    static final VoxelMaterial OX_CUT_COPPER = VoxelMaterial.of("oxidized_cut_copper");
    static final VoxelMaterial WEATHERED_CUT_COPPER = VoxelMaterial.of("weathered_cut_copper");
    /**
     * The lookup uses redstone_lamp_on; the constant's name plays no part in which sprite is
     * found.
     */
    static final VoxelMaterial LAMP = VoxelMaterial.glow("redstone_lamp_on");
    static final VoxelMaterial SEA_LANTERN = VoxelMaterial.glow("sea_lantern");
    static final VoxelMaterial GLOWSTONE = VoxelMaterial.glow("glowstone");
    static final VoxelMaterial SHROOMLIGHT = VoxelMaterial.glow("shroomlight");
    static final VoxelMaterial PEARL_LIGHT = VoxelMaterial.glow("pearlescent_froglight_top", "pearlescent_froglight_side");
    static final VoxelMaterial OCHRE_LIGHT = VoxelMaterial.glow("ochre_froglight_top", "ochre_froglight_side");

    // --- CRISTAL ----------------------------------------------------------
    static final VoxelMaterial AMETHYST = VoxelMaterial.of("amethyst_block");
    static final VoxelMaterial BUDDING_AMETHYST = VoxelMaterial.of("budding_amethyst");

    // --- PURPURA, CUARZO Y ORO --------------------------------------------
    static final VoxelMaterial PURPUR = VoxelMaterial.of("purpur_block");
    static final VoxelMaterial PINK_CONCRETE = VoxelMaterial.of("pink_concrete");
    static final VoxelMaterial PINK_POWDER = VoxelMaterial.of("pink_concrete_powder");
    static final VoxelMaterial MAGENTA_POWDER = VoxelMaterial.of("magenta_concrete_powder");
    /**
     * Quartz names its own top and side sprites, while chiseled quartz pairs a _top sprite with
     * the plain block sprite.
     */
    static final VoxelMaterial QUARTZ = VoxelMaterial.of("quartz_block_top", "quartz_block_side");
    static final VoxelMaterial QUARTZ_BRICKS = VoxelMaterial.of("quartz_bricks");
    static final VoxelMaterial CHISELED_QUARTZ = VoxelMaterial.of("chiseled_quartz_block_top", "chiseled_quartz_block");
    /**
     * The lookup uses quartz_block_bottom; the constant's name has no effect on it.
     */
    static final VoxelMaterial SMOOTH_QUARTZ = VoxelMaterial.of("quartz_block_bottom");
    static final VoxelMaterial GOLD = VoxelMaterial.of("gold_block");

    // --- LA CIUDAD --------------------------------------------------------
    static final VoxelMaterial WHITE_CONCRETE = VoxelMaterial.of("white_concrete");
    static final VoxelMaterial LIGHT_GRAY_CONCRETE = VoxelMaterial.of("light_gray_concrete");
    static final VoxelMaterial GRAY_CONCRETE = VoxelMaterial.of("gray_concrete");
    static final VoxelMaterial CYAN_GLASS = VoxelMaterial.of("cyan_stained_glass");
    static final VoxelMaterial LIGHT_BLUE_GLASS = VoxelMaterial.of("light_blue_stained_glass");
    /**
     * Combines white_concrete with light_blue_stained_glass, each resolved in the atlas on its
     * own.
     */
    static final VoxelMaterial TOWER = VoxelMaterial.of("white_concrete", "light_blue_stained_glass");
    /**
     * Pairs the pearlescent froglight top sprite with glowstone, reusing sprites already named by
     * other materials above.
     */
    static final VoxelMaterial WINDOW_LIT = VoxelMaterial.glow("pearlescent_froglight_top", "glowstone");

    /**
     * Going through this class, rather than calling VoxelMaterial.all() directly, makes Java
     * initialise VoxelBlocks first, so every factory call above has run before the list is read.
     */
    static List<VoxelMaterial> all() {
        // VoxelAtlas sizes its array as list size times eight and writes at (id - 1) * 8. Each
        // material's id must therefore fall in 1 to size, or the write goes out of bounds or
        // overwrites another material's slot.
        return VoxelMaterial.all();
    }
}
