/*
 * Holds a CompoundTag named display for a building core. It writes the tag on save, reads it back
 * on load and puts it into the update tag, each time under the key "display". The setDisplay
 * method is the write path: it replaces the tag and, when a level is present and its f_46443_ flag
 * is clear, asks the level to send a block update. The data packet is built from this entity, so
 * clients receive the tag through it.
 */
package com.evsatec.buildings;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Guarda la etiqueta NBT "display" del núcleo y la sincroniza con el cliente.
 */
public class BuildingCoreBlockEntity extends BlockEntity {

  private CompoundTag display = new CompoundTag();

  public BuildingCoreBlockEntity(BlockPos pos, BlockState state) {
    super(BuildingBlocks.CORE_BE.get(), pos, state);
  }

  /**
   * Returns the live field, so edits made through it skip the notification that setDisplay
   * performs.
   */
  public CompoundTag display() {
    return display;
  }

  public void setDisplay(CompoundTag tag) {
    // A null argument stores a new empty tag instead of null, so display() never returns null
    // after this call.
    this.display = tag == null ? new CompoundTag() : tag.m_6426_();
    m_6596_();
    // The level update is skipped while the entity has no level and while the level's f_46443_
    // flag is set.
    if (f_58857_ != null && !f_58857_.f_46443_) {
      f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }
  }

  @Override
  protected void m_183515_(CompoundTag tag) {
    super.m_183515_(tag);
    tag.m_128365_("display", display.m_6426_());
  }

  @Override
  public void m_142466_(CompoundTag tag) {
    super.m_142466_(tag);
    // The tag is read under the same "display" key that the save method and the update tag write.
    display = tag.m_128469_("display").m_6426_();
  }

  @Override
  public CompoundTag m_5995_() {
    CompoundTag tag = super.m_5995_();
    tag.m_128365_("display", display.m_6426_());
    return tag;
  }

  @Override
  public AABB getRenderBoundingBox() {
    return new AABB(f_58858_).m_82400_(6.0);
  }

  @Nullable
  @Override
  public Packet<ClientGamePacketListener> m_58483_() {
    return ClientboundBlockEntityDataPacket.m_195640_(this);
  }
}
