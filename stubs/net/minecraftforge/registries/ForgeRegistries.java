// Stand-in for Forge's ForgeRegistries (host: Forge), only what vmodplus and its example call.
package net.minecraftforge.registries;

import net.minecraft.world.level.block.Block;

public class ForgeRegistries {

    public static final ForgeRegistry<Block> BLOCKS = new ForgeRegistry<>();
}
