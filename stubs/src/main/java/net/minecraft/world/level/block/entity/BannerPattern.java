// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;

public class BannerPattern {
    static final Map<String, Holder<BannerPattern>> BY_HASH = new ConcurrentHashMap<>();

    private final String hashname;

    public BannerPattern(String hashname) { this.hashname = hashname; }

    public String m_58579_() { return hashname; }

    @Nullable public static Holder<BannerPattern> m_222700_(String hash) {
        // Fills the table first; the game searches its registry instead.
        BannerPatterns.bootstrap();
        return BY_HASH.get(hash);
    }

    public String toString() { return hashname; }
}
