// Stand-in for Mekanism's BlockTransmitter (host: Mekanism): the block of every transmitter.
package mekanism.common.block.transmitter;

import net.minecraft.world.level.block.Block;

public class BlockTransmitter extends Block {
}
