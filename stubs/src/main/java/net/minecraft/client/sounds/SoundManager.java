// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

/** Keeps the sounds playing (no audio device): play posts PlaySoundEvent, ticks tickable sounds, drops stopped ones. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();

    /**
     * Only lists the sound as playing; the game also starts audio for it.
     */
    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance toPlay = event.getSound();
        if (toPlay == null) {
            return;
        }
        synchronized (playing) {
            playing.add(toPlay);
            played.add(toPlay);
        }
    }

    public void play(SoundInstance sound) {
        m_120367_(sound);
    }

    public void m_120399_(SoundInstance sound) {
        synchronized (playing) {
            playing.remove(sound);
        }
    }

    public boolean m_120403_(SoundInstance sound) {
        synchronized (playing) {
            return playing.contains(sound);
        }
    }

    public void m_120407_() {
        synchronized (playing) {
            playing.clear();
        }
    }

    /** The sounds started so far, oldest first. */
    public List<SoundInstance> played() {
        synchronized (playing) {
            return new ArrayList<>(played);
        }
    }

    public void tick() {
        List<SoundInstance> now;
        synchronized (playing) {
            now = new ArrayList<>(playing);
        }
        for (SoundInstance s : now) {
            if (s instanceof TickableSoundInstance t) {
                if (!t.m_7801_()) {
                    t.m_7788_();
                }
                if (t.m_7801_()) {
                    m_120399_(s);
                }
            } else if (!s.m_7775_()) {
                // A sound that does not loop is dropped on its first tick here; the game keeps it
                // until its audio finishes.
                m_120399_(s);
            }
        }
    }
}
