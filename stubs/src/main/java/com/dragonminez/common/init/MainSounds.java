// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The host's sound events ("dragonminez:<name>"). */
public final class MainSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "dragonminez");

    public static final RegistryObject<SoundEvent> AURA_START = sound("aura_start");
    public static final RegistryObject<SoundEvent> BLOCK1 = sound("block1");
    public static final RegistryObject<SoundEvent> CONFIRM_MENU = sound("confirm_menu");
    public static final RegistryObject<SoundEvent> CRITICO2 = sound("critico2");
    public static final RegistryObject<SoundEvent> DRAGONRADAR = sound("dragonradar");
    public static final RegistryObject<SoundEvent> FRIEZA_SOLDIER_AMBIENT = sound("frieza_soldier_ambient");
    public static final RegistryObject<SoundEvent> GOLPE2 = sound("golpe2");
    public static final RegistryObject<SoundEvent> GOLPE4 = sound("golpe4");
    public static final RegistryObject<SoundEvent> GOLPE6 = sound("golpe6");
    public static final RegistryObject<SoundEvent> KI_EXPLOSION_CHARGE = sound("ki_explosion_charge");
    public static final RegistryObject<SoundEvent> KI_EXPLOSION_IMPACT = sound("ki_explosion_impact");
    public static final RegistryObject<SoundEvent> KI_SPARKS = sound("ki_sparks");
    public static final RegistryObject<SoundEvent> KI_SUPERNOVA_FIRE = sound("ki_supernova_fire");
    public static final RegistryObject<SoundEvent> KNOCKBACK_CHARACTER = sound("knockback_character");
    public static final RegistryObject<SoundEvent> LOCKON = sound("lockon");
    public static final RegistryObject<SoundEvent> NAVE_OPEN = sound("nave_open");
    public static final RegistryObject<SoundEvent> NO_KI_FORM = sound("no_ki_form");
    public static final RegistryObject<SoundEvent> OOZARU_HEARTBEAT = sound("oozaru_heartbeat");
    public static final RegistryObject<SoundEvent> PARRY = sound("parry");
    public static final RegistryObject<SoundEvent> PIP_MENU = sound("pip_menu");
    public static final RegistryObject<SoundEvent> TRANSFORM_ON = sound("transform_on");
    public static final RegistryObject<SoundEvent> UI_MENU_SWITCH = sound("ui_menu_switch");
    public static final RegistryObject<SoundEvent> ZANZOKEN = sound("zanzoken");

    private MainSounds() {
    }

    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", name)));
    }
}
