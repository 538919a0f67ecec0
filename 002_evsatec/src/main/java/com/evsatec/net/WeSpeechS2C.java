/*
 * Carries one spoken line from the server to the client, where handle passes it to
 * EventSpeech.handle. The speaker name and the text travel as chat components. style, color, hold
 * and voice are sent as given, with no clamping on either end. The buffer constructor must read
 * the fields in the order encode writes them, because nothing in the buffer marks where one field
 * ends.
 */
package com.evsatec.net;

import com.evsatec.client.worldevents.EventSpeech;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server-authored spoken line, presented on the client by EventSpeech.
 *  `entityId` names the speaking entity; `style` is one of TALK, SHOUT,
 *  WHISPER, THINK or ANNOUNCER. */
public class WeSpeechS2C {
    public static final byte TALK = 0, SHOUT = 1, WHISPER = 2, THINK = 3, ANNOUNCER = 4;

    public final int entityId;
    public final Component speaker;
    public final Component text;
    public final byte style;
    public final int color;
    public final int hold;
    public final float voice;

    public WeSpeechS2C(int entityId, Component speaker, Component text, byte style,
                       int color, int hold, float voice) {
        this.entityId = entityId;
        this.speaker = speaker;
        this.text = text;
        this.style = style;
        this.color = color;
        this.hold = hold;
        this.voice = voice;
    }

    public WeSpeechS2C(FriendlyByteBuf buf) {
        // Unlike the effect packet's ids, entityId is sent without a +1 shift, so it goes through
        // m_130130_ and m_130242_ unchanged.
        this.entityId = buf.m_130242_();
        this.speaker = buf.m_130238_();
        this.text = buf.m_130238_();
        this.style = buf.readByte();
        this.color = buf.readInt();
        this.hold = buf.m_130242_();
        this.voice = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130083_(speaker);
        buf.m_130083_(text);
        buf.writeByte(style);
        buf.writeInt(color);
        buf.m_130130_(hold);
        buf.writeFloat(voice);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier means EventSpeech is only reached on the client, and the packet is
        // marked handled in both cases.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EventSpeech.handle(this));
        context.get().setPacketHandled(true);
    }
}
