/*
 * Carries a CC: Tweaked computer's files through a VMod copy and paste. On copy it takes the
 * ComputerId out of the block's tag, zips that computer's save folder (up to 16 MiB of file data)
 * and stores the bytes in the tag under the stash key. On paste it takes the stash back out, has
 * CC: Tweaked allocate a fresh numbered save folder through reflection, writes the new id into the
 * tag and unzips the files there. The pasted computer therefore gets its own copy of the files
 * rather than the original's folder. Both hooks catch every Throwable and only log it, and the
 * entity hooks do nothing.
 */
package org.seldeza.vmodplus.compat.cctweaked;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;
import net.spaceeye.vmod.compat.schem.SchemCompatItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.seldeza.vmodplus.VModPlus;
import org.valkyrienskies.core.api.ships.ServerShip;

/**
 * CC:Tweaked computer files compat.
 *
 * CC stores each computer's files at:
 *   <world>/computercraft/computer/<id>/
 * and plain ComputerCraft computers keep their id in the block entity NBT under "ComputerId".
 */
public class CCTweakedComputerFilesCompat implements SchemCompatItem {

    /**
     * used both as the block registry namespace to match and as the save folder name.
     */
    private static final String CC_MODID = "computercraft";
    private static final String NBT_COMPUTER_ID = "ComputerId";
    /**
     * the tag key that carries the zipped files from onCopy to onPaste.
     */
    private static final String STASH_KEY = "VModPlusCCTweakedFiles";

    //same as CC: Tweaked
    private static final String SAVE_DIR_KIND = "computer";

    // total file bytes allowed per computer (16 MiB)
    private static final long MAX_STASH_BYTES = 16L * 1024L * 1024L;

    /**
     * caches the reflected method; the attempted flag makes a failed lookup final, so the warning
     * is logged once and later pastes skip straight to null.
     */
    private static volatile Method createUniqueIdMethod = null;
    private static volatile boolean createUniqueIdMethodResolveAttempted = false;

    /**
     * looks the API method up by class name, so this class needs no compile-time link to CC:
     * Tweaked.
     */
    @Nullable
    private static Method createUniqueIdMethod() {
        if (createUniqueIdMethod != null) return createUniqueIdMethod;
        if (createUniqueIdMethodResolveAttempted) return null;
        createUniqueIdMethodResolveAttempted = true;
        try {
            Class<?> api = Class.forName("dan200.computercraft.api.ComputerCraftAPI");
            return createUniqueIdMethod = api.getMethod("createUniqueNumberedSaveDir", MinecraftServer.class, String.class);
        } catch (Throwable t) {
            VModPlus.LOGGER.warn("VMod+: couldnt resolve ComputerCraftAPI#createUniqueNumberedSaveDir", t);
            return null;
        }
    }

    /**
     * the id is removed before any early return below, so a copied computer never pastes pointing
     * at the original's folder. When nothing gets stashed, the pasted computer has no id and
     * starts with no files.
     */
    @Override
    public void onCopy(@NotNull ServerLevel level,
                       @NotNull BlockPos pos,
                       @NotNull BlockState state,
                       @NotNull List<? extends ServerShip> ships,
                       @NotNull Map<Long, ? extends Vector3d> centerPositions,
                       @Nullable BlockEntity be,
                       @Nullable CompoundTag tag,
                       @NotNull Function0<Unit> cancelBlockCopying) {
        try {
            if (tag == null) return;

            if (!isComputerCraftBlock(state)) return;
            if (!tag.m_128425_(NBT_COMPUTER_ID, Tag.TAG_INT)) return;

            int oldId = tag.m_128451_(NBT_COMPUTER_ID);
            tag.m_128473_(NBT_COMPUTER_ID); // <-- clear holder: always, even in the early-return cases below

            // a negative id has no folder to copy.
            if (oldId < 0) return;

            Path dir = resolveComputerDir(level.m_7654_(), oldId);
            if (!Files.isDirectory(dir)) return; // computer never had files -> pastes fresh

            // null means the size cap was hit; example: files of 10 MiB and 7 MiB add up to more
            // than the 16,777,216 byte cap, so null comes back on the second file.
            byte[] zipped = zipDirectory(dir, MAX_STASH_BYTES);
            if (zipped == null) {
                VModPlus.LOGGER.warn("VMod+ : computer id " + oldId + " at " + pos + " has more than " + MAX_STASH_BYTES +" bytes of files. skipped. ");
                return;
            }
            if (zipped.length == 0) return;

            // the stash goes into the same tag the id was taken from, so the paste side finds it
            // there.
            tag.m_128382_(STASH_KEY, zipped);
            VModPlus.LOGGER.info("VMod+: stashed " + zipped.length + " bytes of files from computer id " + oldId + " at " + pos);
        } catch (Throwable t) {
            VModPlus.LOGGER.warn("VMod+: failed computer onCopy at " + pos, t);
        }
    }

