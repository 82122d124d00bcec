// Stand-in for Minecraft's LevelResource (host: Minecraft), only what vmodplus calls.
package net.minecraft.world.level.storage;

/**
 * Names a folder or file inside a world save.
 */
public class LevelResource {

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
