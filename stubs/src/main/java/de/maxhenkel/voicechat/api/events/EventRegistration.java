// Stand-in for the Simple Voice Chat API: only what the mod calls.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

/** Where a plugin registers its event listeners. */
public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
