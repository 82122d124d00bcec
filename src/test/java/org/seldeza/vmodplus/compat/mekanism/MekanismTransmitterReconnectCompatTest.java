/*
 * Tests the queue that reconnects a pasted Mekanism transmitter. Paste hands the new transmitter
 * tile to a static queue, and on a later server tick the queue registers the transmitter as an
 * orphan, refreshes its connections and asks the tile to update. The first test pins the tick on
 * which this happens. The second checks that an entry whose block entity is not a transmitter
 * doesn't carry over to a tile placed there later.
 */
package org.seldeza.vmodplus.compat.mekanism;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.common.block.transmitter.BlockTransmitter;
import mekanism.common.content.network.transmitter.Transmitter;
import mekanism.common.lib.transmitter.TransmitterNetworkRegistry;
import mekanism.common.tile.transmitter.TileEntityTransmitter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.seldeza.vmodplus.CopyPasteFixture;
import org.seldeza.vmodplus.example.CopyPasteExample;

class MekanismTransmitterReconnectCompatTest extends CopyPasteFixture {

    /**
     * This block is never registered, so the cable is handled without a registry id.
     */
    private static final BlockState CABLE = new BlockState(new BlockTransmitter());
    private static final BlockPos NEW_POS = new BlockPos(1155, 64, 1149);

    private void pasteCable(BlockEntity newBe) {
        CompoundTag tag = CopyPasteExample.copy(level, CABLE, new TileEntityTransmitter(new BlockPos(131, 64, 125)),
                new CompoundTag(), oldShip, OLD_CENTRE);
        CopyPasteExample.paste(level, tag, NEW_POS, CABLE, newBe, OLD_TO_NEW_ID, CENTRES);
    }

    @Test
    void pastedTransmitterReconnectsOnceSettled() {
        // The transmitter is fetched before paste so the same object can be looked up in the
        // orphan registry, which compares by identity.
        TileEntityTransmitter tile = new TileEntityTransmitter(NEW_POS);
        Transmitter<?, ?, ?> transmitter = tile.getTransmitter();
        pasteCable(tile);

        // Ten ticks after paste, none of the three steps has happened yet.
        CopyPasteExample.tick(10);
        assertFalse(TransmitterNetworkRegistry.isOrphanRegistered(transmitter));
        assertEquals(0, transmitter.getConnectionRefreshes());
        assertFalse(tile.isForceUpdate());

        // The eleventh tick does all three steps at once.
        CopyPasteExample.tick(1);
        assertTrue(TransmitterNetworkRegistry.isOrphanRegistered(transmitter));
        assertTrue(transmitter.getConnectionRefreshes() > 0);
        assertTrue(tile.isForceUpdate());
    }

    @Test
    void blockEntityThatIsNotATransmitterIsDropped() {
        pasteCable(new BlockEntity(NEW_POS));
        CopyPasteExample.tick(1);
        // A real transmitter tile is placed after the first tick; the 21 ticks in total pass the
        // eleventh tick on which the other test's tile was refreshed.
        TileEntityTransmitter tile = new TileEntityTransmitter(NEW_POS);
        level.setBlockEntity(tile);
        CopyPasteExample.tick(20);

        // No refresh and no update, so the queued entry never reached the tile placed later.
        assertEquals(0, tile.getTransmitter().getConnectionRefreshes());
        assertFalse(tile.isForceUpdate());
    }
}
