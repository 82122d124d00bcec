/*
 * Drives vmodplus through one copy and paste of three blocks, the way a running game would.
 * Constructing the mod with the right mods marked loaded registers its compat items in the shared
 * SchemCompatObj map. copy then runs every item's onCopy over a block's saved tag, and paste runs
 * every onPaste and the callbacks the items leave behind. A Warium radar link, a Mekanism cable
 * and a CC:Tweaked computer with files each go from ship 11 to ship 42 this way. Server ticks then
 * drain the static merge and reconnect queues. The order matters: items exist only after the mod
 * is constructed, and queued work happens only on ticks.
 */
package org.seldeza.vmodplus.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import mekanism.common.block.transmitter.BlockTransmitter;
import mekanism.common.content.network.transmitter.Transmitter;
import mekanism.common.lib.transmitter.TransmitterNetworkRegistry;
import mekanism.common.tile.transmitter.TileEntityTransmitter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.spaceeye.vmod.compat.schem.SchemCompatItem;
import net.spaceeye.vmod.compat.schem.SchemCompatObj;

import org.joml.Vector3d;
import org.seldeza.vmodplus.VModPlus;
import org.seldeza.vmodplus.compat.mekanism.MekanismTransmitterReconnectQueue;
import org.seldeza.vmodplus.compat.warium.PendingMergeQueue;
import org.valkyrienskies.core.api.ships.ServerShip;

/**
 * Plays the host's part that a game would: Forge loads the mod, the copy/paste mod copies one
 * ship's blocks onto another ship through every registered compat item, and the server ticks.
 * Every result printed is computed by vmodplus itself.
 */
public class CopyPasteExample {

