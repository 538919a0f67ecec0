// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;

    LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) { this.level = level; this.params = params; this.luck = luck; }

    @SuppressWarnings("unchecked")
    @Nullable public <T> T m_287159_(LootContextParam<T> p) { return (T) params.get(p); }

    public static class Builder {
        private final ServerLevel level;
        /**
         * Never filled in this stub, so every lookup gives null; the game's builder fills it
         * through its setters.
         */
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel m_287258_() { return level; }

        @SuppressWarnings("unchecked")
        @Nullable public <T> T m_287159_(LootContextParam<T> p) { return (T) params.get(p); }
    }
}
