// Stand-in for Minecraft's ServerLevel (host: Minecraft), only what vmodplus and its example call.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.valkyrienskies.core.api.ships.ServerShip;

/**
 * A level of one server: the block entities it holds by position, the chunks loaded by placing
 * them, and the ships in it.
 */
public class ServerLevel {

    private final MinecraftServer server;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final List<ServerShip> ships = new ArrayList<>();

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer m_7654_() { return server; }

    /** isLoaded: the position's chunk is loaded. */
    public boolean m_46749_(BlockPos pos) {
        // Only chunks holding a placed block entity count as loaded; Minecraft tracks real chunk
        // loading.
        return loadedChunks.contains(chunkKey(pos));
    }

    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    /** Places a block entity at its position, loading that chunk. */
    public void setBlockEntity(BlockEntity be) {
        blockEntities.put(be.m_58899_(), be);
        loadedChunks.add(chunkKey(be.m_58899_()));
    }

    public void addShip(ServerShip ship) { ships.add(ship); }

    public List<ServerShip> getShips() { return ships; }

    private static long chunkKey(BlockPos pos) {
        return ((long) (pos.m_123341_() >> 4) << 32) | ((pos.m_123343_() >> 4) & 0xFFFFFFFFL);
    }
}
