/*
 * Tests the Warium persistent-data item. Copy turns a block entity's linked coordinates from
 * absolute into values relative to the old ship centre and stashes them in the tag under
 * VModPlusPersistentData:Warium. Paste makes them absolute on the new ship, rewrites stored ship
 * ids and merges the data into the new block entity; if there is no block entity yet, it queues
 * the merge for later ticks. The offsets here are worked against old centre 128 64 128 and new
 * centre 1152 64 1152.
 */
package org.seldeza.vmodplus.compat.warium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.seldeza.vmodplus.CopyPasteFixture;
import org.seldeza.vmodplus.example.CopyPasteExample;

class PersistentDataLinkCompatTest extends CopyPasteFixture {

    private static final BlockState RADAR = CopyPasteExample.registered("crusty_chunks", "radar");
    private static final BlockPos NEW_POS = new BlockPos(1154, 64, 1149);

    /** A radar at 130 64 125 on ship 11 whose data is set by the caller; gives the copied tag. */
    private CompoundTag copyRadar(CompoundTag data) {
        BlockEntity oldRadar = new BlockEntity(new BlockPos(130, 64, 125));
        // The caller's data is merged into the block entity's own persistent data, which copy then
        // reads.
        oldRadar.getPersistentData().m_128391_(data);
        return CopyPasteExample.copy(level, RADAR, oldRadar, new CompoundTag(), oldShip, OLD_CENTRE);
    }

    /**
     * The target 135 70 129 is 7 6 1 from the old centre, and shipId0/shipId1 name ships 11 and 12
     * for the id rewrite.
     */
    private static CompoundTag link() {
        CompoundTag data = new CompoundTag();
        data.m_128347_("targetX", 135);
        data.m_128347_("targetY", 70);
        data.m_128347_("targetZ", 129);
        data.m_128356_("shipId0", 11L);
        data.m_128356_("shipId1", 12L);
        return data;
    }

    @Test
    void copyPasteMovesLinkToNewShipAndMergesIntoNewBlockEntity() {
        CompoundTag data = link();
        // The block's own position, 130 64 125, lies on ship 11 and is a complete double triplet,
        // yet it is expected to come through unchanged.
        data.m_128347_("selfX", 130);
        data.m_128347_("selfY", 64);
        data.m_128347_("selfZ", 125);
        CompoundTag tag = copyRadar(data);
        BlockEntity newRadar = new BlockEntity(NEW_POS);
        // A key the new block entity already holds, to show that paste merges into its data
        // instead of replacing it.
        newRadar.getPersistentData().m_128405_("own", 1);

        CopyPasteExample.paste(level, tag, NEW_POS, RADAR, newRadar, OLD_TO_NEW_ID, CENTRES);

        data = newRadar.getPersistentData();
        // The expected values are 1152+7 = 1159, 64+6 = 70 and 1152+1 = 1153.
        assertEquals(1159.0, data.m_128459_("targetX"));
        assertEquals(70.0, data.m_128459_("targetY"));
        assertEquals(1153.0, data.m_128459_("targetZ"));
        // Ids are rewritten through OLD_TO_NEW_ID: 11 becomes 42 and 12 becomes 43.
        assertEquals(42L, data.m_128454_("shipId0"));
        assertEquals(43L, data.m_128454_("shipId1"));
        // Copy left the block's own position absolute, and paste keeps it so.
        assertEquals(130.0, data.m_128459_("selfX"));
        assertEquals(64.0, data.m_128459_("selfY"));
        assertEquals(125.0, data.m_128459_("selfZ"));
        assertEquals(1, data.m_128451_("own"));
        // Paste removes the stash from the tag, leaving the tag with no keys.
        assertTrue(tag.m_128431_().isEmpty());
    }

    @Test
    void onlyCompleteDoubleTripletsAwayFromZeroAreShiftedAtAnyDepth() {
        CompoundTag data = new CompoundTag();
        // The cases are an all-zero double triplet, an int triplet, a double pair with no Z, and a
        // lower-case posx/posy/posz triplet nested one level down.
        data.m_128347_("zeroX", 0);
        data.m_128347_("zeroY", 0);
        data.m_128347_("zeroZ", 0);
        data.m_128405_("intX", 135);
        data.m_128405_("intY", 70);
        data.m_128405_("intZ", 129);
        data.m_128347_("partX", 135);
        data.m_128347_("partY", 70);
        CompoundTag nested = new CompoundTag();
        nested.m_128347_("posx", 135);
        nested.m_128347_("posy", 70);
        nested.m_128347_("posz", 129);
        data.m_128365_("inner", nested);

        // The stash is read straight from the copied tag, so the values are seen before paste
        // makes them absolute again.
        CompoundTag stash = copyRadar(data).m_128469_("VModPlusPersistentData:Warium");

        // Only the nested triplet changes, to 135-128 = 7, 70-64 = 6 and 129-128 = 1; the other
        // cases keep their written values.
        assertEquals(0.0, stash.m_128459_("zeroX"));
        assertEquals(135, stash.m_128451_("intX"));
        assertEquals(135.0, stash.m_128459_("partX"));
        assertEquals(7.0, stash.m_128469_("inner").m_128459_("posx"));
        assertEquals(6.0, stash.m_128469_("inner").m_128459_("posy"));
        assertEquals(1.0, stash.m_128469_("inner").m_128459_("posz"));
    }

    @Test
    void mergeQueueMergesIntoBlockEntityThatAppearsLaterUntilItGivesUp() {
        BlockPos later = new BlockPos(1155, 64, 1149);
        // With no block entities, both merges go to the queue, one per position.
        CopyPasteExample.paste(level, copyRadar(link()), NEW_POS, RADAR, null, OLD_TO_NEW_ID, CENTRES);
        CopyPasteExample.paste(level, copyRadar(link()), later, RADAR, null, OLD_TO_NEW_ID, CENTRES);
        // Both entries are 300 ticks old. The block entity at NEW_POS appears before tick 301 and
        // is merged, while the one at later appears only before tick 302, so the queue gave up in
        // between.
        CopyPasteExample.tick(300);
        BlockEntity inTime = new BlockEntity(NEW_POS);
        level.setBlockEntity(inTime);
        CopyPasteExample.tick(1);
        BlockEntity tooLate = new BlockEntity(later);
        level.setBlockEntity(tooLate);
        CopyPasteExample.tick(1);

        assertEquals(1159.0, inTime.getPersistentData().m_128459_("targetX"));
        assertEquals(42L, inTime.getPersistentData().m_128454_("shipId0"));
        // Still empty, because its queued entry had already been dropped.
        assertTrue(tooLate.getPersistentData().m_128456_());
    }
}
