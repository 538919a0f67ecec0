/*
 * Serializes the NPC identity shared by the shop, contracts and market packets: the id, name,
 * subtitle, up to 8 role names and the active role, in that order.
 */
package com.evsatec.work.net;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** Identidad del NPC, sus roles y el rol activo. */
public record NpcHeader(int npcId, String name, String subtitle, List<String> roles, String role) {
    /**
     * Placeholder header with id -1, empty text and no roles.
     */
    public static final NpcHeader NONE = new NpcHeader(-1, "", "", List.of(), "");

    public void write(FriendlyByteBuf buf) {
        buf.m_130130_(npcId);
        NetUtil.str(buf, name, NetUtil.SHORT);
        NetUtil.str(buf, subtitle, NetUtil.SHORT);
        NetUtil.strings(buf, roles, 8);
        NetUtil.str(buf, role, NetUtil.SHORT);
    }

    public static NpcHeader read(FriendlyByteBuf buf) {
        return new NpcHeader(buf.m_130242_(), NetUtil.str(buf, NetUtil.SHORT),
                NetUtil.str(buf, NetUtil.SHORT), NetUtil.strings(buf, 8), NetUtil.str(buf, NetUtil.SHORT));
    }

    /**
     * Returns a copy in which only the active role changes; the same roles list is reused.
     */
    public NpcHeader withRole(String newRole) { return new NpcHeader(npcId, name, subtitle, roles, newRole); }
}
