package org.seldeza.vmodplus.compat.warium;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.seldeza.vmodplus.VModPlus;

/**
 * Holds pending persistent-data merges and processes them on later server ticks.
 *
 * <p>Each tick we pull pending merges off the queue, try to resolve the {@link BlockEntity}, and if we
 * find one, merge the carried NBT into its persistent data and mark it dirty. If the BE isn't there
 * yet, we push the entry back on the queue for another attempt. After {@code GIVE_UP_AFTER_TICKS}
 * ticks of failure, we give up and warn the server log.
 */
@Mod.EventBusSubscriber(modid = VModPlus.MODID)
public class PendingMergeQueue {

    /**
     * Retry budget counted in server ticks of failed lookups, so 300 ticks is about 15 seconds at
     * the normal 20 ticks per second.
     */
    private static final int GIVE_UP_AFTER_TICKS = 300;

    /**
     * One queued merge; ticksWaited is only bumped when the block entity could not be found that
     * tick.
     */
    private static final class Pending {
        final ServerLevel level;
        final BlockPos pos;
        final CompoundTag stash;
        final String debugName;
        int ticksWaited = 0;

        Pending(ServerLevel level, BlockPos pos, CompoundTag stash, String debugName) {
            this.level = level;
            this.pos = pos;
            this.stash = stash;
            this.debugName = debugName;
        }
    }

    /**
     * Concurrent queue so enqueue can be called while the tick handler is draining it.
     */
    private static final ConcurrentLinkedQueue<Pending> QUEUE = new ConcurrentLinkedQueue<>();

    static void enqueue(ServerLevel level, BlockPos pos, CompoundTag stash, String debugName) {
        QUEUE.add(new Pending(level, pos, stash, debugName));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the end phase, so merges land after that tick's world updates.
        if (event.phase != TickEvent.Phase.END) return;
        if (QUEUE.isEmpty()) return;

        // Entries that are still waiting are collected and re-queued after the drain.
        List<Pending> stillWaiting = new ArrayList<>();
        Pending p;
        // Retries go into a separate list, not back on the queue, so the loop stops when the queue
        // is empty instead of spinning on the same entry all tick.
        while ((p = QUEUE.poll()) != null) {
            try {
                // Checking the position first avoids asking for a block entity where the position
                // fails that check.
                BlockEntity be = p.level.m_46749_(p.pos) ? p.level.m_7702_(p.pos) : null;
                if (be != null) {
                    be.getPersistentData().m_128391_(p.stash);
                    be.m_6596_();
                    continue;
                }
                // An entry that throws is dropped rather than retried.
                p.ticksWaited++;
                if (p.ticksWaited > GIVE_UP_AFTER_TICKS) {
                    VModPlus.LOGGER.warn("VMod+: PendingMergeQueue gave up waiting for a BlockEntity at "
                            + p.pos + " after " + p.ticksWaited + " ticks");
                    continue;
                }
                stillWaiting.add(p);
            } catch (Throwable t) {
                VModPlus.LOGGER.warn("VMod+: PendingMergeQueue failed applying merge at " + p.pos, t);
            }
        }
        // Entries added by enqueue during the drain are polled in the same pass; re-queued ones
        // wait until the next tick.
        QUEUE.addAll(stillWaiting);
    }
}
