package com.evsatec.sound;

import com.evsatec.EvsaTec;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Centralized sound event registry. */
public final class GalaxySounds {

    /**
     * Each RegistryObject below resolves only after this register has been added to the mod event
     * bus; reading one earlier fails.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "evsatec");

    // ─── Broly ───
    public static final RegistryObject<SoundEvent> BROLY_SCREAM = event("raid.broly.grito");
    public static final RegistryObject<SoundEvent> BROLY_ROAR = event("raid.broly.rugido");
    public static final RegistryObject<SoundEvent> FUSION = event("raid.broly.fusion");
    public static final RegistryObject<SoundEvent> SHENRON = event("raid.broly.shenron");
    public static final RegistryObject<SoundEvent> TELEPORT = event("raid.broly.teleport");
    public static final RegistryObject<SoundEvent> TRANSFORM = event("raid.broly.transform");

    // ─── Ship + forcefield ───
    public static final RegistryObject<SoundEvent> SHIP_LIFT = event("ship.lift");
    public static final RegistryObject<SoundEvent> SHIP_REACTOR_HIT = event("ship.reactor_hit");
    public static final RegistryObject<SoundEvent> SHIP_SHIELD_HIT = event("ship.shield_hit");
    public static final RegistryObject<SoundEvent> SHIP_HULL_HIT = event("ship.hull_hit");
    public static final RegistryObject<SoundEvent> SHIP_FORCEFIELD = event("ship.forcefield");

    // ─── Ship door (opening, closing, locked) ───
    public static final RegistryObject<SoundEvent> SHIP_DOOR_OPEN = event("ship.door_open");
    public static final RegistryObject<SoundEvent> SHIP_DOOR_CLOSE = event("ship.door_close");
    public static final RegistryObject<SoundEvent> SHIP_DOOR_LOCKED = event("ship.door_locked");

    /**
     * Holds constants only and is never instantiated.
     */
    private GalaxySounds() {}

    /**
     * The name is used both as the registry path and as the argument to EvsaTec.id, so each name
     * must be unique within this register, and registering a duplicate name fails.
     */
    private static RegistryObject<SoundEvent> event(String name) {
        return SOUNDS.register(name,
                () -> SoundEvent.m_262824_(EvsaTec.id(name)));
    }
}
