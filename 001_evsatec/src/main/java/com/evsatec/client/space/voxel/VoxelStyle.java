package com.evsatec.client.space.voxel;

import java.util.Locale;

/**
 * Per-planet style for voxel terrain: a style encodes <em>what to build</em> from <em>where on the
 * planet we are</em>, so the look is hand-authored, not derived from the texture.
 *
 * <p>The {@link #terrain} pipeline is shared: noise → optional ridges → {@link #bias} → optional
 * {@link #terraced} steps → clamp to [-1,1]. Each style then decides the liquid/surface/sub/rock/decor
 * material from latitude ({@code lat}), altitude ({@code t}), temperature, the zone fields
 * ({@code zone}/{@code zone2}), the clustering {@code blob} noise, the finer {@code detail} noise, and
 * the material grid ({@code cell}/{@code cell2}) for blocky / brick / banding structure.</p>
 *
 * <p>{@link #surface} is the top block, {@link #sub} the fill below it, and the {@code detail}/{@code cell}
 * noise adds finer variation inside the same material family.</p>
 */
enum VoxelStyle {
    /** Green land, blue oceans, icecaps, sandy beaches. */
    EARTH(-0.08f, 1.0f, 1.5f, true, 0.8f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            // Sea ice here uses a fixed latitude of 0.86, not the wandering polar test used for
            // land.
            if (s.lat > 0.86f) return VoxelBlocks.PACKED_ICE;
            // Water shallower than t = -0.22 gets the shallow material. The same cut is used by
            // the other styles with two water depths.
            return s.t > -0.22f ? VoxelBlocks.WATER_EARTH_SHALLOW : VoxelBlocks.WATER_EARTH;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            // Order matters: the polar cap wins over beach sand, and the low-altitude sand test
            // wins over the height bands.
            if (polar(s)) return VoxelBlocks.SNOW;
            if (s.t < 0.1f) return VoxelBlocks.SAND;
            if (s.t > 0.86f) return VoxelBlocks.SNOW;
            if (s.t > 0.7f) return VoxelBlocks.STONE;
            float temp = temperature(s);
            if (desert(s)) return VoxelBlocks.SAND;
            if (temp < 0.22f) return VoxelBlocks.SNOW_GRASS;
            // Below DECOR_MIN no decor is drawn, so tree cover is painted as leaves on the surface
            // instead. The 0.62 blob threshold matches decor's tree threshold, so groves stay in
            // place across levels.
            if (s.level < VoxelStyle.DECOR_MIN && s.blob > 0.62f && temp >= 0.25f) return VoxelBlocks.LEAVES_EARTH;
            return VoxelBlocks.GRASS_EARTH;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            if (s.t > 0.7f) return VoxelBlocks.STONE;
            return s.t < 0.1f || desert(s) ? VoxelBlocks.SANDSTONE : VoxelBlocks.DIRT;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            float temp = temperature(s);
            // Trees are kept off every surface that is not grass: polar snow, beach sand, stone or
            // snow heights and deserts. temp < 0.25 also drops them just above the snow-grass band
            // (below 0.22).
            if (polar(s) || s.t < 0.1f || s.t > 0.7f || desert(s) || temp < 0.25f) return null;
            return tree(s, 0.62f, VoxelBlocks.LEAVES_EARTH);
        }
    },

    /** Namek: lush grass, andesite highlands and blue water. */
    NAMEK(-0.18f, 1.1f, 2.2f, false, 2.0f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            return s.t > -0.22f ? VoxelBlocks.WATER_NAMEK_SHALLOW : VoxelBlocks.WATER_NAMEK;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (s.t > 0.8f) return VoxelBlocks.ANDESITE;
            // The 0.66 threshold matches the tree threshold in decor, so the distant canopy and
            // near trees coincide.
            if (s.level < VoxelStyle.DECOR_MIN && s.blob > 0.66f) return VoxelBlocks.LEAVES_NAMEK;
            return VoxelBlocks.GRASS_NAMEK;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            return s.t > 0.8f ? VoxelBlocks.ANDESITE : VoxelBlocks.DIRT;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            if (s.t > 0.8f) return null;
            // Stone dotted on the grass, occasional Namek bush.
            if (s.cell < 0.035f && !s.street && s.above <= 1.0f) return VoxelBlocks.CALCITE;
            return tree(s, 0.66f, VoxelBlocks.LEAVES_NAMEK);
        }
    },

    /**
     * Sacred world: sacred grass with flower and cherry groves, calcite highlands and rare
     * quartz / gold feature blocks. {@code zone} picks flower vs sacred leaves, {@code zone2} the
     * cherry groves.
     */
    SACRED(0.28f, 0.9f, 1.6f, false, 2.0f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            return VoxelBlocks.WATER_SACRED;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (s.t > 0.8f) return VoxelBlocks.CALCITE;
            if (s.level < VoxelStyle.DECOR_MIN && s.blob > 0.62f) return s.zone > 0.6f ? VoxelBlocks.LEAVES_FLOWER : VoxelBlocks.LEAVES_SACRED;
            return VoxelBlocks.GRASS_SACRED;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            return s.t > 0.8f ? VoxelBlocks.CALCITE : VoxelBlocks.DIRT;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            if (s.t > 0.8f) return null;
            // Rare quartz pillars with a gold cap.
            if (s.cell < 0.02f && !s.street && s.above <= 2.0f) return s.above > 1.0f ? VoxelBlocks.GOLD : VoxelBlocks.QUARTZ;
            // Cherry groves in the zone-2 areas.
            if (s.zone2 > 0.75f) return tree(s, 0.60f, VoxelBlocks.LEAVES_CHERRY);
            return tree(s, 0.62f, s.zone > 0.6f ? VoxelBlocks.LEAVES_FLOWER : VoxelBlocks.LEAVES_SACRED);
        }
    },

    /** A sandy/rocky desert world: banded mesas, dunes, red wadis, an oasis. */
    DESERT(0.55f, 1.2f, 1.4f, false, 2.0f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            return VoxelBlocks.WATER_OASIS;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (s.t < 0.08f) return VoxelBlocks.GRASS_DRY; // oasis edge
            if (s.t > 0.62f) return mesa(s); // banded mesas
            if (s.zone > 0.7f) return VoxelBlocks.RED_SAND; // red wadis
            if (s.zone2 > 0.8f) return VoxelBlocks.SANDSTONE; // rocky pans
            return VoxelBlocks.SAND;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            if (s.t > 0.55f) return mesa(s);
            return s.zone > 0.7f ? VoxelBlocks.RED_SANDSTONE : VoxelBlocks.SANDSTONE;
        }

        @Override
        VoxelMaterial rock(VoxelStyle.Sample s) {
            return s.t > 0.55f ? mesa(s) : VoxelBlocks.SANDSTONE;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            if (s.t > 0.12f) return null; // sparse palms only at the oasis
            return tree(s, 0.52f, VoxelBlocks.LEAVES_ISLAND);
        }

        private VoxelMaterial mesa(VoxelStyle.Sample s) {
            VoxelMaterial[] bands = {
                    VoxelBlocks.ORANGE_TC, VoxelBlocks.TERRACOTTA, VoxelBlocks.YELLOW_TC,
                    VoxelBlocks.ORANGE_TC, VoxelBlocks.WHITE_TC, VoxelBlocks.TERRACOTTA, VoxelBlocks.BROWN_TC};
            // floorMod keeps the index in 0..6 even for a negative band. Example: band -1 picks
            // BROWN_TC. The array order is the vertical banding sequence, and repeated entries
            // make those colours more common.
            return bands[Math.floorMod(s.band, bands.length)];
        }
    },

    /** An ice planet: frozen seas, snowfields, ice clusters; dark rock at elevation. */
    ICE(-0.05f, 1.2f, 1.7f, true, 2.0f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            if (s.zone > 0.74f) return VoxelBlocks.WATER_FROZEN; // glassy frozen lakes
            if (s.zone2 > 0.66f) return VoxelBlocks.BLUE_ICE;
            return VoxelBlocks.PACKED_ICE;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (s.t > 0.82f) return s.zone2 > 0.5f ? VoxelBlocks.PACKED_ICE : VoxelBlocks.STONE;
            if (s.t > 0.68f && s.detail < 0.25f) return VoxelBlocks.CALCITE; // exposed ice pinnacles
            if (s.zone2 > 0.66f) return VoxelBlocks.POWDER_SNOW;
            return VoxelBlocks.SNOW;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            return s.t > 0.68f ? VoxelBlocks.STONE : VoxelBlocks.PACKED_ICE;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            // Snowfield ice clusters.
            if (s.blob > 0.80f && s.above <= 1.0f + (s.blob > 0.90f ? s.decorMax - 1 : 0)) return VoxelBlocks.PACKED_ICE;
            return null;
        }
    },

    /** A wet tropical world: deep greens, mud, mossy stone, swampy coasts, canopy from afar. */
    JUNGLE(0.05f, 1.3f, 1.8f, false, 2.0f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            return s.t > -0.22f ? VoxelBlocks.WATER_JUNGLE_SHALLOW : VoxelBlocks.WATER_JUNGLE;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (s.t < 0.08f) return VoxelBlocks.MUD; // swamp shore
            if (s.t > 0.80f) return VoxelBlocks.MOSSY_COBBLE;
            // The 0.45 canopy threshold equals the default jungle tree threshold in decor.
            if (s.level < VoxelStyle.DECOR_MIN && s.blob > 0.45f) return VoxelBlocks.LEAVES_JUNGLE; // canopy
            if (s.zone2 > 0.74f) return VoxelBlocks.PODZOL;
            if (s.zone > 0.7f) return VoxelBlocks.MOSS;
            return VoxelBlocks.GRASS_JUNGLE;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            if (s.t > 0.8f) return VoxelBlocks.MOSSY_COBBLE;
            return s.t < 0.15f ? VoxelBlocks.MUD : VoxelBlocks.DIRT;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            if (s.t < 0.08f || s.t > 0.80f) return null;
            if (s.zone2 > 0.78f) return tree(s, 0.50f, VoxelBlocks.LEAVES_AZALEA);
            return tree(s, 0.45f, VoxelBlocks.LEAVES_JUNGLE); // forests everywhere
        }
    },

    /** Volcanic world: basalt & blackstone, lava seas, obsidian, magma vents. */
    VOLCANIC(0.12f, 1.6f, 1.6f, true, 2.0f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            return VoxelBlocks.LAVA;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (s.t < 0.06f) return VoxelBlocks.MAGMA; // lava shore
            if (s.t > 0.90f) return s.blob > 0.45f ? VoxelBlocks.LAVA : VoxelBlocks.OBSIDIAN; // crater rims
            if (s.t > 0.70f) return VoxelBlocks.BASALT;
            // Glowing vent patches.
            if (s.detail < 0.035f) return VoxelBlocks.MAGMA;
            if (s.zone > 0.64f) return VoxelBlocks.NETHERRACK; // hot crust
            if (s.zone2 > 0.66f) return VoxelBlocks.SMOOTH_BASALT;
            return VoxelBlocks.BLACKSTONE;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            // Magma pockets are placed only within two blocks of the surface.
            if (s.depth < 2.0f && s.detail < 0.07f) return VoxelBlocks.MAGMA; // molten pockets near the surface
            return s.t > 0.7f ? VoxelBlocks.BASALT : VoxelBlocks.BLACKSTONE;
        }

        @Override
        VoxelMaterial rock(VoxelStyle.Sample s) {
            return VoxelBlocks.BASALT;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            if (s.t < 0.20f || s.t > 0.88f) return null;
            // Basalt spires rising from the rock.
            if (s.blob > 0.84f && s.above <= Math.min(2.0f, s.decorMax)) return VoxelBlocks.BASALT;
            return null;
        }
    },

    /** A globe-spanning ocean: a thin land crust (the {@code bias} holds most of the surface under water). */
    OCEAN(-0.5f, 1.0f, 1.9f, false, 0.85f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            if (polar(s)) return VoxelBlocks.PACKED_ICE;
            if (s.t > -0.25f) return VoxelBlocks.WATER_OCEAN_SHALLOW;
            return s.t < -0.6f ? VoxelBlocks.WATER_OCEAN_DEEP : VoxelBlocks.WATER_EARTH;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (polar(s)) return VoxelBlocks.SNOW;
            if (s.t < 0.15f) return VoxelBlocks.SAND;
            if (s.t > 0.8f) return VoxelBlocks.STONE;
            // The 0.55 threshold equals the island palm threshold in decor.
            if (s.level < VoxelStyle.DECOR_MIN && s.blob > 0.55f) return VoxelBlocks.LEAVES_ISLAND;
            return VoxelBlocks.GRASS_ISLAND;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            return s.t < 0.25f ? VoxelBlocks.SAND : VoxelBlocks.DIRT;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            // Island palms.
            if (polar(s) || s.t > 0.8f) return null;
            return tree(s, 0.55f, VoxelBlocks.LEAVES_ISLAND);
        }
    },

    /** A toxic / alien world: sludge oceans, fungal ground, glowing growths. */
    TOXIC(0.12f, 1.2f, 1.7f, false, 2.0f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            return VoxelBlocks.SLUDGE;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (s.t < 0.08f) return VoxelBlocks.LIME_POWDER; // acid-burned shore
            // Veins are tested before the height band, so they can show up at any height above the
            // shore.
            if (s.detail < 0.012f) return VoxelBlocks.VERDANT_LIGHT; // glowing toxic veins
            if (s.t > 0.75f) return VoxelBlocks.GREEN_TC;
            if (s.zone > 0.66f) return VoxelBlocks.WARPED_WART; // fungal meadows
            if (s.zone2 > 0.62f) return VoxelBlocks.GREEN_POWDER;
            return VoxelBlocks.MYCELIUM;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            return s.t > 0.75f ? VoxelBlocks.LIME_TC : VoxelBlocks.MUD;
        }

        @Override
        VoxelMaterial rock(VoxelStyle.Sample s) {
            return VoxelBlocks.TUFF;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            if (s.blob <= 0.74f || s.t <= 0.08f) return null;
            // Strong blobs (> 0.86) reach up to 2 blocks, weaker ones 1. The lit crown is the top
            // one-block slice.
            float top = s.blob > 0.86f ? Math.min(2.0f, s.decorMax) : 1.0f;
            if (s.above > top) return null;
            // Bright verdant crowns on the tops, wart mushrooms below.
            return (s.above > top - 1.0f && s.detail < 0.3f) ? VoxelBlocks.VERDANT_LIGHT : VoxelBlocks.WARPED_WART;
        }
    },

    /** The Saiyan homeworld: arid red-sandstone badlands with banded terracotta strata. */
    SADALA(0.35f, 1.5f, 1.5f, true, 2.0f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            return VoxelBlocks.WATER_SADALA;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (s.t < 0.08f) return VoxelBlocks.RED_SAND; // river banks
            if (s.t > 0.55f) return strata(s); // red mesas / cliffs
            if (s.zone2 > 0.7f) return VoxelBlocks.GRASS_DRY; // scattered pockets of grass
            if (s.zone > 0.64f) return VoxelBlocks.GRANITE;
            return s.zone < 0.3f ? VoxelBlocks.RED_SANDSTONE : VoxelBlocks.RED_SAND;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            return s.t > 0.4f ? strata(s) : VoxelBlocks.RED_SANDSTONE;
        }

        @Override
        VoxelMaterial rock(VoxelStyle.Sample s) {
            return strata(s);
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            if (s.t > 0.3f && s.blob > 0.82f && s.above <= Math.min(2.0f + (s.blob > 0.92f ? 1 : 0), s.decorMax))
                return strata(s);
            return null;
        }

        /** Layered red/orange terracotta strata — the mesa banding. */
        private VoxelMaterial strata(VoxelStyle.Sample s) {
            VoxelMaterial[] bands = {
                    VoxelBlocks.ORANGE_TC, VoxelBlocks.TERRACOTTA, VoxelBlocks.RED_TC, VoxelBlocks.YELLOW_TC, VoxelBlocks.BROWN_TC,
                    VoxelBlocks.ORANGE_TC, VoxelBlocks.WHITE_TC, VoxelBlocks.RED_TC};
            // Same floorMod indexing as mesa, over eight bands. Example: band -1 picks the last
            // RED_TC.
            return bands[Math.floorMod(s.band, bands.length)];
        }
    },

    /**
     * A machine world: a terraced plain with metal towers, lamps and a grid of streets. The terrain
     * is quantized to flat floors.
     */
    MACHINE(0.0f, 2.0f, 1.4f, false, 2.0f) {
        @Override
        boolean terraced() {
            return true;
        }

        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            // This style returns null here, so its liquid material is null.
            return null; // a machine world has no ground water
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            // Street cells are decided first, so the paving, lamp and lowland rules below never
            // apply to them.
            if (s.street) {
                // Street face: polished blackstone with lamps and sea-lanterns dotted along it.
                return s.detail < 0.10f ? (s.cell2 > 0.5f ? VoxelBlocks.LAMP : VoxelBlocks.SEA_LANTERN) : VoxelBlocks.POLISHED_BLACKSTONE;
            }
            if (s.t < -0.45f) return s.detail < 0.06f ? VoxelBlocks.LAMP : VoxelBlocks.PBS_BRICKS; // sunken lowlands
            // Scattered lamps appear on paving only below DECOR_MIN, where decorMax is 0 and no
            // towers are drawn.
            if (s.level < VoxelStyle.DECOR_MIN) {
                if (s.detail < 0.05f) return VoxelBlocks.LAMP;
            }
            // Paving varies between a few construction materials, picked by the material grid `cell`.
            if (s.cell < 0.35f) return VoxelBlocks.IRON;          // machine panels
            if (s.cell < 0.55f) return VoxelBlocks.SMOOTH_STONE;  // paving
            if (s.cell < 0.72f) return VoxelBlocks.POLISHED_ANDESITE;
            if (s.cell < 0.86f) return VoxelBlocks.CUT_COPPER;
            return VoxelBlocks.OX_CUT_COPPER;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            // The top two blocks under the surface are copper, and everything deeper is brick.
            return s.depth < 2.0f ? VoxelBlocks.COPPER : VoxelBlocks.PBS_BRICKS;
        }

        @Override
        VoxelMaterial rock(VoxelStyle.Sample s) {
            return VoxelBlocks.PBS_BRICKS;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            if (s.street) return null; // streets stay clear of buildings
            // Only lots at the top of the material grid get a tower; its height is 1 plus a
            // cell2-picked number of floors up to decorMax.
            if (s.cell < 0.88f) return null;
            // Tower height is 1 plus floor(cell2 × decorMax). Example: cell2 0.7 with decorMax 3
            // gives 3 blocks. With decorMax 0 every tower is 1 block tall.
            float height = 1.0f + (float) Math.floor(s.cell2 * s.decorMax);
            if (s.above > height) return null;
            // The top block is the slice above height - 1. A lamp goes there only when cell2 >
            // 0.55, which also means the taller towers for a given decorMax.
            if (s.above > height - 1.0f && s.cell2 > 0.55f) return VoxelBlocks.LAMP; // rooftop lamp
            // Solid iron wall to its full height.
            return VoxelBlocks.IRON;
        }
    },

    /**
     * A crystal realm: amethyst shards, pink and white ground, purpur patches, cherry groves and
     * glowing pearl tips.
     */
    CRYSTAL(0.1f, 1.3f, 1.8f, true, 2.0f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            return s.t > -0.22f ? VoxelBlocks.WATER_CRYSTAL_SHALLOW : VoxelBlocks.WATER_CRYSTAL;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (s.t < 0.08f) return VoxelBlocks.PINK_POWDER; // pink shore
            if (s.t > 0.70f || s.zone > 0.62f) return VoxelBlocks.AMETHYST; // crystal rock
            if (s.detail < 0.05f) return VoxelBlocks.BUDDING_AMETHYST; // dense crystal nodes
            if (s.zone2 > 0.68f) return VoxelBlocks.PURPUR;
            if (s.zone < 0.3f) return VoxelBlocks.PINK_TC;
            if (s.level < VoxelStyle.DECOR_MIN && s.blob > 0.7f) return VoxelBlocks.LEAVES_CHERRY;
            return VoxelBlocks.CALCITE;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            return s.t > 0.5f ? VoxelBlocks.AMETHYST : VoxelBlocks.CALCITE;
        }

        @Override
        VoxelMaterial rock(VoxelStyle.Sample s) {
            return VoxelBlocks.AMETHYST;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            if (s.t < 0.08f) return null;
            // Amethyst shards sticking out of the ground, some with a pearl-light tip.
            if (s.blob > 0.78f) {
                float top = s.blob > 0.88f ? s.decorMax : 1.0f;
                // A pearl tip needs a shard at least 2 blocks high, so a one-block shard is always
                // plain amethyst.
                if (s.above <= top) return (top >= 2.0f && s.above > top - 1.0f && s.detail < 0.45f) ? VoxelBlocks.PEARL_LIGHT : VoxelBlocks.AMETHYST;
                return null;
            }
            if (s.zone2 > 0.66f) return tree(s, 0.60f, VoxelBlocks.LEAVES_CHERRY);
            return null;
        }
    },

    /**
     * Ruined ancient ground: cracked tile banks, crumbling brick walls, dead vegetation, gravel
     * wastes and broken deepslate.
     */
    RUINS(0.25f, 1.2f, 1.6f, false, 2.0f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            return VoxelBlocks.WATER_RUINS;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (s.t < 0.07f) return VoxelBlocks.GRAVEL; // drowned banks
            if (s.t > 0.75f) return VoxelBlocks.COBBLED_DEEPSLATE; // broken high ground
            // Tile banks use cell < 0.25 off the streets. The same cell range on streets is where
            // decor raises walls.
            if (s.cell < 0.25f && !s.street) return s.detail < 0.4f ? VoxelBlocks.DS_TILES_CRACKED : VoxelBlocks.DS_TILES; // old tile banks
            if (s.zone > 0.66f) return VoxelBlocks.TUFF; // grey waste
            if (s.zone2 > 0.7f) return VoxelBlocks.GRASS_DEAD;
            if (s.detail < 0.08f) return VoxelBlocks.COARSE_DIRT;
            return VoxelBlocks.DEEPSLATE;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            return VoxelBlocks.COBBLED_DEEPSLATE;
        }

        @Override
        VoxelMaterial rock(VoxelStyle.Sample s) {
            return VoxelBlocks.DEEPSLATE;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            // Walls and crumbled piles on the street bands, mostly cracked.
            if (s.cell >= 0.25f || !s.street || s.cell2 < 0.3f || s.detail < 0.25f) return null;
            float top = s.cell2 > 0.7f ? Math.min(2.0f, s.decorMax) : 1.0f;
            if (s.above > top) return null;
            return s.detail < 0.6f ? VoxelBlocks.DS_BRICKS_CRACKED : VoxelBlocks.PBS_BRICKS_CRACKED;
        }
    },

    /** A divine world: quartz and calcite heights, gilded pillars, god-tree groves. */
    DIVINE(0.2f, 1.1f, 1.5f, false, 2.0f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            return s.t > -0.22f ? VoxelBlocks.WATER_DIVINE_SHALLOW : VoxelBlocks.WATER_DIVINE;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (s.t < 0.06f) return VoxelBlocks.CALCITE; // pearl shore banks
            if (s.t > 0.80f) return VoxelBlocks.QUARTZ; // luminous peaks
            if (s.t > 0.66f) return VoxelBlocks.CALCITE;
            // Quartz paving patches.
            if (s.cell < 0.06f && !s.street) return s.cell2 > 0.5f ? VoxelBlocks.QUARTZ_BRICKS : VoxelBlocks.CHISELED_QUARTZ;
            // zone2 > 0.68 and blob > 0.5 mirror the grove tree test in decor, as does the zone
            // split between cherry and flower.
            if (s.level < VoxelStyle.DECOR_MIN && s.zone2 > 0.68f && s.blob > 0.5f)
                return s.zone > 0.55f ? VoxelBlocks.LEAVES_CHERRY : VoxelBlocks.LEAVES_FLOWER;
            return VoxelBlocks.GRASS_DIVINE;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            return s.t > 0.66f ? VoxelBlocks.CALCITE : VoxelBlocks.DIRT;
        }

        @Override
        VoxelMaterial rock(VoxelStyle.Sample s) {
            return VoxelBlocks.CALCITE;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            if (s.t > 0.66f || s.t < 0.06f) return null;
            // Quartz pillars rising from the ground.
            if (s.cell < 0.06f && !s.street) {
                // With decorMax 0 the top is 0, so no pillar block above the ground survives the
                // next check.
                float top = Math.min(2.0f, s.decorMax);
                if (s.above > top) return null;
                if (s.above > top - 1.0f && s.detail < 0.35f) return VoxelBlocks.GOLD; // gilded cap
                return s.cell2 > 0.5f ? VoxelBlocks.QUARTZ : VoxelBlocks.CHISELED_QUARTZ;
            }
            if (s.zone2 > 0.68f) return tree(s, 0.50f, s.zone > 0.55f ? VoxelBlocks.LEAVES_CHERRY : VoxelBlocks.LEAVES_FLOWER);
            return tree(s, 0.64f, VoxelBlocks.LEAVES_DIVINE);
        }
    },

    /** A tech world: concrete and quartz platforms, glass, lit windows, towers and beacons. */
    TECH(0.15f, 0.8f, 1.5f, false, 2.0f) {
        @Override
        VoxelMaterial liquid(VoxelStyle.Sample s) {
            return VoxelBlocks.WATER_TECH;
        }

        @Override
        VoxelMaterial surface(VoxelStyle.Sample s) {
            if (s.street) return s.detail < 0.12f ? VoxelBlocks.SEA_LANTERN : (s.zone > 0.5f ? VoxelBlocks.GRAY_CONCRETE : VoxelBlocks.LIGHT_GRAY_CONCRETE);
            if (s.zone2 > 0.74f) return VoxelBlocks.GRASS_PARK; // a few green pockets
            if (s.level < VoxelStyle.DECOR_MIN && s.detail < 0.18f) return VoxelBlocks.WINDOW_LIT;
            if (s.cell < 0.40f) return VoxelBlocks.WHITE_CONCRETE;
            if (s.cell < 0.60f) return VoxelBlocks.SMOOTH_QUARTZ;
            if (s.cell < 0.75f) return VoxelBlocks.LIGHT_BLUE_GLASS;
            if (s.cell < 0.82f) return VoxelBlocks.CYAN_GLASS;
            return s.detail < 0.30f ? VoxelBlocks.WINDOW_LIT : VoxelBlocks.LIGHT_GRAY_CONCRETE;
        }

        @Override
        VoxelMaterial sub(VoxelStyle.Sample s) {
            return VoxelBlocks.LIGHT_GRAY_CONCRETE;
        }

        @Override
        VoxelMaterial rock(VoxelStyle.Sample s) {
            return VoxelBlocks.SMOOTH_STONE;
        }

        @Override
        VoxelMaterial decor(VoxelStyle.Sample s) {
            // These exclusions match surface: street cells, zone2 parks above 0.74 and the low
            // shore all stay clear of towers.
            if (s.street || s.zone2 > 0.74f || s.cell < 0.35f || s.t < 0.06f) return null; // streets, parks and shores stay clear of structures
            // Lit towers with a beacon or concrete cap.
            float height = 1.0f + (float) Math.floor(s.cell2 * s.decorMax);
            if (s.above > height) return null;
            if (s.above > height - 1.0f) return s.cell2 > 0.6f ? VoxelBlocks.SEA_LANTERN : VoxelBlocks.WHITE_CONCRETE;
            return s.detail < 0.35f ? VoxelBlocks.WINDOW_LIT : VoxelBlocks.TOWER;
        }
    };

    /** Decor above ground is only placed from this level up; below it leaves show on the surface instead. */
    static final int DECOR_MIN = 12;

    /** Terrain offset + amplitude + noise frequency. */
    final float bias, amp, freq;

    /** If true, fold some of the base noise into sharp ridges (mountains). */
    final boolean ridges;

    /** Latitude above which the surface is polar/frozen. */
    final float polar;

    VoxelStyle(float bias, float amp, float freq, boolean ridges, float polar) {
        this.bias = bias;
        this.amp = amp;
        this.freq = freq;
        this.ridges = ridges;
        this.polar = polar;
    }

    // ---- ground fields the style decides, with defaults + shared helpers ----

    /** Material for water up to the sea level. */
    abstract VoxelMaterial liquid(VoxelStyle.Sample s);

    /** The primary surface cap. */
    abstract VoxelMaterial surface(VoxelStyle.Sample s);

    /** The sub-surface fill below the cap. */
    abstract VoxelMaterial sub(VoxelStyle.Sample s);

    /** A distinct deep/rock material. Defaults to {@link VoxelBlocks#STONE}. */
    VoxelMaterial rock(VoxelStyle.Sample s) {
        return VoxelBlocks.STONE;
    }

    /** Detail above the ground (trees / spires / structures) or null. */
    abstract VoxelMaterial decor(VoxelStyle.Sample s);

    /** Whether to step the terrain height into flat floors. */
    boolean terraced() {
        return false;
    }

    /** Height for a base-noise sample, applying this style's shape. */
    float terrain(VoxelNoise base, VoxelNoise ridge, float x, float y, float z) {
        // Five-octave base noise at the style's frequency, then stretched by 1.55 before ridges
        // and bias are added, so bias shifts the already-stretched height.
        float n = base.fbm(x * freq, y * freq, z * freq, 5);
        float t = n * 1.55f;
        if (ridges) {
            float r = ridge.ridge(x * freq * 1.4f, y * freq * 1.4f, z * freq * 1.4f, 3);
            // Ridges are weighted by max(0, t + 0.35), so they never touch ground below -0.35 and
            // grow with height. Ridge values under 0.4 lower the terrain. Example: t = 0.5, r =
            // 0.9 gives 0.5 × 0.9 × 0.85 ≈ 0.38, so t becomes about 0.88.
            t += (r - 0.4f) * 0.9f * Math.max(0f, t + 0.35f);
        }
        t += bias;
        // Terracing runs after bias and before the clamp, so floors land on exact thirds. Example:
        // 0.4 × 3 = 1.2 rounds to 1, giving 0.333. The clamped results are -1, -2/3, -1/3, 0, 1/3,
        // 2/3 or 1.
        if (terraced()) t = Math.round(t * 3.0f) / 3.0f; // snap to a few flat floors
        // The clamp is the last step, so every caller gets a height in [-1, 1] whatever the noise
        // returns.
        return Math.max(-1f, Math.min(1f, t));
    }

    // ---- shared zoom/zone + material helpers ----

    /** How many blocks above ground decor may reach (0 below {@link #DECOR_MIN}). */
    static int decorMax(int level) {
        // Below DECOR_MIN nothing may rise above ground. From there it is level/10 rounded half
        // up, never less than 1. Example: level 12 gives 1, level 25 gives 3, level 34 gives 3.
        return level < DECOR_MIN ? 0 : Math.max(1, Math.round(level / 10f));
    }

    /** Polar test, latitude plus a touch of biome variation so ice caps wander. */
    static boolean polarAt(VoxelStyle style, VoxelStyle.Sample s) {
        // zone2 moves the latitude by (zone2 - 0.5) × 0.14, which is ±0.07 when zone2 is in 0..1.
        // Example: EARTH's 0.8 cap edge then wanders between latitudes 0.73 and 0.87. The styles
        // built with polar 2.0 never pass this unless lat tops 1.93.
        return s.lat + (s.zone2 - 0.5f) * 0.14f > style.polar;
    }

    /** {@link #polarAt} for this style. */
    boolean polar(VoxelStyle.Sample s) {
        return polarAt(this, s);
    }

    /** Hot and in a dry zone = desert. */
    static boolean desert(VoxelStyle.Sample s) {
        // Needs temperature above 0.85, so deserts hug the low latitudes unless zone pushes warmth
        // up. zone2 above 0.6 then picks the dry part of that band.
        return temperature(s) > 0.85f && s.zone2 > 0.60f;
    }

    /** Temperature: falls with latitude, {@code zone} nudges it. */
    static float temperature(VoxelStyle.Sample s) {
        // Example: lat 0 with zone 0.5 gives 1.0, and lat 0.5 gives 0.425. zone in 0..1 adds
        // ±0.25.
        return 1f - s.lat * 1.15f + (s.zone - 0.5f) * 0.5f;
    }

    /**
     * A blob-noise tree: leaves where the {@code blob} noise exceeds {@code threshold}, height growing
     * with how far it exceeds it, capped by {@code decorMax} (at least 1).
     */
    static VoxelMaterial tree(VoxelStyle.Sample s, float threshold, VoxelMaterial leaves) {
        if (s.blob <= threshold) return null; // no blob here → no tree
        // The blob's strength picks how tall to go: a faint blob is a bush, a full one a tree.
        float node = 1.0f;
        // Steps are relative to the threshold. With threshold 0.62, blob 0.70 gives 1 block, 0.80
        // gives 2 (above 0.76), and 0.90 gives 3 (above 0.86).
        if (s.blob > threshold + 0.14f) node = 2.0f;
        if (s.blob > threshold + 0.24f) node = 3.0f;
        // The height cap never falls below 1, so even with decorMax 0 a blob still yields a
        // one-block bush.
        node = Math.min(node, Math.max(1.0f, s.decorMax));
        // Leaves fill every height from the ground up to node, so a tree is a solid column rather
        // than a floating crown.
        return s.above <= node ? leaves : null;
    }

    // ---- per-planet registry ----

    static VoxelStyle forPlanet(String texture, String typeKey) {
        // A null texture becomes "", which byKey treats as no match. An exact texture match
        // outranks typeKey.
        String tex = texture == null ? "" : texture.toLowerCase(Locale.ROOT);
        if (tex.equals("earth")) return EARTH;
        if (tex.equals("namek")) return NAMEK;
        if (tex.equals("sacred")) return SACRED;
        VoxelStyle s = byKey(typeKey);
        if (s != null) return s;
        // Otherwise try the texture name up to its first '_', else Earth.
        int cut = tex.indexOf('_');
        // cut > 0 means a leading '_' falls back to the whole texture name. A name that still
        // matches no style ends as EARTH.
        s = byKey(cut > 0 ? tex.substring(0, cut) : tex);
        return s != null ? s : EARTH;
    }

    private static VoxelStyle byKey(String key) {
        if (key == null || key.isEmpty()) return null;
        // Matching compares upper-cased keys against enum names, so keys are case-insensitive but
        // must otherwise spell the constant exactly.
        String k = key.toUpperCase(Locale.ROOT);
        for (VoxelStyle s : values()) {
            if (s.name().equals(k)) return s;
        }
        return null;
    }

    /** Per-column inputs passed to every {@code VoxelStyle} decision method. */
    static final class Sample {
        float lat, t, hv, depth, seabed, above, zone, zone2;
        float blob, detail, cell, cell2;
        boolean street;
        int band, level, decorMax;
    }
}
