// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.chat;

/** How a chat message is shown: a translation key that wraps sender name and content. */
public class ChatType {
    private final String translationKey;

    public ChatType(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }

    /** CHAT */
    public static final ChatType CHAT = new ChatType("chat.type.text");

    /** A chat type with its sender name and optional target name. */
    public record Bound(ChatType chatType, Component name, Component targetName) {
        /** decorate: the content wrapped as this chat type shows it */
        public Component m_240977_(Component content) {
            return targetName == null ? Component.m_237110_(chatType.translationKey(), name, content)
                    : Component.m_237110_(chatType.translationKey(), name, content, targetName);
        }
    }
}
