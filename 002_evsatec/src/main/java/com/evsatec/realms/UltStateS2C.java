/*
 * Sends the client up to six slot records, an input window and two flags. handle passes them to
 * UltimateClient.onState on the client dist. encode always writes both trailing flags, but the
 * buffer constructor reads them only while bytes remain, so a buffer that ends after the window
 * still decodes.
 */
package com.evsatec.realms;

import com.evsatec.client.realms.UltimateClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: state of up to six ultimate slots. */
public class UltStateS2C {
    /**
     * One slot's display and cooldown data. The decoder reads id, name and input with bounds of
     * 32, 64 and 8.
     */
    public record Slot(String id, String name, String input, int color,
                       boolean usable, int cooldownLeft, int cooldownTotal, float kiCost) {}

    public final List<Slot> slots;
    /** Input window for the typed combo. */
    public final int window;
    /** Whether the combo is cast by typing keys. */
    public final boolean keyCast;
    /** Whether the radial wheel dock is used. */
    public final boolean wheel;

    /**
     * Uses keyCast true and wheel false, the same values the decoder falls back to when the flags
     * are missing.
     */
    public UltStateS2C(List<Slot> slots, int window) {
        this(slots, window, true, false);
    }

    public UltStateS2C(List<Slot> slots, int window, boolean keyCast, boolean wheel) {
        this.slots = slots;
        this.window = window;
        this.keyCast = keyCast;
        this.wheel = wheel;
    }

    public UltStateS2C(FriendlyByteBuf buf) {
        // Both sides cap the list at six slots; for example, eight slots are sent and read back as
        // six.
        int n = Math.min(buf.m_130242_(), 6);
        this.slots = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so these reads run in the same order encode
            // writes the fields.
            slots.add(new Slot(buf.m_130136_(32), buf.m_130136_(64), buf.m_130136_(8),
                    buf.readInt(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.readFloat()));
        }
        this.window = buf.m_130242_();
        // Trailing flags may be absent: keyCast then defaults to true, wheel to false.
        boolean more = buf.isReadable();
        // keyCast is read before wheel, matching the order encode writes them; when more is true,
        // both flags are read.
        this.keyCast = !more || buf.readBoolean();
        this.wheel = more && buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        int n = Math.min(slots.size(), 6);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Slot s = slots.get(i);
            buf.m_130072_(s.id(), 32);
            // The name is cut to 64 characters before writing, so it fits the decoder's bound of
            // 64.
            buf.m_130072_(s.name().length() > 64 ? s.name().substring(0, 64) : s.name(), 64);
            buf.m_130072_(s.input(), 8);
            buf.writeInt(s.color());
            buf.writeBoolean(s.usable());
            // Negative cooldowns are sent as 0; for example, -10 arrives as 0.
            buf.m_130130_(Math.max(0, s.cooldownLeft()));
            buf.m_130130_(Math.max(0, s.cooldownTotal()));
            buf.writeFloat(s.kiCost());
        }
        buf.m_130130_(window);
        buf.writeBoolean(keyCast);
        buf.writeBoolean(wheel);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                UltimateClient.onState(this));
        context.get().setPacketHandled(true);
    }
}
