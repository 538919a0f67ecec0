// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class RemotePlayer extends AbstractClientPlayer implements GeoAnimatable {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
