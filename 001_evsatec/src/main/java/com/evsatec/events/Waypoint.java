/*
 * Event target position that EventView writes after its presence flag; write and read keep the
 * same field order.
 */
package com.evsatec.events;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * Baliza de destino de un evento: dimensión, posición, radio y etiqueta.
 */
public record Waypoint(String dimension, int x, int y, int z, int radius, Component label) {

    public void write(FriendlyByteBuf buf) {
        String dim = dimension == null ? "" : dimension;
        // A null dimension becomes empty, and names over 128 characters are cut to fit the read
        // limit.
        buf.m_130072_(dim.length() > 128 ? dim.substring(0, 128) : dim, 128);
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(z);
        // A negative radius is sent as 0, and read takes the value back unchanged.
        buf.m_130130_(Math.max(0, radius));
        buf.m_130083_(label == null ? Component.m_237119_() : label);
    }

    public static Waypoint read(FriendlyByteBuf buf) {
        return new Waypoint(buf.m_130136_(128), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.m_130242_(), buf.m_130238_());
    }
}
