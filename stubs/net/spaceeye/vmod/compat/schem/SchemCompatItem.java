// Stand-in for the copy/paste mod's SchemCompatItem (host: the_vmod), with the four methods that
// vmodplus overrides.
package net.spaceeye.vmod.compat.schem;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.spaceeye.vmod.utils.Vector3d;

import org.valkyrienskies.core.api.ships.ServerShip;

/**
 * Called by the copy/paste flow for every block and entity that is copied or pasted.
 */
public interface SchemCompatItem {

    void onCopy(ServerLevel level, BlockPos pos, BlockState state, List<? extends ServerShip> ships,
                Map<Long, ? extends org.joml.Vector3d> centerPositions, BlockEntity be, CompoundTag tag,
                Function0<Unit> cancelBlockCopying);

    void onPaste(ServerLevel level, Map<Long, Long> oldToNewId,
                 Map<Long, ? extends Pair<? extends org.joml.Vector3d, ? extends org.joml.Vector3d>> centerPositions,
                 CompoundTag tag, BlockPos pos, BlockState state,
                 Function1<? super Function1<? super CompoundTag, ? extends CompoundTag>, Unit> tagTransformer,
                 Function1<? super Function1<? super BlockEntity, Unit>, Unit> afterPasteCallbackSetter);

    void onEntityCopy(ServerLevel level, Entity entity, CompoundTag tag, Vector3d pos, Vector3d shipCenter);

    void onEntityPaste(ServerLevel level, Map<Long, Long> oldToNewId, CompoundTag tag, Vector3d pos, Vector3d shipCenter);
}
