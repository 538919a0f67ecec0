/*
 * An entity standing for a ship's outside, carrying a synced owner base string and an enemy flag.
 * configure writes both synced values; loading from a tag goes through configure, and saving
 * writes them back under "Base" and "Enemy". Position updates received through m_6453_ are stored
 * as a target and eased in over the following ticks when the level's f_46443_ flag is set.
 */
package com.evsatec.ship;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class ShipExteriorEntity extends Entity {
    /**
     * The synced entries are registered here once per class, and m_8097_ gives them defaults
     * before configure can set them.
     */
    private static final EntityDataAccessor<String> OWNER = SynchedEntityData.m_135353_(ShipExteriorEntity.class,
            EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> ENEMY = SynchedEntityData.m_135353_(ShipExteriorEntity.class,
            EntityDataSerializers.f_135035_);

    /**
     * Target position, rotation and remaining step count for the eased movement.
     */
    private double lx;
    private double ly;
    private double lz;
    private float yaw;
    private float pitch;
    private int steps;

    public ShipExteriorEntity(EntityType<? extends ShipExteriorEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        // Defaults of an empty owner and not an enemy, used until configure runs.
        this.f_19804_.m_135372_(OWNER, "");
        this.f_19804_.m_135372_(ENEMY, false);
    }

    public void configure(String base, boolean enemy) {
        this.f_19804_.m_135381_(OWNER, base);
        this.f_19804_.m_135381_(ENEMY, enemy);
    }

    public String ownerBase() {
        return this.f_19804_.m_135370_(OWNER);
    }

    public boolean enemy() {
        return this.f_19804_.m_135370_(ENEMY);
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_20068_() {
        return true;
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        this.lx = x;
        this.ly = y;
        this.lz = z;
        this.yaw = yRot;
        this.pitch = xRot;
        // A teleport sets one step so the entity reaches the target on the next tick; other
        // updates use at least one step, so the tick never divides by zero.
        this.steps = teleport ? 1 : Math.max(1, steps);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_ && this.steps > 0) {
            // Each tick covers 1/steps of the distance that is left, so the movement is linear.
            // With 9 blocks to go and 3 steps the entity moves 3, then 6/2 = 3, then 3.
            this.m_6034_(this.m_20185_() + (this.lx - this.m_20185_()) / this.steps,
                    this.m_20186_() + (this.ly - this.m_20186_()) / this.steps,
                    this.m_20189_() + (this.lz - this.m_20189_()) / this.steps);
            // The yaw gap passes through Mth.m_14177_ before it is divided; pitch is eased without
            // it.
            this.m_146922_(this.m_146908_() + Mth.m_14177_(this.yaw - this.m_146908_()) / this.steps);
            this.m_146926_(this.m_146909_() + (this.pitch - this.m_146909_()) / this.steps);
            // Stops at zero because of the steps > 0 guard, after which the entity stays at the
            // last target.
            this.steps--;
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Going through configure means loaded values also reach the synced data.
        this.configure(tag.m_128461_("Base"), tag.m_128471_("Enemy"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("Base", this.ownerBase());
        tag.m_128379_("Enemy", this.enemy());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
