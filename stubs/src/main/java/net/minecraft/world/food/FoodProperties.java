// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.food;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Only the fast-food flag can be read back in this stub; the game's class also exposes nutrition,
 * saturation, meat and effects.
 */
public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean isMeat;
    private final boolean canAlwaysEat;
    private final boolean fastFood;
    private final List<Pair<Supplier<MobEffectInstance>, Float>> effects;

    FoodProperties(Builder b) {
        this.nutrition = b.nutrition; this.saturationModifier = b.saturationModifier; this.isMeat = b.isMeat;
        this.canAlwaysEat = b.canAlwaysEat; this.fastFood = b.fastFood; this.effects = List.copyOf(b.effects);
    }

    public boolean m_38748_() { return fastFood; }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean isMeat;
        private boolean canAlwaysEat;
        private boolean fastFood;
        private final List<Pair<Supplier<MobEffectInstance>, Float>> effects = new ArrayList<>();

        public Builder m_38760_(int v) { this.nutrition = v; return this; }

        public Builder m_38758_(float v) { this.saturationModifier = v; return this; }

        public Builder m_38765_() { this.canAlwaysEat = true; return this; }

        public Builder m_38766_() { this.fastFood = true; return this; }

        public Builder effect(Supplier<MobEffectInstance> effect, float chance) { effects.add(Pair.of(effect, chance)); return this; }

        public FoodProperties m_38767_() { return new FoodProperties(this); }
    }
}
