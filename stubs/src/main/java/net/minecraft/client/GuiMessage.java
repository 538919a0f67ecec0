// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;

public record GuiMessage(int f_240362_, Component f_240363_, @Nullable MessageSignature f_240364_, @Nullable GuiMessageTag f_240365_) {
    public record Line(int f_240350_, FormattedCharSequence f_240339_, @Nullable GuiMessageTag f_240351_, boolean f_240367_) {
    }
}
