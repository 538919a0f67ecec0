package com.evsatec.client.dash;

import com.evsatec.client.SuperDashClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * El zumbido del viento durante el dash: sube de volumen y de tono con la velocidad.
 *
 * <p>Se detiene solo cuando ya no se está en dash y el volumen ha bajado casi a cero.
 */
final class DashWindSound extends AbstractTickableSoundInstance {

    private static final float MAX_VOLUME = 0.22f;

    private float vol = 0.02f;

    /**
     * Volume starts at 0.02, the same as vol, so the first tick does not jump.
     */
    DashWindSound() {
        super(SoundEvents.f_11886_, SoundSource.PLAYERS, RandomSource.m_216327_());
        this.f_119578_ = true;   // en bucle
        this.f_119579_ = 0;
        this.f_119573_ = 0.02f;
        this.f_119574_ = 0.9f;
        this.f_119582_ = true;   // relativo al oyente
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119575_ = 0.0;
        this.f_119576_ = 0.0;
        this.f_119577_ = 0.0;
    }

    @Override
    public void m_7788_() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player or a level the sound stops for good.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            this.m_119609_();
            return;
        }
        boolean on = SuperDashClient.isDashing() && DashFx.on();
        float sk = on ? SuperDashClient.speedFrac() : 0f;

        // Sube rápido y baja más despacio.
        float want = MAX_VOLUME * sk;
        // Each tick closes 45% of the gap when rising and 30% when falling. From 0 toward 0.22,
        // the first tick gives 0.099.
        vol += (want - vol) * (want > vol ? 0.45f : 0.3f);

        this.f_119573_ = Math.max(0.0f, vol);
        this.f_119574_ = 0.85f + 0.35f * sk;

        // While dashing the sound keeps looping even at zero speed. It only stops after the dash
        // ends and vol drops below 0.01.
        if (!on && vol < 0.01f) this.m_119609_();
    }

    /** Detiene el sonido. */
    void kill() {
        this.m_119609_();
    }
}
