/*
 * Carries a block entity's persistent data through VMod's copy and paste. On copy, a copy of that
 * data is stored in the block's copied tag under a key made from the debug name, with coordinate
 * triplets made relative to the ship centre. On paste it is read back, the triplets are made
 * absolute against the new centre, and shipId0/shipId1 values are remapped to the new ship ids.
 * The restored data is then merged into the new block entity both by VMod's after-paste callback
 * and by PendingMergeQueue's retries on later server ticks.
 */
package org.seldeza.vmodplus.compat.warium;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.spaceeye.vmod.compat.schem.SchemCompatItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.seldeza.vmodplus.VModPlus;
import org.valkyrienskies.core.api.ships.ServerShip;

/**
 * A {@link SchemCompatItem} that carries {@link BlockEntity#getPersistentData()} across VMod's copy /
 * paste flow by stashing it in the copied tag and restoring it on paste.
 *
 * <p>All links are stored ship-relative. On copy we subtract the source ship's centre from every
 * absolute coordinate in the stash; on paste we add the new ship's centre back, and ship ids are
 * remapped to the new ones.
 *
 * <p>A block without persistent-data is silently ignored (1 {@code isEmpty} check per copy).
 */
public class PersistentDataLinkCompat implements SchemCompatItem {

    /**
     * Prefix for the key the stash is stored under in the copied block tag.
     */
    private static final String STASH_KEY_BASE = "VModPlusPersistentData";

    private final String debugName;
    /**
     * Each instance gets its own key, e.g. debug name "turret" gives
     * "VModPlusPersistentData:turret", so instances with different names never read each other's
     * stash.
     */
    private final String stashKey;

    public PersistentDataLinkCompat(String debugName) {
        this.debugName = debugName;
        this.stashKey = STASH_KEY_BASE + ":" + debugName;
    }

    /**
     * Runs once per copied block. It only adds a compound to the tag and never calls
     * cancelBlockCopying, so the block is always copied.
     */
    @Override
    public void onCopy(
          @NotNull ServerLevel level,
        @NotNull BlockPos pos,
        @NotNull BlockState state,
        @NotNull List<? extends ServerShip> ships,
          @NotNull Map<Long, ? extends org.joml.Vector3d> centerPositions,
        @Nullable BlockEntity be,
        @Nullable CompoundTag tag,
        @NotNull Function0<Unit> cancelBlockCopying
    ) {
        try {
            // Without a block entity there is no persistent data, and without a tag there is
            // nowhere to store it.
            if (be == null || tag == null) return;

            CompoundTag persist = be.getPersistentData();
            if (persist == null || persist.m_128456_()) return;

            CompoundTag stash = persist.m_6426_();

            // getShipManagingPos is the VS2 canonical "which ship owns this block" lookup.
            var center = shipCenterForBlock(level, be.m_58899_(), centerPositions);
            // Falls back to the only ship in the copy. With two or more ships the choice is
            // ambiguous, so center stays null.
            if (center == null) {
                center = soleShipCenter(centerPositions);
            }
            if (center != null) {
                // The block's own position is passed so triplets equal to it stay absolute, as the
                // paste step expects.
                BlockPos ownPos = be.m_58899_();
                toRelative(stash, center, ownPos.m_123341_(), ownPos.m_123342_(), ownPos.m_123343_());
            } else {
                // The stash is still stored below, with its coordinates left absolute.
                VModPlus.LOGGER.warn(
                    "VMod+: onCopy at " + pos + " could not resolve ANY ship center, links will probably break"
                );
            }

            tag.m_128365_(stashKey, stash);
        } catch (Throwable t) {
            // Any failure is logged and swallowed, so one bad block cannot abort the whole copy.
            VModPlus.LOGGER.warn(
                "VMod+: failed onCopy at " + pos, t
            );
        }
    }

