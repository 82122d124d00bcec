/*
 * Tests how a CC:Tweaked computer's files travel with copy and paste. Copy drops the ComputerId
 * from the saved tag, and paste gives the computer a fresh id and writes the stashed files into
 * that id's folder under the world save. Each test builds the old folder 5 itself. The cases cover
 * the new id and files, the size cap, a zip entry pointing outside the folder, and a block of
 * another mod.
 */
package org.seldeza.vmodplus.compat.cctweaked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.seldeza.vmodplus.CopyPasteFixture;
import org.seldeza.vmodplus.example.CopyPasteExample;

class CCTweakedComputerFilesCompatTest extends CopyPasteFixture {

    /**
     * The block is registered under computercraft but as computer_advanced, not the example's
     * computer_normal, so handling doesn't hang on one block path.
     */
    private static final BlockState COMPUTER = CopyPasteExample.registered("computercraft", "computer_advanced");
    private static final BlockPos NEW_POS = new BlockPos(1156, 64, 1149);

    private Path computerDir(int id) {
        return world.resolve("computercraft/computer/" + id);
    }

    /** Copies a computer with id 5 of that block; gives the copied tag. */
    private CompoundTag copyComputer(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("ComputerId", 5);
        return CopyPasteExample.copy(level, state, new BlockEntity(new BlockPos(132, 64, 125)), tag, oldShip, OLD_CENTRE);
    }

    /** Pastes the tag as the block; gives the pasted tag. */
    private CompoundTag pasteComputer(CompoundTag tag, BlockState state) {
        CopyPasteExample.paste(level, tag, NEW_POS, state, new BlockEntity(NEW_POS), OLD_TO_NEW_ID, CENTRES);
        return tag;
    }

    @Test
    void pastedComputerGetsNewIdWithTheSameFiles() throws Exception {
        Files.createDirectories(computerDir(5).resolve("lib"));
        Files.writeString(computerDir(5).resolve("startup.lua"), "print('hi')");
        Files.writeString(computerDir(5).resolve("lib/aim.lua"), "return 7");

        CompoundTag tag = copyComputer(COMPUTER);
        // After copy the old id is gone from the tag, so any id present after paste was supplied
        // by paste.
        assertFalse(tag.m_128425_("ComputerId", Tag.TAG_INT));
        pasteComputer(tag, COMPUTER);

        assertTrue(tag.m_128425_("ComputerId", Tag.TAG_INT));
        int newId = tag.m_128451_("ComputerId");
        // Folder 5 still exists, so the new id must differ from it, and the files must be found
        // under the new id's folder.
        assertNotEquals(5, newId);
        assertEquals("print('hi')", Files.readString(computerDir(newId).resolve("startup.lua")));
        assertEquals("return 7", Files.readString(computerDir(newId).resolve("lib/aim.lua")));
    }

    @Test
    void computerWithMoreThan16MiBOfFilesIsNotStashed() throws Exception {
        Files.createDirectories(computerDir(5));
        // One byte over 16 MiB: 16*1024*1024+1 = 16777217 bytes.
        Files.write(computerDir(5).resolve("big.bin"), new byte[16 * 1024 * 1024 + 1]);

        // With the files not stashed, paste assigns no new id either, and the tag ends with no int
        // ComputerId.
        assertFalse(pasteComputer(copyComputer(COMPUTER), COMPUTER).m_128425_("ComputerId", Tag.TAG_INT));
    }

    @Test
    void stashedEntryOutsideTheComputerFolderIsDropped() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zipped)) {
            // The tag is built by hand with no ComputerId, so only paste's unpacking is exercised;
            // ../escaped.lua would resolve into the parent computercraft/computer folder.
            zos.putNextEntry(new ZipEntry("../escaped.lua"));
            zos.write(1);
            zos.putNextEntry(new ZipEntry("kept.lua"));
            zos.write(2);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128382_("VModPlusCCTweakedFiles", zipped.toByteArray());

        pasteComputer(tag, COMPUTER);

        Path dir = computerDir(tag.m_128451_("ComputerId"));
        assertTrue(Files.exists(dir.resolve("kept.lua")));
        // resolveSibling gives computercraft/computer/escaped.lua, which is where the ../ entry
        // would have landed.
        assertFalse(Files.exists(dir.resolveSibling("escaped.lua")));
    }

    @Test
    void blockOfAnotherModIsNotHandled() throws Exception {
        Files.createDirectories(computerDir(5));
        Files.writeString(computerDir(5).resolve("startup.lua"), "print('hi')");

        BlockState other = CopyPasteExample.registered("othermod", "computer");

        // Id 5 is still in the tag after paste, so neither copy nor paste touched it.
        assertEquals(5, pasteComputer(copyComputer(other), other).m_128451_("ComputerId"));
        // 0 is the lowest number a new computer folder could take while only 5 exists, so its
        // absence shows no new folder was made.
        assertFalse(Files.exists(computerDir(0)));
    }
}
