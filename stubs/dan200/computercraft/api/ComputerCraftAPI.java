// Stand-in for CC:Tweaked's ComputerCraftAPI (host: CC:Tweaked), only what vmodplus calls.
package dan200.computercraft.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class ComputerCraftAPI {

    /**
     * Takes the next unused number under {@code <world>/computercraft/<parentSubPath>/}, creates
     * that folder and returns the number, or -1 when the folder can't be made.
     */
    public static int createUniqueNumberedSaveDir(MinecraftServer server, String parentSubPath) {
        Path parent = server.m_129843_(new LevelResource("computercraft")).resolve(parentSubPath);
        // First free number here; CC:Tweaked counts in ids.json.
        int id = 0;
        while (Files.exists(parent.resolve(Integer.toString(id)))) id++;
        try {
            Files.createDirectories(parent.resolve(Integer.toString(id)));
            return id;
        } catch (IOException e) {
            return -1;
        }
    }
}
