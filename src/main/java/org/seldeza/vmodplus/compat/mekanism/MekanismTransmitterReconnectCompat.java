/*
 * Makes pasted Mekanism transmitters reconnect. On paste, for any block that is a
 * BlockTransmitter, it puts the paste position on MekanismTransmitterReconnectQueue and also gives
 * VMod an after-paste callback that queues the new block entity's position. The queue does the
 * actual reconnecting on later server ticks. The copy and entity hooks are empty.
 */
package org.seldeza.vmodplus.compat.mekanism;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import mekanism.common.block.transmitter.BlockTransmitter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.spaceeye.vmod.compat.schem.SchemCompatItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.seldeza.vmodplus.VModPlus;
import org.valkyrienskies.core.api.ships.ServerShip;

public class MekanismTransmitterReconnectCompat implements SchemCompatItem {

    @Override
    public void onCopy(@NotNull ServerLevel level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull List<? extends ServerShip> ships, @NotNull Map<Long, ? extends Vector3d> centerPositions, @Nullable BlockEntity be, @Nullable CompoundTag tag, @NotNull Function0<Unit> cancelBlockCopying) {}


    @Override
    public void onPaste(@NotNull ServerLevel level,
                        @NotNull Map<Long, Long> oldToNewId,
                        @NotNull Map<Long, ? extends Pair<? extends Vector3d, ? extends Vector3d>> centerPositions,
                        @NotNull CompoundTag tag,
                        @NotNull BlockPos pos,
                        @NotNull BlockState state,
                        @NotNull Function1<? super Function1<? super CompoundTag, ? extends CompoundTag>, Unit> tagTransformer,
                        @NotNull Function1<? super Function1<? super BlockEntity, Unit>, Unit> afterPasteCallbackSetter) {
        try {
            // only the block class decides; the tag is not read.
            if (!(state.m_60734_() instanceof BlockTransmitter)) return; //not a transmitter

            // the Kotlin Function1 signature needs a return value, so the callback returns
            // Unit.INSTANCE; a null block entity queues nothing.
            Function1<BlockEntity, Unit> ourCallback = (newBe) -> {
                if (newBe != null) MekanismTransmitterReconnectQueue.enqueue(level, newBe.m_58899_());
                return Unit.INSTANCE;
            };

            afterPasteCallbackSetter.invoke(ourCallback); //vmod runs a callback after pasting
            // with both enqueues the same position can be queued twice, and each entry settles and
            // refreshes on its own.
            MekanismTransmitterReconnectQueue.enqueue(level, pos); //also queue the paste position directly

        } catch (Throwable t) {
            // the error is logged and not rethrown, so the paste goes on without the reconnect.
            VModPlus.LOGGER.warn("VMod+ failed mekanism onPaste at " + pos, t);
        }
    }

    @Override
    public void onEntityCopy(@NotNull ServerLevel level, @NotNull Entity entity, @NotNull CompoundTag tag, @NotNull net.spaceeye.vmod.utils.Vector3d pos, @NotNull net.spaceeye.vmod.utils.Vector3d shipCenter) {}

    @Override
    public void onEntityPaste(@NotNull ServerLevel level, @NotNull Map<Long, Long> oldToNewId, @NotNull CompoundTag tag, @NotNull net.spaceeye.vmod.utils.Vector3d pos, @NotNull net.spaceeye.vmod.utils.Vector3d shipCenter) {}
}
