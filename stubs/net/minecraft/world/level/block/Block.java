// Stand-in for Minecraft's Block (host: Minecraft): a block type, told apart by identity.
package net.minecraft.world.level.block;

public class Block {
}
