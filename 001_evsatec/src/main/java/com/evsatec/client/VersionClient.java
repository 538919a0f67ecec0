package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.version.VersionHelloC2S;
import com.evsatec.version.VersionNetwork;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/** Cuando te conectas a un servidor que tambien tiene el motor, se anuncia. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class VersionClient {
    private VersionClient() {}

    @SubscribeEvent
    public static void onLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
        try {
            // Nothing is sent unless the server has this channel registered.
            if (event.getConnection() == null
                    || !VersionNetwork.CHANNEL.isRemotePresent(event.getConnection())) {
                return; // servidor sin el motor -> no le mandamos nada
            }
            // This is the version declared in the mod metadata, or an empty string when the
            // container is not found.
            String jar = ModList.get().getModContainerById("evsatec")
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse("");
            // A fixed string and the jar version go to the server as separate fields.
            VersionNetwork.CHANNEL.sendToServer(
                    new VersionHelloC2S("0.51.0", jar));
        } catch (RuntimeException e) {
            // Si falla, se saltea para no afectar la conexion.
            EvsaTec.LOGGER.debug("[DB Galaxy] No se pudo mandar la version: {}", e.toString());
        }
    }
}
