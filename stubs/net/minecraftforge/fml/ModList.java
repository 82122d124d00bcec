// Stand-in for Forge's ModList (host: Forge), only what vmodplus and its example call.
package net.minecraftforge.fml;

import java.util.Set;

/**
 * The ids of the loaded mods; in a game Forge fills it, here the example or a test says them.
 */
public class ModList {

    private static final ModList INSTANCE = new ModList();

    private Set<String> loaded = Set.of();

    public static ModList get() { return INSTANCE; }

    /**
     * Duplicate ids throw here.
     */
    public void setLoaded(String... modIds) { loaded = Set.of(modIds); }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
