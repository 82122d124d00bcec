// Stand-in for Minecraft's MinecraftServer (host: Minecraft), only what vmodplus and its example call.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;

/**
 * A server over one world save folder.
 */
public class MinecraftServer {

    private final Path worldDir;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** The world save folder resolved by the resource's id. */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }
}
