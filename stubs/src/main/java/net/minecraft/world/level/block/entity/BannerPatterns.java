// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BannerPatterns {
    private static final ResourceKey<Registry<BannerPattern>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "banner_pattern"));
    private static final List<Holder<BannerPattern>> ALL = new ArrayList<>();

    public static final ResourceKey<BannerPattern> f_222726_ = key("base");

    private static final String[][] VANILLA = {
        {"base", "b"}, {"square_bottom_left", "bl"}, {"square_bottom_right", "br"}, {"square_top_left", "tl"}, {"square_top_right", "tr"},
        {"stripe_bottom", "bs"}, {"stripe_top", "ts"}, {"stripe_left", "ls"}, {"stripe_right", "rs"}, {"stripe_center", "cs"},
        {"stripe_middle", "ms"}, {"stripe_downright", "drs"}, {"stripe_downleft", "dls"}, {"small_stripes", "ss"}, {"cross", "cr"},
        {"straight_cross", "sc"}, {"triangle_bottom", "bt"}, {"triangle_top", "tt"}, {"triangles_bottom", "bts"}, {"triangles_top", "tts"},
        {"diagonal_left", "ld"}, {"diagonal_up_right", "rd"}, {"diagonal_up_left", "lud"}, {"diagonal_right", "rud"}, {"circle", "mc"},
        {"rhombus", "mr"}, {"half_vertical", "vh"}, {"half_horizontal", "hh"}, {"half_vertical_right", "vhr"}, {"half_horizontal_bottom", "hhb"},
        {"border", "bo"}, {"curly_border", "cbo"}, {"gradient", "gra"}, {"gradient_up", "gru"}, {"bricks", "bri"}, {"globe", "glb"},
        {"creeper", "cre"}, {"skull", "sku"}, {"flower", "flo"}, {"mojang", "moj"}, {"piglin", "pig"}
    };

    static {
        bootstrap();
    }

    private BannerPatterns() { }

    private static ResourceKey<BannerPattern> key(String name) { return ResourceKey.m_135785_(REGISTRY, new ResourceLocation("minecraft", name)); }

    static synchronized void bootstrap() {
        // Runs its loop once, when the list is empty; the game fills this registry during its own
        // startup, not on first lookup.
        if (!ALL.isEmpty()) return;
        for (String[] p : VANILLA) {
            ResourceKey<BannerPattern> k = p[0].equals("base") ? f_222726_ : key(p[0]);
            BannerPattern pattern = new BannerPattern(p[1]);
            Holder<BannerPattern> h;
            if (BuiltInRegistries.f_256878_ instanceof MappedRegistry<BannerPattern> registry) {
                h = registry.register(k.m_135782_(), pattern);
            } else {
                // If the registry is no MappedRegistry, the holder just wraps pattern and key and
                // sits in no registry.
                h = new Holder<>() {
                    public BannerPattern m_203334_() { return pattern; }

                    public Optional<ResourceKey<BannerPattern>> m_203543_() { return Optional.of(k); }
                };
            }
            ALL.add(h);
            BannerPattern.BY_HASH.put(p[1], h);
        }
    }

    /** Every pattern in registry order; calling it registers the patterns in the banner-pattern registry. */
    public static List<Holder<BannerPattern>> holders() {
        bootstrap();
        return Collections.unmodifiableList(ALL);
    }
}
