// Stand-in for Minecraft's BlockEntity with Forge's persistent data (host: Minecraft, Forge), only
// what vmodplus and its example call.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class BlockEntity {

    private final BlockPos pos;
    private final CompoundTag persistentData = new CompoundTag();

    public BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos m_58899_() { return pos; }

    /** setChanged: marks the block entity to be saved; no world is saved here. */
    public void m_6596_() {}

    public CompoundTag getPersistentData() { return persistentData; }
}
