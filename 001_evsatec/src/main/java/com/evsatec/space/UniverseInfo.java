/*
 * Describes one universe: its number, whether it is enabled, its star position and size, its edge
 * radius, its level and mob scaling, its invasion bonus, its unlock cost in fragments and its Jump
 * cost and timings. Rows travel inside SpaceSettings' universe list, each written and read in one
 * fixed order. universe() maps the stored number to its Universe constant.
 */
package com.evsatec.space;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One universe's star placement and Jump parameters.
 */
public final class UniverseInfo {
    /**
     * The default number 7 points at the home universe.
     */
    public int number = 7;
    public boolean enabled = true;
    public double starX, starY, starZ;
    public float starSize = 240F;
    public float edgeRadius = 8000F;

    public float levelMultiplier = 1.0F;
    public float mobPower = 1.0F;
    public int invasionTierBonus = 0;

    public int fragmentsToUnlock = 0;

    public float jumpKiPercent = 0.30F;
    public int jumpWarmupSeconds = 5;
    public int jumpCooldownSeconds = 120;

    /**
     * Numbers outside 1..12 fall back to HOME, so a row numbered 0 or 13 resolves to U7.
     */
    public Universe universe() {
        return Universe.of(number);
    }

    public void write(FriendlyByteBuf buf) {
        // The number goes as a single byte; 1..12 fits without loss.
        buf.writeByte(number);
        buf.writeBoolean(enabled);
        buf.writeDouble(starX);
        buf.writeDouble(starY);
        buf.writeDouble(starZ);
        buf.writeFloat(starSize);
        buf.writeFloat(edgeRadius);
        buf.writeFloat(levelMultiplier);
        buf.writeFloat(mobPower);
        buf.m_130130_(invasionTierBonus);
        buf.m_130130_(fragmentsToUnlock);
        buf.writeFloat(jumpKiPercent);
        buf.m_130130_(jumpWarmupSeconds);
        buf.m_130130_(jumpCooldownSeconds);
    }

    /**
     * Reads the fields in the same order write puts them, starting from a fresh instance with the
     * defaults above.
     */
    public static UniverseInfo read(FriendlyByteBuf buf) {
        UniverseInfo u = new UniverseInfo();
        u.number = buf.readByte();
        u.enabled = buf.readBoolean();
        u.starX = buf.readDouble();
        u.starY = buf.readDouble();
        u.starZ = buf.readDouble();
        u.starSize = buf.readFloat();
        u.edgeRadius = buf.readFloat();
        u.levelMultiplier = buf.readFloat();
        u.mobPower = buf.readFloat();
        u.invasionTierBonus = buf.m_130242_();
        u.fragmentsToUnlock = buf.m_130242_();
        u.jumpKiPercent = buf.readFloat();
        u.jumpWarmupSeconds = buf.m_130242_();
        u.jumpCooldownSeconds = buf.m_130242_();
        return u;
    }
}
