package com.evsatec.client.machines;

import com.evsatec.machines.MachineNetwork;
import com.evsatec.machines.net.MachineActionC2S;
import com.evsatec.machines.net.MachineFxS2C;
import com.evsatec.machines.net.MachineViewS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

/** Client-side packet targets for machine screens. */
public final class MachineClient {
    private MachineClient() {}

    /** Opens or refreshes the machine screen from the server's view snapshot. */
    public static void handleView(MachineViewS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // A refresh for the same position updates the open screen in place; a machine screen for
        // another position falls through and is replaced.
        if (mc.f_91080_ instanceof MachineScreen ms) {
            if (ms.pos().equals(msg.pos)) {
                ms.accept(msg);
                return;
            }
        } else if (!canOpen(mc.f_91080_)) {
            // Never yank the screen out from under an unrelated menu.
            return;
        }
        mc.m_91152_(new MachineScreen(msg));
    }

    public static void handleFx(MachineFxS2C msg) {
        MachineFx.play(msg);
    }

    private static boolean canOpen(Screen current) {
        // Only an empty screen or the chat screen may be replaced by a machine screen.
        return current == null || current instanceof ChatScreen;
    }

    /** Sends a machine action to the server. */
    static void send(MachineActionC2S msg) {
        MachineNetwork.sendToServer(msg);
    }
}
