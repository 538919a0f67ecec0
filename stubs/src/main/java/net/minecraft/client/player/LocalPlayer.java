// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class LocalPlayer extends AbstractClientPlayer implements GeoAnimatable {
    public final ClientPacketListener f_108617_;
    private final Minecraft minecraft;
    private final Input input = new Input();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, minecraft.m_91094_().m_92548_());
        this.minecraft = minecraft;
        this.f_108617_ = connection;
    }

    public Input input() {
        return input;
    }

    /** A message for the player: above the hotbar when overlay, else in the chat. */
    public void m_5661_(Component message, boolean overlay) {
        if (overlay) {
            minecraft.f_91065_.m_93063_(message, false);
        } else {
            minecraft.f_91065_.m_93076_().m_93785_(message);
        }
    }
}
