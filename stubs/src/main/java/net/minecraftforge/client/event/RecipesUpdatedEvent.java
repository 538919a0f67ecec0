// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Posted when the client received the server's recipes. */
public class RecipesUpdatedEvent extends Event {
    public RecipesUpdatedEvent() {
    }
}
