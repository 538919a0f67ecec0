package com.evsatec.client.social;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Un RemotePlayer que no vive en el mundo: existe solo para que el render de una
 * entidad dibuje a un jugador con su piel.
 *
 * <p>La piel se resuelve desde la propiedad "textures" del perfil. El modelo fino
 * sale de los metadatos de la textura o del parámetro {@code slim}.
 */
final class PreviewPlayer extends RemotePlayer {
    @Nullable private ResourceLocation skin;
    @Nullable private String model;

    PreviewPlayer(ClientLevel level, UUID id, String name, String textures, String signature, boolean slim) {
        super(level, new GameProfile(id, name));
        if (textures != null && !textures.isEmpty()) {
            try {
                // The skin is resolved from a separate profile that carries the textures property.
                // The player's own profile stays without properties.
                GameProfile withSkin = new GameProfile(id, name);
                withSkin.getProperties().put("textures",
                        signature != null && !signature.isEmpty() ? new Property("textures", textures, signature)
                        : new Property("textures", textures));
                Minecraft mc = Minecraft.m_91087_();
                Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> info = mc.m_91109_().m_118815_(withSkin);
                MinecraftProfileTexture tex = info.get(MinecraftProfileTexture.Type.SKIN);
                // Without a SKIN entry, both skin and model stay unset and the defaults below
                // apply.
                if (tex != null) {
                    skin = mc.m_91109_().m_240306_(withSkin);
                    String modelName = tex.getMetadata("model");
                    // Slim if the texture metadata says so or the caller asked for it.
                    model = "slim".equals(modelName) || slim ? "slim" : "default";
                }
            } catch (RuntimeException ignored) {
                // Sin piel resuelta: queda la de por defecto.
            }
        }
        if (model == null && slim) model = "slim";
    }

    @Override
    public ResourceLocation m_108560_() {
        // Falls back to the default skin when none was resolved.
        return skin != null ? skin : super.m_108560_();
    }

    @Override
    public String m_108564_() {
        return skin != null && model != null ? model : super.m_108564_();
    }

    // Nunca espectador ni creativo: es solo una vista previa.
    @Override public boolean m_5833_() { return false; }
    public boolean m_7500_() { return false; }
    public boolean m_6052_() { return false; }
}
