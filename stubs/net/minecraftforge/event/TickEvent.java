// Stand-in for Forge's TickEvent (host: Forge), only what vmodplus and its example call.
package net.minecraftforge.event;

public class TickEvent {

    public enum Phase { START, END }

    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    /** Fired by the server at the start and at the end of every tick. */
    public static class ServerTickEvent extends TickEvent {
        public ServerTickEvent(Phase phase) {
            super(phase);
        }
    }
}
