// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.chat;

import java.util.Arrays;

/** The signature of a signed chat message. */
public class MessageSignature {
    private final byte[] bytes;

    public MessageSignature(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageSignature m && Arrays.equals(m.bytes, bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
