package com.evsatec.kick;

/**
 * Movimientos de golpe. El orden del enum es el id de red ({@link #id()}); un id
 * desconocido se lee como FRONT.
 */
public enum KickMove {
    /**
     * The declaration order is the network id. New moves must go at the end, or every id after the
     * insertion shifts.
     */
    FRONT("front"),
    SPIN("spin"),
    RISING("rising"),
    METEOR("meteor"),
    BACK("back");

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final KickMove[] VALUES = values();

    public final String key;

    KickMove(String key) {
        this.key = key;
    }

    public byte id() {
        return (byte) ordinal();
    }

    public static KickMove byId(int id) {
        // Negative or too-large ids, such as a byte read as -1, resolve to FRONT.
        return id >= 0 && id < VALUES.length ? VALUES[id] : FRONT;
    }

    /** Todo movimiento salvo FRONT. */
    public boolean special() {
        return this != FRONT;
    }

    /** Id de la animación del movimiento. */
    public String anim() {
        return KickAnims.PREFIX + key;
    }

    /** Clave de traducción del nombre del movimiento. */
    public String nameKey() {
        return "evsatec.kick.move." + key;
    }

    /** Clave de traducción del popup del movimiento. */
    public String popupKey() {
        return "evsatec.kick.popup." + key;
    }
}
