// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;

public record GuiMessageTag(int f_240386_, @Nullable Object f_240387_, @Nullable Component f_240388_, @Nullable String f_240342_) {
}
