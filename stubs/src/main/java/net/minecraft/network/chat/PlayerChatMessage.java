// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.chat;

/** A player's chat message: signature (null if unsigned), plain text and the content shown. */
public record PlayerChatMessage(MessageSignature f_244279_, String plain, Component unsignedContent) {
    /** decoratedContent: the shown content, or the plain text */
    public Component m_245692_() {
        return unsignedContent != null ? unsignedContent : Component.m_237113_(plain);
    }

}
