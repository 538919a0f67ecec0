// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;
    private ResourceLocation skin;
    private int latency;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile m_105312_() {
        return profile;
    }

    /**
     * Always 0 here; the game sets it from server player-list updates.
     */
    public int m_105330_() {
        return latency;
    }

    public ResourceLocation m_105337_() {
        if (skin == null) {
            skin = net.minecraft.client.Minecraft.m_91087_().m_91109_().m_240306_(profile);
        }
        return skin;
    }
}
