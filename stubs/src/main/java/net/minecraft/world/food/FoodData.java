// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    private float exhaustionLevel;

    public void m_38703_(float v) {
        exhaustionLevel = Math.min(exhaustionLevel + v, 40.0F);
        // The game only clamps here and spends exhaustion in its tick.
        while (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }
}
