/*
 * Waits for pasted Mekanism transmitters to exist, then reconnects them to their networks.
 * Positions go into a static thread-safe queue through enqueue. A Forge subscriber drains that
 * queue once at the end of each server tick. Entries whose block entity is still missing are
 * re-queued until a give-up limit. Once a transmitter block entity has been seen for SETTLE_TICKS
 * more ticks, it is re-registered if orphaned and its connections are refreshed.
 */
package org.seldeza.vmodplus.compat.mekanism;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import mekanism.common.content.network.transmitter.Transmitter;
import mekanism.common.lib.transmitter.TransmitterNetworkRegistry;
import mekanism.common.tile.transmitter.TileEntityTransmitter;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.seldeza.vmodplus.VModPlus;

@Mod.EventBusSubscriber(modid = VModPlus.MODID)
public class MekanismTransmitterReconnectQueue {

    /**
     * ticksSinceFound is 0 on the first tick the transmitter is seen and must reach 10, so the
     * reconnect runs on the 11th tick it is found.
     */
    private static final int SETTLE_TICKS = 10; //ticks to wait after the transmitter appears before reconnecting
    /**
     * compared with ticksWaited using >, so an entry is dropped on the 301st tick without a block
     * entity.
     */
    private static final int GIVE_UP_AFTER_TICKS = 300;

    private static final class Pending {
        final ServerLevel level;
        final BlockPos pos;
        int ticksWaited = 0;
        /**
         * -1 means the transmitter has not been seen yet; ticksWaited is not reset once it is
         * found.
         */
        int ticksSinceFound = -1;
        Pending(ServerLevel level, BlockPos pos) { this.level = level; this.pos = pos; }
    }
    private static final ConcurrentLinkedQueue<Pending> QUEUE = new ConcurrentLinkedQueue<>();

    static void enqueue(ServerLevel level, BlockPos pos) {QUEUE.add(new Pending(level, pos));}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // only END is handled, so each entry is checked once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (QUEUE.isEmpty()) return;

        // kept entries are collected here and re-added after the loop; adding them back to QUEUE
        // while polling would keep the loop running within the same tick.
        List<Pending> stillWaiting = new ArrayList<>();
        Pending p;
        while ((p = QUEUE.poll()) != null) {
            try {
                // when the check on the position fails, the entry counts as having no block entity
                // yet and moves toward the give-up limit.
                BlockEntity be = p.level.m_46749_(p.pos) ? p.level.m_7702_(p.pos) : null;
                if (be instanceof TileEntityTransmitter transmitterTile) {
                    p.ticksSinceFound = (p.ticksSinceFound < 0) ? 0 : p.ticksSinceFound + 1;
                    if (p.ticksSinceFound >= SETTLE_TICKS) {
                        settleAndReconnect(transmitterTile, p.pos);
                        continue;
                    }
                    stillWaiting.add(p);
                } else if (be == null) {
                    p.ticksWaited++;
                    if (p.ticksWaited > GIVE_UP_AFTER_TICKS) {
                        VModPlus.LOGGER.warn("VMod+: mekanism gave up waiting for a transmitter BlockEntity at " + p.pos + " after " + p.ticksWaited + " ticks");
                    } else {
                        stillWaiting.add(p);
                    }
                }
            } catch (Throwable t) {
                // an exception also drops the entry, since it is never added to stillWaiting.
                VModPlus.LOGGER.warn("VMod+ mekanism failed reconnect check at " + p.pos, t);
            }
        }
        QUEUE.addAll(stillWaiting);
    }

    /**
     * an orphaned transmitter is registered with the network registry first; then its connections
     * are refreshed and a forced update is flagged on the tile.
     */
    private static void settleAndReconnect(TileEntityTransmitter transmitterTile, BlockPos pos) {
        Transmitter<?, ?, ?> transmitter = transmitterTile.getTransmitter();

        if (transmitter.isOrphan()) {TransmitterNetworkRegistry.registerOrphanTransmitter(transmitter);}

        transmitter.refreshConnections();
        transmitterTile.setForceUpdate();
    }
}