    /**
     * The rebuilt stash is applied later, once the block entity exists, through the callback and
     * the queue.
     */
    @Override
    public void onPaste(
          @NotNull ServerLevel level,
          @NotNull Map<Long, Long> oldToNewId,
          @NotNull Map<Long, ? extends Pair<? extends org.joml.Vector3d, ? extends org.joml.Vector3d>> centerPositions,
        @NotNull CompoundTag tag,
        @NotNull BlockPos pos,
        @NotNull BlockState state,
        @NotNull Function1<? super Function1<? super CompoundTag, ? extends CompoundTag>, Unit> tagTransformer,
        @NotNull Function1<? super Function1<? super BlockEntity, Unit>, Unit> afterPasteCallbackSetter
    ) {
        try {
            // Without a compound under our key there is nothing to restore.
            if (!tag.m_128425_(stashKey, net.minecraft.nbt.Tag.TAG_COMPOUND)) return;
            // The stash is read from this block's own copied tag before its key is handled.
            CompoundTag stash = tag.m_128469_(stashKey).m_6426_();
            tag.m_128473_(stashKey);

            // Looks up the new centre of the ship now holding pos, then falls back to the only
            // ship if there is exactly one.
            var newCenter = newShipCenterForBlock(level, pos, centerPositions);
            if (newCenter == null) {
                newCenter = soleNewShipCenter(centerPositions);
            }
            if (newCenter != null) {
                // Inverse of the copy step: relative (2, 0, -3) with new centre (100, 64, 200)
                // becomes (102, 64, 197). Copy left triplets equal to the block's old position
                // absolute; that position is this one moved back from the new centre to the old.
                var oldCenter = newCenter;
                // Finds the entry whose new centre is the same object as newCenter and takes its
                // old centre. If none matches, oldCenter stays newCenter and the block is treated
                // as unmoved.
                for (var pair : centerPositions.values()) {
                    if (pair.getSecond() == newCenter) oldCenter = pair.getFirst();
                }
                // Example: pos (105, 64, 200), new centre (100, 64, 200) and old centre (10, 64,
                // 20) give an old position of (15, 64, 20). Rounding absorbs fractional centres.
                toAbsolute(stash, newCenter,
                    (int) Math.round(pos.m_123341_() - newCenter.x + oldCenter.x),
                    (int) Math.round(pos.m_123342_() - newCenter.y + oldCenter.y),
                    (int) Math.round(pos.m_123343_() - newCenter.z + oldCenter.z));
            } else {
                // The triplets stay relative here, but ship ids are still remapped below.
                VModPlus.LOGGER.warn(
                    "VMod+: onPaste at " + pos + " could not resolve any new ship center, links will be at wrong place"
                );
            }
            // Ids absent from oldToNewId keep their old value.
            remapShipIds(stash, oldToNewId);

            // Captures stash and pos. It runs after VMod places the block, when the new block
            // entity can be merged into.
            Function1<BlockEntity, Unit> ourCallback = newBe -> {
                try {
                    if (newBe != null) {
                        // Only keys present in the stash are written. Other persistent data on the
                        // new block entity is kept.
                        newBe.getPersistentData().m_128391_(stash);
                        newBe.m_6596_();
                    } else {
                        VModPlus.LOGGER.warn(
                            "VMod+: onPaste fired at " + pos + " with nothing to merge into"
                        );
                    }
                } catch (Throwable t) {
                    VModPlus.LOGGER.warn(
                        "VMod+ failed to apply persistentData after paste at " + pos, t
                    );
                }
                // Kotlin's Function1 expects a Unit result.
                return Unit.INSTANCE;
            };

            // The same stash object is also given to the retry queue, so both paths merge
            // identical data.
            afterPasteCallbackSetter.invoke(ourCallback);

            // Also queue the merge so it is retried on later server ticks.
            PendingMergeQueue.enqueue(level, pos, stash, debugName);
        } catch (Throwable t) {
            // A failed paste is logged, and the block is pasted without its persistent data.
            VModPlus.LOGGER.warn(
                "VMod+: failed onPaste at " + pos, t
            );
        }
    }

