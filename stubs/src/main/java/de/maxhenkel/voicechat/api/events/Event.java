// Stand-in for the Simple Voice Chat API: only what the mod calls.
package de.maxhenkel.voicechat.api.events;

/** An event of the voice chat mod. */
public interface Event {
}
