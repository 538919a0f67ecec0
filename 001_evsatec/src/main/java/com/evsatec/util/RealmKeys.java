/*
 * Holds the ids, dimension keys and heights of two dimensions, plus null-tolerant checks that
 * compare a level's dimension key against each key.
 */
package com.evsatec.util;

import com.evsatec.EvsaTec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Identifiers, dimension keys and heights of the destruction realm and the clash dimension. */
public final class RealmKeys {

    public static final ResourceLocation REALM_ID = EvsaTec.id("destruction_realm");
    public static final ResourceKey<Level> REALM = ResourceKey.m_135785_(Registries.f_256858_, REALM_ID);
    /**
     * Built from the same path as REALM_ID, so the two locations are equal.
     */
    public static final ResourceLocation EFFECTS_ID = EvsaTec.id("destruction_realm");
    public static final int FLOOR_Y = 57;

    private RealmKeys() {}

    /**
     * A null level gives false instead of throwing; otherwise the level's key must equal REALM.
     */
    public static boolean isRealm(Level level) {
        return level != null && level.m_46472_().equals(REALM);
    }

    public static final ResourceLocation CLASH_ID = EvsaTec.id("clash_dimension");
    public static final ResourceKey<Level> CLASH = ResourceKey.m_135785_(Registries.f_256858_, CLASH_ID);
    public static final ResourceLocation CLASH_EFFECTS_ID = EvsaTec.id("clash_dimension");
    public static final int CLASH_Y = 128;

    /**
     * Same as isRealm, but checked against CLASH.
     */
    public static boolean isClash(Level level) {
        return level != null && level.m_46472_().equals(CLASH);
    }
}
