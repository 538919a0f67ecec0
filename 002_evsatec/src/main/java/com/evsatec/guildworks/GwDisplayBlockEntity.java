/*
 * Keeps one free-form CompoundTag of display data on a block. The tag is saved with the block
 * entity and sent to clients in both the update tag and the update packet. setDisplay stores the
 * new tag, marks the entity changed and triggers a block update, and saving, loading and the
 * update tag all use the same "display" key.
 */
package com.evsatec.guildworks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
* Minimal display block entity: an NBT bag that is saved and synced to clients.
*/
public class GwDisplayBlockEntity extends BlockEntity {

    private CompoundTag display = new CompoundTag();

    /**
     * Binds to the GuildWorks.DISPLAY_BE type; subclasses that have their own type use the
     * protected constructor.
     */
    public GwDisplayBlockEntity(BlockPos pos, BlockState state) {
        this(GuildWorks.DISPLAY_BE.get(), pos, state);
    }

    protected GwDisplayBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public CompoundTag display() {
        return display;
    }

    /** Replace the display state and push it to viewers (no-op on an unchanged tag). */
    public void setDisplay(CompoundTag tag) {
        // A null argument is stored as an empty tag. The equality check below skips the dirty mark
        // and the client push when nothing changed.
        CompoundTag next = tag == null ? new CompoundTag() : tag.m_6426_();
        if (next.equals(this.display)) return;
        this.display = next;
        m_6596_();
        // The block update is sent only when a level is attached and its f_46443_ flag is false;
        // m_7260_ is passed the same state twice and the flag value 2.
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("display", this.display.m_6426_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.display = tag.m_128469_("display").m_6426_();
    }

    @Override
    public CompoundTag m_5995_() {
        // Adds the display tag to the base update tag, so clients receive it together with the
        // rest of the block entity data.
        CompoundTag tag = super.m_5995_();
        tag.m_128365_("display", this.display.m_6426_());
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Render box grown one block sideways and three blocks up and down. */
    @Override
    public AABB getRenderBoundingBox() {
        // For a block at y 64 the box spans y 61 to 68 and covers three blocks along each
        // horizontal axis.
        return new AABB(this.f_58858_).m_82377_(1.0, 3.0, 1.0);
    }
}
