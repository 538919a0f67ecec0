// Stand-in for the mod's server module (shipped apart from this jar): only what the mod calls; neutral answers, sends nothing.
package com.evsatec.server.balance;

/** The server's balance settings. Here every section is present and switched off. */
public final class BalanceConfig {
    private static final Data DATA = new Data();

    private BalanceConfig() {
    }

    public static Data get() {
        return DATA;
    }

    /** All balance sections. */
    public static final class Data {
        public boolean enabled = false;
        public LevelCap levelCap = new LevelCap();
        public GravityTp gravityTp = new GravityTp();
    }

    /** Level cap: keep DragonMineZ's scale up to a reference level. */
    public static final class LevelCap {
        public boolean keepDmzScale = false;
        public int referenceMaxLevel = 20000;
        public boolean fallbackCompensation = false;
    }

    /** Gravity training points curve. */
    public static final class GravityTp {
        public boolean enabled = false;
        public boolean ignoreHardStop = false;
        public double knee = 0.0;
        public double afterKnee = 1.0;
        public double maxMultiplier = 0.0;
    }
}
