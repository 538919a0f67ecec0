// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The game's sounds the mod plays, registered under placeholder names (the stand-in has no sound data). */
public class SoundEvents {
    /**
     * Unlike the game, where each event's location is its real sound id, m_11660_ and toString
     * here give minecraft:sound_ followed by the field's number, for example minecraft:sound_11668
     * for f_11668_.
     */
    public static final SoundEvent f_11668_ = register("sound_11668");
    public static final SoundEvent f_11671_ = register("sound_11671");
    public static final SoundEvent f_11675_ = register("sound_11675");
    public static final SoundEvent f_11678_ = register("sound_11678");
    public static final SoundEvent f_11699_ = register("sound_11699");
    public static final SoundEvent f_11700_ = register("sound_11700");
    public static final SoundEvent f_11702_ = register("sound_11702");
    public static final SoundEvent f_11713_ = register("sound_11713");
    public static final SoundEvent f_11736_ = register("sound_11736");
    public static final SoundEvent f_11737_ = register("sound_11737");
    public static final SoundEvent f_11738_ = register("sound_11738");
    public static final SoundEvent f_11739_ = register("sound_11739");
    public static final SoundEvent f_11745_ = register("sound_11745");
    public static final SoundEvent f_11747_ = register("sound_11747");
    public static final SoundEvent f_11749_ = register("sound_11749");
    public static final SoundEvent f_11757_ = register("sound_11757");
    public static final SoundEvent f_11773_ = register("sound_11773");
    public static final SoundEvent f_11784_ = register("sound_11784");
    public static final SoundEvent f_11797_ = register("sound_11797");
    public static final SoundEvent f_11838_ = register("sound_11838");
    public static final SoundEvent f_11852_ = register("sound_11852");
    public static final SoundEvent f_11860_ = register("sound_11860");
    public static final SoundEvent f_11871_ = register("sound_11871");
    public static final SoundEvent f_11874_ = register("sound_11874");
    public static final SoundEvent f_11886_ = register("sound_11886");
    public static final SoundEvent f_11893_ = register("sound_11893");
    public static final SoundEvent f_11894_ = register("sound_11894");
    public static final SoundEvent f_11907_ = register("sound_11907");
    public static final SoundEvent f_11911_ = register("sound_11911");
    public static final SoundEvent f_11913_ = register("sound_11913");
    public static final SoundEvent f_11928_ = register("sound_11928");
    public static final SoundEvent f_11930_ = register("sound_11930");
    public static final SoundEvent f_11931_ = register("sound_11931");
    public static final SoundEvent f_11932_ = register("sound_11932");
    public static final SoundEvent f_11937_ = register("sound_11937");
    public static final SoundEvent f_11939_ = register("sound_11939");
    public static final SoundEvent f_11940_ = register("sound_11940");
    public static final SoundEvent f_11983_ = register("sound_11983");
    public static final SoundEvent f_12013_ = register("sound_12013");
    public static final SoundEvent f_12019_ = register("sound_12019");
    public static final SoundEvent f_12052_ = register("sound_12052");
    public static final SoundEvent f_12089_ = register("sound_12089");
    public static final SoundEvent f_12090_ = register("sound_12090");
    public static final Holder.Reference<SoundEvent> f_12170_ = registerHolder("sound_12170");
    public static final Holder.Reference<SoundEvent> f_12208_ = registerHolder("sound_12208");
    public static final Holder.Reference<SoundEvent> f_12209_ = registerHolder("sound_12209");
    public static final Holder.Reference<SoundEvent> f_12210_ = registerHolder("sound_12210");
    public static final Holder.Reference<SoundEvent> f_12211_ = registerHolder("sound_12211");
    public static final Holder.Reference<SoundEvent> f_12215_ = registerHolder("sound_12215");
    public static final Holder.Reference<SoundEvent> f_12216_ = registerHolder("sound_12216");
    public static final SoundEvent f_12274_ = register("sound_12274");
    public static final SoundEvent f_12275_ = register("sound_12275");
    public static final SoundEvent f_12278_ = register("sound_12278");
    public static final SoundEvent f_12286_ = register("sound_12286");
    public static final SoundEvent f_12287_ = register("sound_12287");
    public static final SoundEvent f_12313_ = register("sound_12313");
    public static final SoundEvent f_12314_ = register("sound_12314");
    public static final SoundEvent f_12316_ = register("sound_12316");
    public static final SoundEvent f_12317_ = register("sound_12317");
    public static final SoundEvent f_12318_ = register("sound_12318");
    public static final SoundEvent f_12323_ = register("sound_12323");
    public static final SoundEvent f_12346_ = register("sound_12346");
    public static final SoundEvent f_12347_ = register("sound_12347");
    public static final SoundEvent f_12376_ = register("sound_12376");
    public static final SoundEvent f_12388_ = register("sound_12388");
    public static final SoundEvent f_12446_ = register("sound_12446");
    public static final Holder.Reference<SoundEvent> f_12490_ = registerHolder("sound_12490");
    public static final SoundEvent f_12496_ = register("sound_12496");
    public static final SoundEvent f_12497_ = register("sound_12497");
    public static final SoundEvent f_12507_ = register("sound_12507");
    public static final SoundEvent f_12519_ = register("sound_12519");
    public static final SoundEvent f_12521_ = register("sound_12521");
    public static final SoundEvent f_12557_ = register("sound_12557");
    public static final SoundEvent f_12563_ = register("sound_12563");
    public static final SoundEvent f_12632_ = register("sound_12632");
    public static final SoundEvent f_144050_ = register("sound_144050");
    public static final SoundEvent f_144052_ = register("sound_144052");
    public static final SoundEvent f_144243_ = register("sound_144243");
    public static final SoundEvent f_144245_ = register("sound_144245");
    public static final SoundEvent f_215762_ = register("sound_215762");
    public static final SoundEvent f_215771_ = register("sound_215771");
    public static final SoundEvent f_215781_ = register("sound_215781");
    public static final SoundEvent f_276532_ = register("sound_276532");

    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        return Registry.m_122965_(BuiltInRegistries.f_256894_, id, SoundEvent.m_262824_(id));
    }

    private static Holder.Reference<SoundEvent> registerHolder(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        return ((net.minecraft.core.MappedRegistry<SoundEvent>) BuiltInRegistries.f_256894_).register(id, SoundEvent.m_262824_(id));
    }
}
