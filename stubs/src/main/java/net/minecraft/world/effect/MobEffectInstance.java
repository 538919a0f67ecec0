// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.effect;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible = true;
    private boolean showIcon = true;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }

    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this.effect = effect; this.duration = duration; this.amplifier = amplifier; }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this(effect, duration, amplifier);
        this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }

    public boolean m_19575_() { return showIcon; }

    public MobEffect m_19544_() { return effect; }

    public int m_19564_() { return amplifier; }

    /**
     * This stub orders by duration alone; the game's version also weighs ambient status and effect
     * color.
     */
    public int compareTo(MobEffectInstance o) { return Integer.compare(duration, o.duration); }
}
