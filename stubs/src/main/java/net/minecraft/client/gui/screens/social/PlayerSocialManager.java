// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.screens.social;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PlayerSocialManager {
    private final Set<UUID> hiddenPlayers = new HashSet<>();

    public boolean m_100686_(UUID id) {
        return hiddenPlayers.contains(id);
    }
}
