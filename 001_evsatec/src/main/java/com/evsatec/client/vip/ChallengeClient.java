/*
 * Routes challenge data between client and server: each server reply updates an open challenge
 * screen, opens a new one when its open flag is set, or otherwise shows its non-empty message in
 * green or red by outcome, while claim and refresh send action packets tagged 1 and 0.
 */
package com.evsatec.client.vip;

import com.evsatec.vip.ChallengeActionC2S;
import com.evsatec.vip.ChallengeNetwork;
import com.evsatec.vip.ChallengesS2C;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;

/**
 * Cliente: la respuesta del servidor abre/actualiza la pantalla de retos, y las acciones del
 * jugador se despachan como paquetes.
 */
public final class ChallengeClient {

    private ChallengeClient() {}

    public static void handle(ChallengesS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // An open screen takes every reply, even one with open unset, so it refreshes in place
        // instead of being replaced.
        if (mc.f_91080_ instanceof ChallengeScreen screen) {
            screen.accept(msg);
            return;
        }
        if (msg.open) {
            mc.m_91152_(new ChallengeScreen(msg));
        } else if (mc.f_91074_ != null && !msg.message.getString().isEmpty()) {
            mc.f_91074_.m_5661_(msg.message.m_6881_()
                    .m_130940_(msg.messageOk ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        }
    }

    static void claim(String id) {
        ChallengeNetwork.sendToServer(new ChallengeActionC2S((byte) 1, id));
    }

    static void refresh() {
        ChallengeNetwork.sendToServer(new ChallengeActionC2S((byte) 0, ""));
    }
}
