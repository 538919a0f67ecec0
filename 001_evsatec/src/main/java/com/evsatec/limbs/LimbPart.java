package com.evsatec.limbs;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Las seis partes del cuerpo. El orden del enum es el id de red ({@link #index()}):
 * HEAD, TORSO, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG. No reordenar.
 *
 * side: +1 derecha, -1 izquierda, 0 centro.
 */
public enum LimbPart {

    /**
     * The declaration order is the network id, so new parts would go at the end.
     */
    HEAD("head", "head", 0, false),
    /**
     * The bone is named "body" even though the id is "torso".
     */
    TORSO("torso", "body", 0, false),
    RIGHT_ARM("right_arm", "right_arm", 1, true),
    LEFT_ARM("left_arm", "left_arm", -1, true),
    RIGHT_LEG("right_leg", "right_leg", 1, true),
    LEFT_LEG("left_leg", "left_leg", -1, true);

    public static final LimbPart[] ALL = values();
    public static final int COUNT = ALL.length;

    /** Orden de recorrido al ciclar entre partes. */
    public static final LimbPart[] CYCLE = {
            HEAD, LEFT_ARM, TORSO, RIGHT_ARM, LEFT_LEG, RIGHT_LEG
    };

    public final String id;
    public final String bone;
    public final int side;
    public final boolean severable;

    LimbPart(String id, String bone, int side, boolean severable) {
        this.id = id;
        this.bone = bone;
        this.side = side;
        this.severable = severable;
    }

    /** Id de red (ordinal). */
    public int index() {
        return ordinal();
    }

    public boolean isArm() {
        return this == RIGHT_ARM || this == LEFT_ARM;
    }

    public boolean isLeg() {
        return this == RIGHT_LEG || this == LEFT_LEG;
    }

    /** La parte del otro lado; cabeza y torso se devuelven a sí mismas. */
    public LimbPart mirror() {
        return switch (this) {
            case RIGHT_ARM -> LEFT_ARM;
            case LEFT_ARM -> RIGHT_ARM;
            case RIGHT_LEG -> LEFT_LEG;
            case LEFT_LEG -> RIGHT_LEG;
            default -> this;
        };
    }

    public String nameKey() {
        return "evsatec.limbs.part." + id;
    }

    public static LimbPart byIndex(int index) {
        // An out-of-range index resolves to TORSO rather than failing.
        return index >= 0 && index < COUNT ? ALL[index] : TORSO;
    }

    /** Acepta el id o un alias en español o inglés; null si no coincide ninguno. */
    @Nullable
    public static LimbPart byName(String name) {
        if (name == null) return null;
        // The name is trimmed and lowercased with Locale.ROOT so that the system locale does not
        // change matching; " Cabeza " becomes HEAD.
        String n = name.trim().toLowerCase(Locale.ROOT);
        for (LimbPart p : ALL) {
            // Ids are checked before the aliases, so "torso" and "head" match here.
            if (p.id.equals(n)) return p;
        }
        return switch (n) {
            case "cabeza" -> HEAD;
            case "cuerpo", "pecho", "body", "chest" -> TORSO;
            case "brazo_derecho", "brazo_der", "brazoder", "rightarm", "rarm" -> RIGHT_ARM;
            case "brazo_izquierdo", "brazo_izq", "brazoizq", "leftarm", "larm" -> LEFT_ARM;
            case "pierna_derecha", "pierna_der", "piernader", "rightleg", "rleg" -> RIGHT_LEG;
            case "pierna_izquierda", "pierna_izq", "piernaizq", "leftleg", "lleg" -> LEFT_LEG;
            default -> null;
        };
    }

    /** Nombres para autocompletado de comandos. */
    public static String[] commandNames() {
        // A new array is returned on every call. Every name in it is accepted by byName.
        return new String[]{"cabeza", "torso", "brazo_der", "brazo_izq", "pierna_der",
                "pierna_izq", "head", "right_arm", "left_arm", "right_leg", "left_leg"};
    }
}
