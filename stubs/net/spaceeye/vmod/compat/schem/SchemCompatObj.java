// Stand-in for the copy/paste mod's SchemCompatObj (host: the_vmod), only what vmodplus and its
// example call.
package net.spaceeye.vmod.compat.schem;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the compat items, each under its mod id, for the copy/paste flow to call.
 */
public class SchemCompatObj {

    public static final SchemCompatObj INSTANCE = new SchemCompatObj();

    private static final Logger LOGGER = LogManager.getLogger("the_vmod");

    private final Map<String, SchemCompatItem> items = new LinkedHashMap<>();

    /** Creates the item and keeps it under modId; a supplier that throws is logged and skipped. */
    public void safeAdd(String modId, Function0<? extends SchemCompatItem> supplier) {
        try {
            items.put(modId, supplier.invoke());
        } catch (Throwable t) {
            LOGGER.warn("failed to add schem compat for " + modId, t);
        }
    }

    /** The items by mod id, in the order they were added. */
    public Map<String, SchemCompatItem> getItems() { return items; }
}
