// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * A sound's settings. Subclasses written against the game's field names set f_119573_ (volume),
 * f_119574_ (pitch), f_119575_..f_119577_ (x, y, z), f_119578_ (looping), f_119579_ (delay),
 * f_119580_ (attenuation), f_119582_ (relative); a subclass written against the plain names sets
 * volume, pitch, x, y, z, looping, delay, relative instead.
 */
public abstract class AbstractSoundInstance implements SoundInstance {
    private final SoundEvent sound;
    private final SoundSource source;
    private final RandomSource random;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected Attenuation f_119580_ = Attenuation.LINEAR;
    protected boolean f_119582_;

    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this((SoundEvent) null, source, random);
    }

    public SoundEvent event() {
        return sound;
    }

    public SoundSource m_8070_() {
        return source;
    }

    public boolean m_7775_() {
        return f_119578_ || looping;
    }
}
