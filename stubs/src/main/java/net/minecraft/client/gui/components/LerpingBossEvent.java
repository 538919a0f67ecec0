// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar on the client: its shown progress eases toward the target over 100 ms. */
public class LerpingBossEvent extends BossEvent {
    private float targetPercent;
    private long setTime;

    public LerpingBossEvent(UUID id, Component name, float progress, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
        this.targetPercent = progress;
        super.m_142711_(progress);
        this.setTime = System.currentTimeMillis();
    }

    @Override
    public void m_142711_(float progress) {
        super.m_142711_(m_142717_());
        this.targetPercent = progress;
        this.setTime = System.currentTimeMillis();
    }

    @Override
    public float m_142717_() {
        float t = Math.min(1.0F, (System.currentTimeMillis() - setTime) / 100.0F);
        float from = super.m_142717_();
        return from + (targetPercent - from) * t;
    }
}
