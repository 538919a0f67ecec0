// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.config;

/** The server's gameplay settings. */
public class GeneralServerConfig {
    private final GameplayConfig gameplay = new GameplayConfig();
    private final DynamicGrowthConfig dynamicGrowth = new DynamicGrowthConfig();
    private final GravityConfig gravity = new GravityConfig();

    public GameplayConfig getGameplay() { return gameplay; }
    public DynamicGrowthConfig getDynamicGrowth() { return dynamicGrowth; }
    public GravityConfig getGravity() { return gravity; }

    public static class GameplayConfig {
        /** The highest value a single stat can reach. */
        private Integer maxValue = 10000;

        public Integer getMaxValue() { return maxValue; }
    }

    public static class DynamicGrowthConfig {
        private boolean manualTpPurchasesEnabled = true;

        public boolean isManualTpPurchasesEnabled() { return manualTpPurchasesEnabled; }
    }

    public static class GravityConfig {
        /** Net gravity from which training gives no more bonus. */
        private Double hardStopThreshold = 300.0;
        /** Extra training-point gain per point of net gravity. */
        private Double tpGravityBonusPerGravity = 0.01;

        public Double getHardStopThreshold() { return hardStopThreshold; }
        public Double getTpGravityBonusPerGravity() { return tpGravityBonusPerGravity; }
    }
}
