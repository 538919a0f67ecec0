/*
 * Carries both the KI-LINK hub table and the CHARGE/FIRE events in one wire layout. The private
 * constructor is reached through list() or event(), and each fills the other presentation's fields
 * with fixed placeholders, so encode always writes every field and the buffer constructor always
 * reads them all back in the same order. Both sides cap the lists the same way (64 techniques, 256
 * links), and strings are cut to 128 with MeleeComboS2C.cut. On the client the decoded packet goes
 * to KiLinkClient.
 */
package com.evsatec.fight;

import com.evsatec.client.fight.KiLinkClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C &mdash; everything the KI-LINK screen needs, in two presentations of one
 * packet.
 *
 * <ul>
 *   <li>{@link #LIST} &mdash; the hub table: the techniques, the player's
 *       current link bindings, the enabled switch and the damage
 *       multiplier.</li>
 *   <li>{@link #CHARGE} / {@link #FIRE} &mdash; events naming an attacker and a
 *       victim, with a display name and colour.</li>
 * </ul>
 */
public class KiLinkS2C {

    public static final byte LIST = 0;
    public static final byte CHARGE = 1;
    public static final byte FIRE = 2;

    /**
     * Stored in Link.kind here and in KiLinkC2S.kind, so both directions use the same numbering.
     */
    public static final byte KIND_CINEMATIC = 0;
    public static final byte KIND_MELEE = 1;

    // -- LIST fields ----------------------------------------------------------------------

    /** One technique as the screen shows it. */
    public record Tech(String id, String name, byte kiType, int color, int cost, int cooldown) {
    }

    /** One current binding: which input holds which technique. */
    public record Link(byte kind, String combo, String technique) {
    }

    public final byte type;

    // LIST
    public final boolean enabled;
    public final float damageMultiplier;
    public final List<Tech> techs;
    public final List<Link> links;

    // CHARGE / FIRE
    public final int attackerId;
    public final int victimId;
    public final String name;
    public final int color;

    /**
     * Null lists become List.of() and a null name becomes an empty string, so encode can call
     * size() and cut() on them without null checks.
     */
    private KiLinkS2C(byte type, boolean enabled, float damageMultiplier,
                      List<Tech> techs, List<Link> links,
                      int attackerId, int victimId, String name, int color) {
        this.type = type;
        this.enabled = enabled;
        this.damageMultiplier = damageMultiplier;
        this.techs = techs == null ? List.of() : techs;
        this.links = links == null ? List.of() : links;
        this.attackerId = attackerId;
        this.victimId = victimId;
        this.name = name == null ? "" : name;
        this.color = color;
    }

    public static KiLinkS2C list(boolean enabled, float damageMultiplier,
                                 List<Tech> techs, List<Link> links) {
        // A table snapshot carries no event: attacker and victim are -1, the name is empty and the
        // colour is 0.
        return new KiLinkS2C(LIST, enabled, damageMultiplier, techs, links, -1, -1, "", 0);
    }

    public static KiLinkS2C event(byte type, int attackerId, int victimId, String name, int color) {
        // An event carries no table: enabled is true, the multiplier is 1.0 and both lists are
        // empty, so encode writes zero counts. The type byte is stored as given.
        return new KiLinkS2C(type, true, 1.0F, null, null, attackerId, victimId, name, color);
    }

    public KiLinkS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.enabled = buf.readBoolean();
        this.damageMultiplier = buf.readFloat();
        // Caps the count before sizing the list, as encode does, so a count of 1000 still
        // allocates and reads only 64 entries.
        int n = Math.min(64, buf.m_130242_());
        List<Tech> t = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so the reads follow the record order id,
            // name, kiType, colour, cost, cooldown, which is the order encode writes.
            t.add(new Tech(buf.m_130136_(128), buf.m_130136_(128), buf.readByte(),
                    buf.readInt(), buf.m_130242_(), buf.m_130242_()));
        }
        this.techs = t;
        int m = Math.min(256, buf.m_130242_());
        List<Link> l = new ArrayList<>(m);
        for (int i = 0; i < m; i++) {
            l.add(new Link(buf.readByte(), buf.m_130136_(128), buf.m_130136_(128)));
        }
        this.links = l;
        this.attackerId = buf.m_130242_();
        this.victimId = buf.m_130242_();
        this.name = buf.m_130136_(128);
        this.color = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.type);
        buf.writeBoolean(this.enabled);
        buf.writeFloat(this.damageMultiplier);
        // With 70 techniques only the first 64 are written, and the count sent is 64, so the
        // reader stays aligned.
        int n = Math.min(64, this.techs.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Tech t = this.techs.get(i);
            buf.m_130072_(MeleeComboS2C.cut(t.id(), 128), 128);
            buf.m_130072_(MeleeComboS2C.cut(t.name(), 128), 128);
            buf.writeByte(t.kiType());
            buf.writeInt(t.color());
            // A negative cost or cooldown goes out as 0; for example, a cost of -5 is written as
            // 0.
            buf.m_130130_(Math.max(0, t.cost()));
            buf.m_130130_(Math.max(0, t.cooldown()));
        }
        int m = Math.min(256, this.links.size());
        buf.m_130130_(m);
        for (int i = 0; i < m; i++) {
            Link l = this.links.get(i);
            buf.writeByte(l.kind());
            buf.m_130072_(MeleeComboS2C.cut(l.combo(), 128), 128);
            buf.m_130072_(MeleeComboS2C.cut(l.technique(), 128), 128);
        }
        // These trailing fields are written for every type, so a LIST still ends with -1, -1, an
        // empty name and colour 0.
        buf.m_130130_(this.attackerId);
        buf.m_130130_(this.victimId);
        buf.m_130072_(MeleeComboS2C.cut(this.name, 128), 128);
        buf.writeInt(this.color);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KiLinkClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
