// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted when a chat message reaches the client; cancelling keeps it off the chat. */
@Cancelable
public class ClientChatReceivedEvent extends Event {
    private Component message;
    private final ChatType.Bound boundChatType;
    private final UUID sender;

    public ClientChatReceivedEvent(ChatType.Bound boundChatType, Component message, UUID sender) {
        this.boundChatType = boundChatType;
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public ChatType.Bound getBoundChatType() {
        return boundChatType;
    }

    public UUID getSender() {
        return sender;
    }

    /** A message a player sent. */
    public static class Player extends ClientChatReceivedEvent {
        private final PlayerChatMessage playerChatMessage;

        public Player(ChatType.Bound boundChatType, Component message, PlayerChatMessage playerChatMessage, UUID sender) {
            super(boundChatType, message, sender);
            this.playerChatMessage = playerChatMessage;
        }

        /** The signed message as the player sent it. */
        public PlayerChatMessage getPlayerChatMessage() {
            return playerChatMessage;
        }
    }

    /** A message from the server itself; overlay ones go to the action bar. */
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(null, message, new UUID(0L, 0L));
            this.overlay = overlay;
        }

        public boolean isOverlay() {
            return overlay;
        }
    }
}
