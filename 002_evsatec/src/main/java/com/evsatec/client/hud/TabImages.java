package com.evsatec.client.hud;

import com.evsatec.client.assetsync.ClientAssets;
import com.evsatec.client.styles.SpriteFx;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;

/**
 * Image sources usable by a tab row, resolved lazily:
 *  - a namespaced id -> the pack png, read ONCE (NativeImage) for its size.
 *  - anything else -> {@link SpriteFx}'s texture and size for that name.
 * Unreadable pack images are remembered until the next asset transfer.
 */
final class TabImages {
    private TabImages() {
    }

    record Img(ResourceLocation tex, int w, int h) {
    }

    private static final Map<String, Img> PACK = new HashMap<>(); // namespaced -> size (+render tex)
    private static final Set<String> BAD = new HashSet<>();       // missing/unreadable, retried on transfer
    private static final Map<String, Boolean> READY = new HashMap<>(); // settled state per name (version bump on flip)
    private static final Set<ResourceLocation> SMOOTHED = new HashSet<>(); // textures already switched to smooth filtering
    private static int version;                                    // bumps when a name's resolvable state flips
    private static int assetsOf = Integer.MIN_VALUE;

    static int version() {
        return version;
    }

    /**
     * The version bump makes TabClient rebuild its cached rows.
     */
    static void clear() {
        PACK.clear();
        BAD.clear();
        READY.clear();
        SMOOTHED.clear();
        version++;
    }

    /** @return the image for {@code name}, or null if it isn't available yet (retried as assets sync). */
    @Nullable
    static Img get(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // A new asset transfer drops every cache, including names remembered as bad.
        if (ClientAssets.transfer() != assetsOf) {
            assetsOf = ClientAssets.transfer();
            clear(); // re-read pack pngs that the (re)sync may have just written/overwritten
        }
        Img img;
        // A colon marks a namespaced pack id; bare names go to SpriteFx.
        if (name.indexOf(':') >= 0) {
            img = pack(name);
        } else {
            ResourceLocation tex = SpriteFx.texture(name);
            int[] size = tex == null ? null : SpriteFx.textureSize(name);
            // A missing or non-positive size counts as unavailable.
            img = size == null || size[0] <= 0 || size[1] <= 0 ? null : new Img(tex, size[0], size[1]);
        }
        // bump the version when a name first resolves or its availability
        // flips, so the tab rebuilds its cached rows
        Boolean was = READY.put(name, img != null);
        // The first lookup bumps only if it succeeds; after that, any change between available and
        // unavailable bumps.
        if (was == null ? img != null : was != (img != null)) {
            version++;
        }
        return img;
    }

    @Nullable
    private static Img pack(String name) {
        // Successes are cached in PACK and failures in BAD, so each name is read at most once
        // until clear().
        Img have = PACK.get(name);
        if (have != null) {
            return have;
        }
        if (BAD.contains(name)) {
            return null;
        }
        ResourceLocation rl = ResourceLocation.m_135820_(name);
        if (rl == null) {
            BAD.add(name);
            return null;
        }
        try {
            Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(rl);
            if (res.isEmpty()) {
                BAD.add(name); // not synced yet — a later sync clears the map and retries
                return null;
            }
            // Both the stream and the image are closed; only the width and height are kept.
            try (InputStream in = res.get().m_215507_(); NativeImage px = NativeImage.m_85058_(in)) {
                Img out = new Img(rl, px.m_84982_(), px.m_85084_());
                PACK.put(name, out);
                return out;
            }
        } catch (IOException | RuntimeException e) {
            BAD.add(name);
            return null;
        }
    }

    /** Switches an image's texture to smooth filtering, once per texture. */
    static void smooth(Img img) {
        // The texture is recorded before the attempt, so a failed attempt is not retried until
        // clear().
        if (!SMOOTHED.add(img.tex())) {
            return;
        }
        try {
            AbstractTexture t = Minecraft.m_91087_().m_91097_().m_118506_(img.tex());
            if (t != null) {
                t.m_117960_(true, false);
            }
        } catch (RuntimeException ignored) {
            // a missing texture just keeps its default filter; never break the tab
        }
    }
}
