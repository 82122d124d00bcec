/*
 * Hooks VMod+ into VMod's schematic copy/paste by adding one compat handler per supported mod to
 * SchemCompatObj, each keyed by that mod's id. The constructor stops at once if VMod is not
 * loaded. Otherwise it checks each optional mod and registers a handler only for those present,
 * logging either way. Both Warium variants use the same data-link handler, told apart by the name
 * passed in.
 */
package org.seldeza.vmodplus;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.spaceeye.vmod.compat.schem.SchemCompatObj;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.seldeza.vmodplus.compat.cctweaked.CCTweakedComputerFilesCompat;
import org.seldeza.vmodplus.compat.mekanism.MekanismTransmitterReconnectCompat;
import org.seldeza.vmodplus.compat.warium.PersistentDataLinkCompat;

/**
 * addon entrypoint; optional per-mod compat for vmod copies.
 */

@Mod(VModPlus.MODID)
public class VModPlus {

    public static final String MODID = "vmodplus";
    public static final Logger LOGGER = LogManager.getLogger("VMod+");

    /**
     * these ids are used both for the ModList check and as the key given to safeAdd.
     */
    private static final String VMOD_ID = "the_vmod";
    private static final String WARIUM_ID = "crusty_chunks";  
    private static final String WARIUM_VS_ID = "valkyrien_warium";
    private static final String CCTWEAKED_ID = "computercraft";
    private static final String MEKANISM_ID = "mekanism";

    public VModPlus() {
        // returning here means SchemCompatObj and the compat classes are never touched when VMod
        // is missing.
        if (!ModList.get().isLoaded(VMOD_ID)) {
            LOGGER.info("why do you have vmod+ and no vmod??");
            return;
        }

        // set by either Warium branch, so the "arent here" line only logs when neither variant is
        // loaded.
        boolean any = false;
        if (ModList.get().isLoaded(WARIUM_ID)) {
            // safeAdd gets a supplier rather than an instance; the label passed in is the only
            // thing separating this handler from the Warium VS one.
            SchemCompatObj.INSTANCE.safeAdd(WARIUM_ID, () ->  new PersistentDataLinkCompat("Warium"));
            LOGGER.info("VMod+: warium is here");
            any = true;
        }
        if (ModList.get().isLoaded(WARIUM_VS_ID)) {
            SchemCompatObj.INSTANCE.safeAdd(WARIUM_VS_ID, () -> new PersistentDataLinkCompat("Warium_VS"));
            LOGGER.info("VMod+: warium VS is here");
            any = true;
        }
        if (!any) {
            LOGGER.info("VMod+: warium VS and warium arent here");
        }

        if (ModList.get().isLoaded(MEKANISM_ID)) {
            SchemCompatObj.INSTANCE.safeAdd(MEKANISM_ID, MekanismTransmitterReconnectCompat::new);
            LOGGER.info("VMod+: mekanism is here");
        } else { LOGGER.info("VMod+: no mekanism :("); }

        if (ModList.get().isLoaded(CCTWEAKED_ID)) {
            SchemCompatObj.INSTANCE.safeAdd(CCTWEAKED_ID, CCTweakedComputerFilesCompat::new);
            LOGGER.info("VMod+: cc tweaked is here");
        } else {
            LOGGER.info("VMod+: no cc tweaked");
        }
    }
}
