// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.multiplayer.chat;

import java.util.ArrayDeque;
import java.util.Deque;

public class ChatListener {
    private final Deque<Runnable> delayedMessageQueue = new ArrayDeque<>();

    public long m_242024_() {
        return delayedMessageQueue.size();
    }
}
