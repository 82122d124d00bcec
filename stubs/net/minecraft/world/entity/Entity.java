// Stand-in for Minecraft's Entity (host: Minecraft): a parameter type only.
package net.minecraft.world.entity;

public class Entity {
}
