// Stand-in for Mekanism's Transmitter (host: Mekanism), only what vmodplus and its example call.
package mekanism.common.content.network.transmitter;

/**
 * A transmitter; it is an orphan until it joins a network, which never happens here.
 */
public class Transmitter<ACCEPTOR, NETWORK, TRANSMITTER> {

    private int connectionRefreshes = 0;

    /**
     * Fixed true; Mekanism's varies.
     */
    public boolean isOrphan() { return true; }

    /** Records the refresh. */
    public void refreshConnections() { connectionRefreshes++; }

    public int getConnectionRefreshes() { return connectionRefreshes; }
}
