/*
 * Declares the mod's sound events as static handles on one deferred register for the "evsatec"
 * namespace. Each constant is created through event, which queues a supplier on SOUNDS. The
 * supplier only runs when Forge processes the register, so a handle can be resolved only after
 * registration. No constant should be read while the class is still loading.
 */
package com.evsatec.sound;

import com.evsatec.EvsaTec;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Sonidos del pack. */
public final class GalaxySounds {

    /**
     * Declared before every handle on purpose: static fields initialise in source order, and event
     * reads SOUNDS. If this moved below any constant, that call would see null and fail while the
     * class loads.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "evsatec");

    // ---- Raid de Broly ----
    /** Grito de Broly. */
    public static final RegistryObject<SoundEvent> BROLY_SCREAM = event("raid.broly.grito");
    /** Rugido de Broly. */
    public static final RegistryObject<SoundEvent> BROLY_ROAR = event("raid.broly.rugido");
    /**
     * Each name becomes a registry path under "evsatec", so every string must stay unique across
     * the whole class; a repeated name would clash with the earlier entry.
     */
    public static final RegistryObject<SoundEvent> FUSION = event("raid.broly.fusion");
    public static final RegistryObject<SoundEvent> SHENRON = event("raid.broly.shenron");
    public static final RegistryObject<SoundEvent> TELEPORT = event("raid.broly.teleport");
    public static final RegistryObject<SoundEvent> TRANSFORM = event("raid.broly.transform");

    // ---- Nave espacial ----
    public static final RegistryObject<SoundEvent> SHIP_LIFT = event("ship.lift");
    public static final RegistryObject<SoundEvent> SHIP_REACTOR_HIT = event("ship.reactor_hit");
    public static final RegistryObject<SoundEvent> SHIP_SHIELD_HIT = event("ship.shield_hit");
    public static final RegistryObject<SoundEvent> SHIP_HULL_HIT = event("ship.hull_hit");
    public static final RegistryObject<SoundEvent> SHIP_FORCEFIELD = event("ship.forcefield");
    public static final RegistryObject<SoundEvent> SHIP_DOOR_OPEN = event("ship.door_open");
    public static final RegistryObject<SoundEvent> SHIP_DOOR_CLOSE = event("ship.door_close");
    public static final RegistryObject<SoundEvent> SHIP_DOOR_LOCKED = event("ship.door_locked");
    public static final RegistryObject<SoundEvent> SHIP_LAND = event("ship.land");
    public static final RegistryObject<SoundEvent> SHIP_ALARM = event("ship.alarm");

    // ---- Eventos de mundo ----
    public static final RegistryObject<SoundEvent> WE_ALERT = event("worldevents.alert");
    /**
     * The worldevents. prefix keeps these keys apart from the ship group even where meanings
     * overlap, as with ship_descent and ship_hatch.
     */
    public static final RegistryObject<SoundEvent> WE_HIT = event("worldevents.hit");
    public static final RegistryObject<SoundEvent> WE_VICTORY = event("worldevents.victory");
    public static final RegistryObject<SoundEvent> WE_FAIL = event("worldevents.fail");
    public static final RegistryObject<SoundEvent> WE_WHOOSH = event("worldevents.whoosh");
    public static final RegistryObject<SoundEvent> WE_GONG = event("worldevents.gong");
    public static final RegistryObject<SoundEvent> WE_CROWD = event("worldevents.crowd");
    public static final RegistryObject<SoundEvent> WE_CROWD_LOOP = event("worldevents.crowd_loop");
    public static final RegistryObject<SoundEvent> WE_WHISTLE = event("worldevents.whistle");
    public static final RegistryObject<SoundEvent> WE_BUILD = event("worldevents.build");
    public static final RegistryObject<SoundEvent> WE_STENCH = event("worldevents.stench");
    public static final RegistryObject<SoundEvent> WE_GUM = event("worldevents.gum");
    public static final RegistryObject<SoundEvent> WE_SCOUTER_BEEP = event("worldevents.scouter_beep");
    public static final RegistryObject<SoundEvent> WE_SCOUTER_SCAN = event("worldevents.scouter_scan");
    public static final RegistryObject<SoundEvent> WE_SCOUTER_BREAK = event("worldevents.scouter_break");
    public static final RegistryObject<SoundEvent> WE_SHIP_DESCENT = event("worldevents.ship_descent");
    public static final RegistryObject<SoundEvent> WE_SHIP_HATCH = event("worldevents.ship_hatch");
    public static final RegistryObject<SoundEvent> WE_POD_PULSE = event("worldevents.pod_pulse");
    public static final RegistryObject<SoundEvent> WE_POD_CRACK = event("worldevents.pod_crack");
    public static final RegistryObject<SoundEvent> WE_POD_HATCH = event("worldevents.pod_hatch");
    public static final RegistryObject<SoundEvent> WE_KAMIKAZE = event("worldevents.kamikaze");
    public static final RegistryObject<SoundEvent> WE_SMOKE = event("worldevents.smoke");

    /**
     * Private constructor, since the class only holds static handles and is never instantiated.
     */
    private GalaxySounds() {
    }

    /**
     * Registers name under SOUNDS and returns the handle. The same name is passed to EvsaTec.id,
     * so the sound event's own location is built from the same string as its registry key.
     */
    private static RegistryObject<SoundEvent> event(String name) {
        // The lambda defers construction, so Forge creates the sound event at registration time
        // rather than here.
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(EvsaTec.id(name)));
    }
}
