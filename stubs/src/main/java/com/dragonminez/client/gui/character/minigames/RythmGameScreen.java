// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.gui.character.minigames;

import com.dragonminez.common.training.RhythmChart;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The host's rhythm training minigame: the chart's notes fall down four lanes and the player hits
 * each lane's key (D, F, J, K) as a note reaches the line. A hit within {@link #HIT_WINDOW_MS}
 * scores; notes that pass the line unhit are misses.
 */
public class RythmGameScreen extends Screen {
    public static final int HIT_WINDOW_MS = 120;
    private static final int[] LANE_KEYS = {GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_F, GLFW.GLFW_KEY_J, GLFW.GLFW_KEY_K};
    /** How long a note takes to fall from the top to the hit line. */
    private static final int FALL_MS = 1500;
    private static final int LANE_WIDTH = 30;

    private final RhythmChart chart;
    private final boolean[] hit;
    private long startMillis = -1;
    private int hits;
    private int misses;

    public RythmGameScreen(RhythmChart chart) {
        super(Component.m_237115_("gui.dragonminez.rhythm"));
        this.chart = chart;
        this.hit = new boolean[chart.notes.size()];
    }

    @Override
    protected void m_7856_() {
        if (startMillis < 0) startMillis = System.currentTimeMillis();
    }

    private long songTime() {
        return startMillis < 0 ? 0 : System.currentTimeMillis() - startMillis;
    }

    /** The player pressed a lane's key at {@code timeMs}: the nearest unhit note of the lane within the window counts. */
    public boolean press(int lane, long timeMs) {
        int best = -1;
        long bestOff = HIT_WINDOW_MS + 1;
        for (int i = 0; i < chart.notes.size(); i++) {
            RhythmChart.Note n = chart.notes.get(i);
            if (hit[i] || n.lane() != lane) continue;
            long off = Math.abs(n.timeMs() - timeMs);
            if (off < bestOff) {
                bestOff = off;
                best = i;
            }
        }
        if (best < 0) return false;
        hit[best] = true;
        hits++;
        return true;
    }

    private void countMisses(long now) {
        int missed = 0;
        for (int i = 0; i < chart.notes.size(); i++) {
            if (!hit[i] && chart.notes.get(i).timeMs() + HIT_WINDOW_MS < now) missed++;
        }
        misses = missed;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        for (int lane = 0; lane < LANE_KEYS.length; lane++) {
            if (LANE_KEYS[lane] == keyCode) {
                press(lane, songTime());
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        long now = songTime();
        countMisses(now);
        int left = f_96543_ / 2 - 2 * LANE_WIDTH;
        int lineY = f_96544_ - 40;
        for (int lane = 0; lane < 4; lane++) {
            int x = left + lane * LANE_WIDTH;
            graphics.m_280509_(x + 1, 20, x + LANE_WIDTH - 1, lineY + 4, 0x40000000);
        }
        graphics.m_280509_(left, lineY, left + 4 * LANE_WIDTH, lineY + 2, 0xFFFFFFFF);
        for (int i = 0; i < chart.notes.size(); i++) {
            RhythmChart.Note n = chart.notes.get(i);
            long until = n.timeMs() - now;
            if (hit[i] || until > FALL_MS || until < -HIT_WINDOW_MS) continue;
            int y = lineY - (int) (until * (lineY - 20) / FALL_MS);
            int x = left + n.lane() * LANE_WIDTH;
            graphics.m_280509_(x + 3, y - 3, x + LANE_WIDTH - 3, y + 3, n.tier() == 0 ? 0xFFFFD34D : 0xFF7FE0FF);
        }
        graphics.m_280653_(f_96547_, Component.m_237113_(hits + " / " + misses), f_96543_ / 2, 6, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