    /**
     * the stash is taken out before the new id is allocated, so any early return below leaves a
     * tag with neither the stash nor a ComputerId, and the files are not restored.
     */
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
            if (!isComputerCraftBlock(state)) return;
            if (!tag.m_128425_(STASH_KEY, Tag.TAG_BYTE_ARRAY)) return;

            byte[] zipped = tag.m_128463_(STASH_KEY);
            tag.m_128473_(STASH_KEY); // remove the stash from the pasted block entity data

            if (zipped.length == 0) return;

            // allocate a brand new ID. this is an entire new computer with empty files, then unzip fills it.
            Method m = createUniqueIdMethod();
            if (m == null) return; // cannot allocate
            // static method, so the receiver is null; the "computer" kind is the same folder name
            // resolveComputerDir builds, so the new id points at the folder filled below.
            int newId = (int) m.invoke(null, level.m_7654_(), SAVE_DIR_KIND);
            if (newId < 0) {
                VModPlus.LOGGER.warn("VMod+ (computercraft): CC: Tweaked couldnt allocate a new computer id at " + pos + " -- created new filesystem");
                return;
            }

            // written before unzipping, so the block entity built from this tag uses the new
            // folder even if the unzip later throws.
            tag.m_128405_(NBT_COMPUTER_ID, newId);

            Path dir = resolveComputerDir(level.m_7654_(), newId);
            int fileCount = unzipToDirectory(zipped, dir);

            VModPlus.LOGGER.info("VMod+: restored " + fileCount + " files for pasted computer at " + pos + " under new id " + newId);
        } catch (Throwable t) {
            VModPlus.LOGGER.warn("VMod+: failed computercraft onPaste at " + pos, t);
        }
    }

    @Override
    public void onEntityCopy(@NotNull ServerLevel level, @NotNull Entity entity, @NotNull CompoundTag tag, @NotNull net.spaceeye.vmod.utils.Vector3d pos, @NotNull net.spaceeye.vmod.utils.Vector3d shipCenter) {}

    @Override
    public void onEntityPaste(@NotNull ServerLevel level, @NotNull Map<Long, Long> oldToNewId, @NotNull CompoundTag tag, @NotNull net.spaceeye.vmod.utils.Vector3d pos, @NotNull net.spaceeye.vmod.utils.Vector3d shipCenter) {}

    /**
     * matches any block in the computercraft namespace, not just computers; tags without an int
     * ComputerId are filtered out later in onCopy.
     */
    private static boolean isComputerCraftBlock(BlockState state) {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return key != null && CC_MODID.equals(key.m_135827_());
    }

    /**
     * example: id 7 resolves to <world>/computercraft/computer/7, per the layout in the class
     * comment.
     */
    private static Path resolveComputerDir(MinecraftServer server, int id) {
        return server.m_129843_(
                new LevelResource(CC_MODID))
                .resolve(SAVE_DIR_KIND)
                .resolve(Integer.toString(id))
                .normalize();
    }

    //zips dir into a byte array, returns NULL if the files add up to more than maxBytes
    @Nullable
    private static byte[] zipDirectory(Path root, long maxBytes) throws IOException {
        // sorted so parent directories come before their contents
        List<Path> paths;
        // natural Path ordering puts a folder before the paths under it, so directory entries are
        // written before their files.
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.sorted().collect(Collectors.toList());
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long total = 0L;

        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            for (Path p : paths) {
                if (p.equals(root)) continue;
                // zip entry names use '/', so a Windows path such as rom\a.lua becomes rom/a.lua.
                String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(p)) {
                    // the trailing slash marks a directory entry, which keeps empty folders in the
                    // copy.
                    zos.putNextEntry(new ZipEntry(rel + "/"));
                    zos.closeEntry();
                } else {
                    byte[] data = Files.readAllBytes(p);
                    total += data.length;
                    // the cap counts uncompressed file bytes and is checked before each file is
                    // written; returning here throws away the partial zip.
                    if (total > maxBytes) return null;
                    zos.putNextEntry(new ZipEntry(rel));
                    zos.write(data);
                    zos.closeEntry();
                }
            }
        }
        // read only after the try block has closed the stream, which finishes the zip; bytes taken
        // earlier would be missing the end of the archive.
        return baos.toByteArray();
    }

    //unzips the byte array into dir, returns the number of files written
    private static int unzipToDirectory(byte[] zipped, Path dir) throws IOException {
        // both sides are normalized so the startsWith check compares like with like.
        dir = dir.normalize(); //asure dir is normalized
        Files.createDirectories(dir);
        int fileCount = 0;
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipped))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path target = dir.resolve(entry.getName()).normalize();
                // example: an entry named ../5/x normalizes to a sibling computer's folder and is
                // skipped.
                if (!target.startsWith(dir)) continue; //skip entries that would land outside dir

                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    if (target.getParent() != null) Files.createDirectories(target.getParent());
                    // REPLACE_EXISTING lets a repeated entry name overwrite the earlier file
                    // instead of throwing.
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                    fileCount++;
                }
                zis.closeEntry();
            }
        }
        return fileCount;
    }
}
