// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public class User {
    private final String name;
    private final UUID uuid;

    public User(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String m_92546_() {
        return name;
    }

    public GameProfile m_92548_() {
        return new GameProfile(uuid, name);
    }
}
