// Stand-in for Minecraft's BlockEntity with Forge's persistent data (host: Minecraft, Forge), only
// what vmodplus and its example call.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class BlockEntity {

    private final BlockPos pos;
    private final CompoundTag persistentData = new CompoundTag();
    private boolean changed = false;

    public BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos m_58899_() { return pos; }

    /** setChanged: marks the block entity as changed, to be saved. */
    public void m_6596_() { changed = true; }

    public CompoundTag getPersistentData() { return persistentData; }
}
