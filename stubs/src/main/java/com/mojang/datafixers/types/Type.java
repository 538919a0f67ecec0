// Stand-in for the game's data-fixer library: only what the mod calls.
package com.mojang.datafixers.types;

/** The data-fixer type of a saved value (the mod passes none). */
public abstract class Type<A> {
}
