// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.resources.language;

public record LanguageInfo(String f_118946_, String f_118947_, boolean f_118948_) {
}
