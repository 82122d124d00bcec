/*
 * Shared setup for the compat tests. Before each test it marks the same mods loaded, constructs
 * VModPlus so the items register, and builds a level over a JUnit temporary folder holding old
 * ship 11 and new ship 42. After each test it ticks the static queues empty, so no entry carries
 * into the next test.
 */
package org.seldeza.vmodplus;

import java.nio.file.Path;
import java.util.Map;

import kotlin.Pair;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.seldeza.vmodplus.example.CopyPasteExample;
import org.valkyrienskies.core.api.ships.ServerShip;

/**
 * A loaded mod, a world and two ships: 11 (blocks 0..255, centre 128 64 128) copied onto
 * 42 (blocks 1024..1279, centre 1152 64 1152).
 */
public abstract class CopyPasteFixture {

    protected static final Vector3d OLD_CENTRE = new Vector3d(128, 64, 128);
    protected static final Vector3d NEW_CENTRE = new Vector3d(1152, 64, 1152);
    /**
     * 12 maps to 43 even though no ship 12 exists, so a second stored ship reference (shipId1 in
     * the Warium test) can be checked for rewriting.
     */
    protected static final Map<Long, Long> OLD_TO_NEW_ID = Map.of(11L, 42L, 12L, 43L);
    protected static final Map<Long, Pair<Vector3d, Vector3d>> CENTRES = Map.of(11L, new Pair<>(OLD_CENTRE, NEW_CENTRE));

    /**
     * JUnit makes a new folder for each test, so computer folders never carry over between tests.
     */
    @TempDir
    protected Path world;
    protected ServerLevel level;
    protected final ServerShip oldShip = new ServerShip(11L, 0, 0, 15, 15);

    @BeforeEach
    void loadModAndWorld() {
        ModList.get().setLoaded("the_vmod", "crusty_chunks", "valkyrien_warium", "mekanism", "computercraft");
        new VModPlus();
        level = new ServerLevel(new MinecraftServer(world));
        level.addShip(oldShip);
        level.addShip(new ServerShip(42L, 64, 64, 79, 79));
    }

    /** The queues are static: past their give-up budget every entry has left them. */
    @AfterEach
    void drainQueues() {
        // 302 ticks outlast both queue budgets the tests show: a cable reconnects on its eleventh
        // tick, and a pending merge still lands at tick 301 but not at 302.
        CopyPasteExample.tick(302);
    }
}
