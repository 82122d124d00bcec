// Stand-in for a Forge registry (host: Forge), only what vmodplus and its example call.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The registry names of registered values.
 */
public class ForgeRegistry<V> {

    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

    public void register(ResourceLocation key, V value) { keys.put(value, key); }

    /** The name the value was registered under, or null. */
    public ResourceLocation getKey(V value) { return keys.get(value); }
}
