// Stand-in for the Simple Voice Chat API: only what the mod calls.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

/** A voice packet the client received: who it is from and the decoded 16-bit PCM samples. */
public interface ClientReceiveSoundEvent extends Event {
    UUID getId();

    short[] getRawAudio();

    /** Sound that follows an entity. */
    interface EntitySound extends ClientReceiveSoundEvent {
    }

    /** Sound at a fixed place. */
    interface LocationalSound extends ClientReceiveSoundEvent {
    }

    /** Sound without a place. */
    interface StaticSound extends ClientReceiveSoundEvent {
    }
}
