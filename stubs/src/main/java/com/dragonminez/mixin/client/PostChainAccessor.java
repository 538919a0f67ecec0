// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.mixin.client;

import net.minecraft.client.renderer.PostPass;

import java.util.List;

/** The host's accessor on the game's post-processing chain: its passes, in order. */
public interface PostChainAccessor {
    List<PostPass> dragonminez$getPasses();
}
