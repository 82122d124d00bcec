// Stand-in for Mekanism's TileEntityTransmitter (host: Mekanism), only what vmodplus and its
// example call.
package mekanism.common.tile.transmitter;

import mekanism.common.content.network.transmitter.Transmitter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The block entity of a transmitter block, holding its transmitter.
 */
public class TileEntityTransmitter extends BlockEntity {

    private final Transmitter<?, ?, ?> transmitter = new Transmitter<>();
    private boolean forceUpdate = false;

    public TileEntityTransmitter(BlockPos pos) {
        super(pos);
    }

    public Transmitter<?, ?, ?> getTransmitter() { return transmitter; }

    /** Records the request to send the tile's state to clients. */
    public void setForceUpdate() { forceUpdate = true; }

    public boolean isForceUpdate() { return forceUpdate; }
}
