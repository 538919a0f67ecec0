// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Skins known to the client; with no skin server every profile wears its default skin. */
public class SkinManager {
    private final Map<String, ResourceLocation> registered = new HashMap<>();

    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> m_118815_(GameProfile profile) {
        return new HashMap<>(net.minecraft.client.Minecraft.m_91087_().m_91108_().getTextures(profile, false));
    }

    public ResourceLocation m_240306_(GameProfile profile) {
        return DefaultPlayerSkin.m_118627_(profile.getId());
    }

    /**
     * requireSecure is ignored here and the callback runs at once for each texture with nothing
     * downloaded, whereas the game fetches skin textures in the background before calling back.
     */
    public void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
        for (Map.Entry<MinecraftProfileTexture.Type, MinecraftProfileTexture> e : m_118815_(profile).entrySet()) {
            ResourceLocation loc = registered.computeIfAbsent(e.getValue().getHash(),
                    h -> new ResourceLocation("skins/" + h));
            callback.m_118856_(e.getKey(), loc, e.getValue());
        }
    }

    public interface SkinTextureCallback {
        void m_118856_(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture);
    }
}