    /**
     * Required by the interface. Entity tags are left as they are.
     */
    @Override
    public void onEntityCopy(
          @NotNull ServerLevel level,
          @NotNull net.minecraft.world.entity.Entity entity,
        @NotNull CompoundTag tag,
        @NotNull net.spaceeye.vmod.utils.Vector3d pos,
        @NotNull net.spaceeye.vmod.utils.Vector3d shipCenter
    ) {
        // Entities are not handled.
    }

    /**
     * Entity paste does nothing, to match onEntityCopy.
     */
    @Override
    public void onEntityPaste(
          @NotNull ServerLevel level,
          @NotNull Map<Long, Long> oldToNewId,
        @NotNull CompoundTag tag,
        @NotNull net.spaceeye.vmod.utils.Vector3d pos,
        @NotNull net.spaceeye.vmod.utils.Vector3d shipCenter
    ) {
        // See onEntityCopy.
    }

    // Helpers.

    private static @Nullable org.joml.Vector3d shipCenterForBlock(
        ServerLevel level,
        BlockPos pos,
          Map<Long, ? extends org.joml.Vector3d> centerPositions
    ) {
        // Returns null if there are no centres, if no ship manages pos, or if that ship is not
        // part of the copy.
        if (centerPositions == null || centerPositions.isEmpty()) return null;
        var ship = org.valkyrienskies.mod.common.VSGameUtilsKt.getShipManagingPos(level, pos);
        if (ship == null) return null;
        // Centres are keyed by ship id.
        return centerPositions.get(ship.getId());
    }

    private static @Nullable org.joml.Vector3d newShipCenterForBlock(
        ServerLevel level,
        BlockPos pos,
          Map<Long, ? extends Pair<? extends org.joml.Vector3d, ? extends org.joml.Vector3d>> centerPositions
    ) {
        // Same lookup as shipCenterForBlock, but the map holds old/new centre pairs keyed by ship
        // id.
        if (centerPositions == null || centerPositions.isEmpty()) return null;
        var ship = org.valkyrienskies.mod.common.VSGameUtilsKt.getShipManagingPos(level, pos);
        if (ship == null) return null;
        var pair = centerPositions.get(ship.getId());
        // The second element of the pair is the pasted ship's centre.
        return pair == null ? null : pair.getSecond();
    }

    private static @Nullable org.joml.Vector3d soleShipCenter(
          Map<Long, ? extends org.joml.Vector3d> centerPositions
    ) {
        // A single-ship copy is unambiguous. Anything else yields null.
        if (centerPositions == null || centerPositions.size() != 1) return null;
        return centerPositions.values().iterator().next();
    }

    private static @Nullable org.joml.Vector3d soleNewShipCenter(
          Map<Long, ? extends Pair<? extends org.joml.Vector3d, ? extends org.joml.Vector3d>> centerPositions
    ) {
        if (centerPositions == null || centerPositions.size() != 1) return null;
        var pair = centerPositions.values().iterator().next();
        // Returns the new centre, matching newShipCenterForBlock.
        return pair.getSecond();
    }

    /**
     * Example: centre (10, 64, 20) turns a link at (12, 64, 17) into (2, 0, -3).
     */
    private static void toRelative(
        CompoundTag tag,
        org.joml.Vector3d center,
        int blockOwnX, int blockOwnY, int blockOwnZ
    ) {
        transformTriplets(tag, (x, y, z) ->
                new double[]{ x - center.x, y - center.y, z - center.z },
            blockOwnX, blockOwnY, blockOwnZ);
    }

    /**
     * blockOld is the block's position before paste, since triplets left absolute on copy still
     * equal it.
     */
    private static void toAbsolute(
        CompoundTag tag,
        org.joml.Vector3d center,
        int blockOldX, int blockOldY, int blockOldZ
    ) {
        transformTriplets(tag, (x, y, z) ->
                new double[]{ x + center.x, y + center.y, z + center.z },
            blockOldX, blockOldY, blockOldZ);
    }

