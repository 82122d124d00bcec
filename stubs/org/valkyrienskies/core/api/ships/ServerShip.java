// Stand-in for Valkyrien Skies' ServerShip (host: Valkyrien Skies), only what vmodplus and its
// example call.
package org.valkyrienskies.core.api.ships;

/**
 * A ship with its id and the square of chunks that it claims in the shipyard.
 */
public class ServerShip {

    private final long id;
    private final int minChunkX;
    private final int minChunkZ;
    private final int maxChunkX;
    private final int maxChunkZ;

    public ServerShip(long id, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        this.id = id;
        this.minChunkX = minChunkX;
        this.minChunkZ = minChunkZ;
        this.maxChunkX = maxChunkX;
        this.maxChunkZ = maxChunkZ;
    }

    public long getId() { return id; }

    public boolean claimsChunk(int chunkX, int chunkZ) {
        return chunkX >= minChunkX && chunkX <= maxChunkX && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
    }
}
