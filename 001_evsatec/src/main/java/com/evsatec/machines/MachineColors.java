/*
 * ARGB constants, each with a fully opaque 0xFF alpha byte. MachineType assigns one to each
 * machine kind.
 */
package com.evsatec.machines;

/** Shared ARGB colors for the machines. */
public final class MachineColors {
    public static final int TEXT = 0xFFF2F2F7;
    public static final int MUTED = 0xFF8A8AA0;
    public static final int ACCENT = 0xFFFFB84D;
    public static final int BLUE = 0xFF7FE0FF;
    public static final int GOOD = 0xFF7CFC72;
    public static final int BAD = 0xFFFF5A5A;
    public static final int WARN = 0xFFFFD54A;
    public static final int PURPLE = 0xFFC68CFF;

    private MachineColors() {}
}