    /**
     * Maps one x/y/z triplet to a new one, returned as {x, y, z}.
     */
    private interface Triplet { double[] apply(double x, double y, double z); }

    /**
     * Rewrites every double triplet found in the tag and, recursively, in nested compounds.
     * Compounds inside list tags are not visited.
     */
    private static void transformTriplets(
        CompoundTag tag,
        Triplet fn,
        int blockOwnX, int blockOwnY, int blockOwnZ
    ) {

        // Upper-case keys are handled first, then lower-case. A triplet's three suffixes must
        // share one case.
        for (String xSuffix : new String[]{ "X", "x" }) {
            String ySuffix = xSuffix.equals("X") ? "Y" : "y";
            String zSuffix = xSuffix.equals("X") ? "Z" : "z";

            List<String> xKeys = new ArrayList<>();
            // The keys are collected first, so no values are written while the key set is being
            // iterated.
            for (String key : tag.m_128431_()) {
                // Length > 1 excludes a bare "X" key, which has no prefix. Only double-typed
                // values qualify.
                if (key.length() > 1 && key.endsWith(xSuffix) && isDouble(tag, key)) {
                    xKeys.add(key);
                }
            }

            for (String xKey : xKeys) {
                // For "targetX" the prefix is "target", so the partners are "targetY" and
                // "targetZ".
                String prefix = xKey.substring(0, xKey.length() - 1);
                String yKey = prefix + ySuffix;
                String zKey = prefix + zSuffix;
                // An X key without matching double Y and Z partners is left alone.
                if (!isDouble(tag, yKey) || !isDouble(tag, zKey)) continue;

                double x = tag.m_128459_(xKey);
                double y = tag.m_128459_(yKey);
                double z = tag.m_128459_(zKey);

                // All-zero triplets are left untouched.
                if (x == 0.0 && y == 0.0 && z == 0.0) continue;
                // Skip if equal to the block's own position.
                if (x == blockOwnX && y == blockOwnY && z == blockOwnZ) continue;

                // The three values are written back under the same keys, so the tag's shape does
                // not change.
                double[] out = fn.apply(x, y, z);
                tag.m_128347_(xKey, out[0]);
                tag.m_128347_(yKey, out[1]);
                tag.m_128347_(zKey, out[2]);
            }
        }

        // Recurse into nested CompoundTags so we catch link keys inside the stash.
        for (String key : new ArrayList<>(tag.m_128431_())) {
            // The keys are copied into a list before this walk, so the tag is not iterated
            // directly while children are rewritten.
            net.minecraft.nbt.Tag child = tag.m_128423_(key);
            if (child instanceof CompoundTag cc) {
                transformTriplets(cc, fn, blockOwnX, blockOwnY, blockOwnZ);
            }
        }
    }

    /**
     * Int, float or long coordinates fail this check and are never transformed.
     */
    private static boolean isDouble(CompoundTag tag, String key) {
        return tag.m_128425_(key, net.minecraft.nbt.Tag.TAG_DOUBLE);
    }

    /**
     * Rewrites long-valued shipId0/shipId1 keys through oldToNewId in this tag and in nested
     * compounds.
     */
    private static void remapShipIds(CompoundTag tag, Map<Long, Long> oldToNewId) {
        for (String key : new String[]{ "shipId0", "shipId1" }) {
            // Only long-valued shipId0/shipId1 are remapped, at every nesting level.
            if (tag.m_128425_(key, net.minecraft.nbt.Tag.TAG_LONG)) {
                long oldId = tag.m_128454_(key);
                Long newId = oldToNewId.get(oldId);
                if (newId != null) tag.m_128356_(key, newId);
            }
        }
        for (String key : new ArrayList<>(tag.m_128431_())) {
            net.minecraft.nbt.Tag child = tag.m_128423_(key);
            if (child instanceof CompoundTag cc) {
                remapShipIds(cc, oldToNewId);
            }
        }
    }
}
