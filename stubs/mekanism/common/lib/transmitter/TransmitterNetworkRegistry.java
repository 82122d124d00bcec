// Stand-in for Mekanism's TransmitterNetworkRegistry (host: Mekanism), only what vmodplus and its
// example call.
package mekanism.common.lib.transmitter;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import mekanism.common.content.network.transmitter.Transmitter;

/**
 * Keeps the orphan transmitters that are to be joined into networks.
 */
public class TransmitterNetworkRegistry {

    private static final Set<Transmitter<?, ?, ?>> ORPHANS = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void registerOrphanTransmitter(Transmitter<?, ?, ?> transmitter) { ORPHANS.add(transmitter); }

    public static boolean isOrphanRegistered(Transmitter<?, ?, ?> transmitter) { return ORPHANS.contains(transmitter); }
}
