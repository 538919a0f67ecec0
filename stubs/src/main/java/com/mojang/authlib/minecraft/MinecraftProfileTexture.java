// Stand-in for the game's authentication library: only what the mod calls.
package com.mojang.authlib.minecraft;

import java.util.Map;

/** A skin, cape or elytra texture of a profile: its URL and metadata. */
public class MinecraftProfileTexture {
    public enum Type { SKIN, CAPE, ELYTRA }

    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    public String getMetadata(String key) {
        return metadata == null ? null : metadata.get(key);
    }

    /** The last path segment of the URL. */
    public String getHash() {
        int slash = url.lastIndexOf('/');
        String h = slash < 0 ? url : url.substring(slash + 1);
        int dot = h.lastIndexOf('.');
        return dot < 0 ? h : h.substring(0, dot);
    }
}
