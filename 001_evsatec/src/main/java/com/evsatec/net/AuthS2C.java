/*
 * Server-to-client authentication state. It holds a mode code, four counts, two flags, an error
 * key with its argument, and a token. encode and the buffer constructor must keep the same field
 * order and string caps. handle passes the decoded state to AuthClient.onServer on the client
 * only.
 */
package com.evsatec.net;

import com.evsatec.client.auth.AuthClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class AuthS2C {

    /**
     * Mode codes; done always uses DONE.
     */
    public static final byte DONE = 0;
    public static final byte LOGIN = 1;
    public static final byte REGISTER = 2;

    public final byte mode;
    public final int seconds;
    public final int attempts;
    public final int minLength;
    public final int maxLength;
    public final boolean screen;
    public final boolean session;
    public final String error;
    public final String errorArg;
    public final String token;

    public AuthS2C(byte mode, int seconds, int attempts, int minLength, int maxLength,
                   boolean screen, boolean session, String error, String errorArg, String token) {
        this.mode = mode;
        this.seconds = seconds;
        this.attempts = attempts;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.screen = screen;
        this.session = session;
        this.error = error;
        this.errorArg = errorArg;
        this.token = token;
    }

    /**
     * Builds the DONE state with every count and flag zeroed and both error strings empty. A null
     * token becomes the empty string, so only the token carries data.
     */
    public static AuthS2C done(String token) {
        return new AuthS2C(DONE, 0, 0, 0, 0, false, false, "", "", token == null ? "" : token);
    }

    public AuthS2C(FriendlyByteBuf buf) {
        this.mode = buf.readByte();
        this.seconds = buf.m_130242_();
        this.attempts = buf.m_130242_();
        this.minLength = buf.m_130242_();
        this.maxLength = buf.m_130242_();
        this.screen = buf.readBoolean();
        this.session = buf.readBoolean();
        // The read caps are 128 for error, 64 for errorArg and 128 for token. They match the caps
        // encode writes with, so changing one side requires changing the other.
        this.error = buf.m_130136_(128);
        this.errorArg = buf.m_130136_(64);
        this.token = buf.m_130136_(128);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(mode);
        // The four counts are written exactly as given, with no clamping here, so callers decide
        // their ranges.
        buf.m_130130_(seconds);
        buf.m_130130_(attempts);
        buf.m_130130_(minLength);
        buf.m_130130_(maxLength);
        buf.writeBoolean(screen);
        buf.writeBoolean(session);
        buf.m_130072_(error, 128);
        buf.m_130072_(errorArg, 64);
        buf.m_130072_(token, 128);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AuthClient.onServer(this));
        ctx.get().setPacketHandled(true);
    }
}
