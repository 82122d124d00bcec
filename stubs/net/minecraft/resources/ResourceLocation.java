// Stand-in for Minecraft's ResourceLocation (host: Minecraft), only what vmodplus and its example call.
package net.minecraft.resources;

/**
 * A namespaced id, namespace:path.
 */
public class ResourceLocation {

    /**
     * Identity equality here; Minecraft compares by value.
     */
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public String m_135827_() { return namespace; }
}
