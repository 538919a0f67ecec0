// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** A source of int values (for example the experience a block drops). */
public abstract class IntProvider {
    /** sample */
    public abstract int m_214085_(RandomSource random);

}
