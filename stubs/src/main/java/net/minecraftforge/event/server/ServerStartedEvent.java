// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

/** Posted once the server finished starting. */
public class ServerStartedEvent extends Event {
    public ServerStartedEvent() {
    }
}
