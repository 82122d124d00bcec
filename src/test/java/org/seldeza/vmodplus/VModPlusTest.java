/*
 * Checks that constructing VModPlus registers one compat item per supported mod, keyed by mod id
 * in the asserted order, and none at all without the_vmod. The shared item map is cleared before
 * each construction, so each assertion sees only that construction's items.
 */
package org.seldeza.vmodplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraftforge.fml.ModList;
import net.spaceeye.vmod.compat.schem.SchemCompatObj;

import org.junit.jupiter.api.Test;

class VModPlusTest {

    @Test
    void registersAnItemForEachLoadedModOnlyWithVmod() {
        SchemCompatObj.INSTANCE.getItems().clear();
        ModList.get().setLoaded("the_vmod", "crusty_chunks", "valkyrien_warium", "mekanism", "computercraft");
        new VModPlus();
        assertEquals(List.of("crusty_chunks", "valkyrien_warium", "mekanism", "computercraft"),
                List.copyOf(SchemCompatObj.INSTANCE.getItems().keySet()));

        SchemCompatObj.INSTANCE.getItems().clear();
        ModList.get().setLoaded("crusty_chunks", "valkyrien_warium", "mekanism", "computercraft");
        new VModPlus();
        assertTrue(SchemCompatObj.INSTANCE.getItems().isEmpty());
    }
}
