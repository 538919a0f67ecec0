package com.evsatec.shops;

/** Shop trade direction, stored as a byte. */
public final class ShopMode {
    /**
     * Only these two values exist; see of for how other bytes are treated.
     */
    public static final byte SELL = 0;
    public static final byte BUY = 1;

    private ShopMode() {}

    public static byte of(int raw) {
        // Every value except 1, including negatives, maps to SELL.
        return raw == 1 ? BUY : SELL;
    }

    public static boolean buys(byte mode) {
        return mode == BUY;
    }
}