    public static void main(String[] args) throws Exception {
        // Forge found these mods and creates the @Mod class, which registers its compat items.
        ModList.get().setLoaded("the_vmod", "crusty_chunks", "valkyrien_warium", "mekanism", "computercraft");
        // This must come after setLoaded, because the constructor registers items for whatever is
        // loaded when it runs, and nothing at all without the_vmod (see VModPlusTest).
        new VModPlus();

        // A fresh temporary folder is the world save, and the CC:Tweaked computer folders are
        // created beneath it.
        Path world = Files.createTempDirectory("vmodplus-world");
        ServerLevel level = new ServerLevel(new MinecraftServer(world));
        ServerShip oldShip = new ServerShip(11L, 0, 0, 15, 15);
        ServerShip newShip = new ServerShip(42L, 64, 64, 79, 79);
        level.addShip(oldShip);
        level.addShip(newShip);
        // The centres differ by 1152-128 = 1024 in x and z and not in y, so every shifted
        // coordinate gains 1024 in x and z.
        Vector3d oldCentre = new Vector3d(128, 64, 128);
        Vector3d newCentre = new Vector3d(1152, 64, 1152);
        // Both maps are keyed by the old ship id. The first rewrites stored ship references (11
        // becomes 42), and the centre pair turns positions stored relative to the old centre back
        // into absolute ones on the new ship.
        Map<Long, Long> oldToNewId = Map.of(oldShip.getId(), newShip.getId());
        Map<Long, Pair<Vector3d, Vector3d>> centres = Map.of(oldShip.getId(), new Pair<>(oldCentre, newCentre));

        // A Warium block linked to a spot on its own ship.
        BlockState radar = registered("crusty_chunks", "radar");
        // The radar points at 135 70 128, which is 7 6 0 from the old centre, so after paste it
        // should read 1152+7 = 1159, 70, 1152, with shipId0 rewritten to 42.
        BlockEntity oldRadar = new BlockEntity(new BlockPos(130, 64, 125));
        oldRadar.getPersistentData().m_128347_("targetX", 135);
        oldRadar.getPersistentData().m_128347_("targetY", 70);
        oldRadar.getPersistentData().m_128347_("targetZ", 128);
        oldRadar.getPersistentData().m_128356_("shipId0", oldShip.getId());
        // The new position is the old one plus 1024 in x and z: 130+1024 = 1154 and 125+1024 =
        // 1149.
        BlockEntity newRadar = new BlockEntity(new BlockPos(1154, 64, 1149));
        // The copied tag starts empty, and the Warium item stashes the moved link data in it for
        // paste to read.
        CompoundTag radarTag = copy(level, radar, oldRadar, new CompoundTag(), oldShip, oldCentre);
        // The new block entity is passed in, so the after-paste callback can merge the stashed
        // data into it at once instead of queueing the merge.
        paste(level, radarTag, newRadar.m_58899_(), radar, newRadar, oldToNewId, centres);

        // A Mekanism cable.
        BlockState cable = new BlockState(new BlockTransmitter());
        ForgeRegistries.BLOCKS.register(new ResourceLocation("mekanism", "basic_universal_cable"), cable.m_60734_());
        // The new cable's transmitter is the object the reconnect queue later registers and
        // refreshes.
        TileEntityTransmitter newCable = new TileEntityTransmitter(new BlockPos(1155, 64, 1149));
        CompoundTag cableTag = copy(level, cable, new TileEntityTransmitter(new BlockPos(131, 64, 125)), new CompoundTag(), oldShip, oldCentre);
        paste(level, cableTag, newCable.m_58899_(), cable, newCable, oldToNewId, centres);

        // A CC:Tweaked computer with id 3 and two files.
        BlockState computer = registered("computercraft", "computer_normal");
        // The files live under computercraft/computer/<id> in the world save, and 3 matches the
        // ComputerId written into the saved tag below.
        Path oldFiles = world.resolve("computercraft/computer/3");
        Files.createDirectories(oldFiles.resolve("lib"));
        Files.writeString(oldFiles.resolve("startup.lua"), "print(require('lib.target'))\n");
        Files.writeString(oldFiles.resolve("lib/target.lua"), "return 'radar at 135 70 128'\n");
        CompoundTag savedComputer = new CompoundTag();
        // Copy reads this id to find the folder to pack, and the CC:Tweaked test shows copy also
        // removes it from the tag.
        savedComputer.m_128405_("ComputerId", 3);
        BlockPos newComputerPos = new BlockPos(1156, 64, 1149);
        CompoundTag computerTag = copy(level, computer, new BlockEntity(new BlockPos(132, 64, 125)), savedComputer, oldShip, oldCentre);
        // Paste gives the computer a new id, writes it into computerTag and fills that id's folder
        // with the two files.
        paste(level, computerTag, newComputerPos, computer, new BlockEntity(newComputerPos), oldToNewId, centres);

        int ticks = 0;
        // The loop ticks until the cable tile has been asked to update, capped at 400 ticks so a
        // reconnect that never comes can't loop forever; the Mekanism test shows the update on the
        // eleventh tick.
        while (!newCable.isForceUpdate() && ticks < 400) {
            tick(1);
            ticks++;
        }

        System.out.println("Warium block pasted on ship " + newShip.getId() + ", persistent data: " + newRadar.getPersistentData());
        Transmitter<?, ?, ?> transmitter = newCable.getTransmitter();
        System.out.println("Mekanism cable after " + ticks + " ticks: registered as orphan "
                + TransmitterNetworkRegistry.isOrphanRegistered(transmitter) + ", connection refreshes "
                + transmitter.getConnectionRefreshes() + ", tile asked to update " + newCable.isForceUpdate());
        // Paste wrote the new id into the same tag object it was given, so it is read back from
        // computerTag.
        int newId = computerTag.m_128451_("ComputerId");
        Path newFiles = world.resolve("computercraft/computer/" + newId);
        System.out.println("Computer pasted with ComputerId " + newId + " (copied from 3), files under " + world.relativize(newFiles) + ":");
        // Files.walk's stream holds open directories, so try-with-resources closes it, and sorting
        // keeps the printed order stable.
        try (Stream<Path> files = Files.walk(newFiles)) {
            // The cast turns the stream's iterator method into an Iterable so for-each can run
            // over it.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                System.out.println("  " + newFiles.relativize(f) + ": " + Files.readString(f).trim());
            }
        }
    }

    /** A state of a new block, registered under namespace:path. */
    public static BlockState registered(String namespace, String path) {
        // The namespace of the id is what the compat items go by; the CC:Tweaked test shows a
        // block registered under othermod being passed over.
        Block block = new Block();
        ForgeRegistries.BLOCKS.register(new ResourceLocation(namespace, path), block);
        return new BlockState(block);
    }

    /** Runs every registered item's onCopy on the block's saved tag, and gives the tag back. */
    public static CompoundTag copy(ServerLevel level, BlockState state, BlockEntity be, CompoundTag tag, ServerShip ship, Vector3d centre) {
        // The block entity is placed first, so the level holds it at its position and its chunk
        // counts as loaded while the items run.
        level.setBlockEntity(be);
        for (SchemCompatItem item : SchemCompatObj.INSTANCE.getItems().values()) {
            // Every item sees every block and decides for itself whether to act. The ship list and
            // centre map hold only the one copied ship, and the last argument is a callback that
            // does nothing.
            item.onCopy(level, be.m_58899_(), state, List.of(ship), Map.of(ship.getId(), centre), be, tag, () -> Unit.INSTANCE);
        }
        return tag;
    }

    /**
     * Runs every registered item's onPaste, places newBe (null: none yet) and calls the
     * after-paste callbacks that the items set with it.
     */
    public static void paste(ServerLevel level, CompoundTag tag, BlockPos pos, BlockState state, BlockEntity newBe,
                             Map<Long, Long> oldToNewId, Map<Long, Pair<Vector3d, Vector3d>> centres) {
        // Callbacks are collected instead of run at once, because the block entity is placed only
        // after every onPaste has finished.
        List<Function1<? super BlockEntity, Unit>> callbacks = new ArrayList<>();
        for (SchemCompatItem item : SchemCompatObj.INSTANCE.getItems().values()) {
            // The transformer hook is ignored; the last lambda is how an item hands over work to
            // run against the placed block entity.
            item.onPaste(level, oldToNewId, centres, tag, pos, state, transformer -> Unit.INSTANCE, callback -> {
                callbacks.add(callback);
                return Unit.INSTANCE;
            });
        }
        // A null newBe means no block entity exists yet, so nothing is placed and each callback
        // receives null; the Warium test shows the merge then waits in the queue.
        if (newBe != null) level.setBlockEntity(newBe);
        // The callbacks run after placement, so each one finds the new block entity in the level.
        for (Function1<? super BlockEntity, Unit> callback : callbacks) callback.invoke(newBe);
    }

    /** Fires the END phase of n server ticks at both of the mod's tick handlers. */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Each tick builds a fresh END-phase event and hands it to the merge queue, then the
            // reconnect queue, so tick(1) is one server tick for both.
            TickEvent.ServerTickEvent event = new TickEvent.ServerTickEvent(TickEvent.Phase.END);
            PendingMergeQueue.onServerTick(event);
            MekanismTransmitterReconnectQueue.onServerTick(event);
        }
    }
}
