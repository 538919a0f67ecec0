/*
 * Carries one tutorial event from the server to the client: a kind byte, three ints whose use
 * depends on the kind, two longs named zeni and tp, and a string key. The factories simple and
 * notice fill the unused fields with zero or an empty string, and notice puts its seconds in a.
 * The decoding constructor reads fields in the order encode writes them. handle calls
 * TutorialClient.handleEvent only on the client dist.
 */
package com.evsatec.tutorial;

import com.evsatec.client.tutorial.TutorialClient;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: a discrete tutorial event (step complete, chapter done, warnings, notices, defeat).
 *  {@code a}/{@code b}/{@code c} are kind-dependent ints. */
public class TutorialEventS2C {
    public static final byte PROMPT = 0, STEP_DONE = 1, CHAPTER_START = 2, CHAPTER_DONE = 3, ALL_DONE = 4,
            PROGRESS = 5, WARN = 6, NOTICE = 7, DEFEAT = 8, OPEN_MENU = 9;

    public final byte kind;
    public final int a, b, c;
    public final long zeni, tp;
    public final String key;

    public TutorialEventS2C(byte kind, int a, int b, int c, long zeni, long tp, String key) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.c = c;
        this.zeni = zeni;
        this.tp = tp;
        // A null key is stored as an empty string, so this constructor never hands null to encode.
        this.key = key == null ? "" : key;
    }

    public static TutorialEventS2C simple(byte kind, int a, int b) {
        return new TutorialEventS2C(kind, a, b, 0, 0, 0, "");
    }

    public static TutorialEventS2C notice(String key, int seconds) {
        return new TutorialEventS2C(NOTICE, seconds, 0, 0, 0, 0, key);
    }

    public TutorialEventS2C(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.a = buf.m_130242_();
        this.b = buf.m_130242_();
        this.c = buf.m_130242_();
        this.zeni = buf.m_130258_();
        this.tp = buf.m_130258_();
        this.key = NetUtil.str(buf, 128);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(a);
        buf.m_130130_(b);
        buf.m_130130_(c);
        // Negative zeni or tp values are written as 0, so an event built with zeni -5 arrives with
        // zeni 0.
        buf.m_130103_(Math.max(0L, zeni));
        buf.m_130103_(Math.max(0L, tp));
        NetUtil.str(buf, key, 128);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TutorialClient.handleEvent(this));
        context.get().setPacketHandled(true);
    }
}
