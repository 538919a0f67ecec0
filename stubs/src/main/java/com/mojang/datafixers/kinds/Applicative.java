// Stand-in for the game's data-fixer library: only what the mod calls.
package com.mojang.datafixers.kinds;

public interface Applicative<F extends K1, M> {
}
