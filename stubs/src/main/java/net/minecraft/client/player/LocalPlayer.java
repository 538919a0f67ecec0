// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.network.NetworkHooks;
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

    /** hasPermissions: the level the server gives this player (the local server's player's) */
    @Override
    public boolean m_20310_(int level) {
        ServerPlayer local = NetworkHooks.getLocalServerPlayer();
        return local != null ? local.m_20310_(level) : super.m_20310_(level);
    }

    /** playSound: played here, for this client only */
    @Override
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        m_9236_().m_7785_(m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch, false);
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
