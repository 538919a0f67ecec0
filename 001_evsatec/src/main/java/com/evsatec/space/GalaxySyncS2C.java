/*
 * Carries the global space settings, the planet list and the server clock from server to client.
 * encode writes the settings, a planet count, each planet and then the clock. The buffer
 * constructor reads them back in that same order, so both sides must change together. handle
 * passes the decoded packet to ClientGalaxy.handleSync only on the client distribution, and marks
 * the packet handled on either side.
 */
package com.evsatec.space;

import com.evsatec.client.space.ClientGalaxy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * (Server → Client) — full planet list plus the global settings.
 */
public class GalaxySyncS2C {

    /** Maximum planets allowed in a single packet. */
    private static final int MAX_PLANETS = 512;

    public final SpaceSettings settings;
    public final List<GalaxyPlanet> planets;
    /** Server clock at send time. */
    public final long serverTime;

    public GalaxySyncS2C(SpaceSettings settings, List<GalaxyPlanet> planets, long serverTime) {
        this.settings = settings;
        this.planets = planets;
        this.serverTime = serverTime;
    }

    public GalaxySyncS2C(FriendlyByteBuf buf) {
        this.settings = SpaceSettings.read(buf);
        // The same cap is applied when reading, so a count above 512 never sizes the list or the
        // loop past that.
        int n = Math.min(MAX_PLANETS, buf.m_130242_());
        List<GalaxyPlanet> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(GalaxyPlanet.read(buf));
        }
        this.planets = list;
        this.serverTime = buf.readLong();
    }

    public void encode(FriendlyByteBuf buf) {
        settings.write(buf);
        // Only the first MAX_PLANETS entries are sent: a list of 600 planets writes a count of
        // 512, then planets 0 to 511 in list order.
        int n = Math.min(MAX_PLANETS, planets.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            planets.get(i).write(buf);
        }
        buf.writeLong(serverTime);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested lambda means ClientGalaxy is only reached when running on the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientGalaxy.handleSync(this));
        context.get().setPacketHandled(true);
    }
}
