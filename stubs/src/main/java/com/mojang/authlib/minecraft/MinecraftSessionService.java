// Stand-in for the game's authentication library: only what the mod calls.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Map;

/** Looks up profile properties and textures; the stand-in is offline, so profiles come back as given. */
public interface MinecraftSessionService {
    GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure);

    Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile, boolean requireSecure);

    MinecraftSessionService OFFLINE = new MinecraftSessionService() {
        @Override
        public GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure) {
            return profile;
        }

        @Override
        public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile, boolean requireSecure) {
            return Map.of();
        }
    };
}
