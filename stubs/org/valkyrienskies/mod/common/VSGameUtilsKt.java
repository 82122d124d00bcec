// Stand-in for Valkyrien Skies' VSGameUtilsKt (host: Valkyrien Skies), only what vmodplus calls.
package org.valkyrienskies.mod.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.valkyrienskies.core.api.ships.ServerShip;

public class VSGameUtilsKt {

    /** The ship in that level whose chunk claim holds the position, or null. */
    public static ServerShip getShipManagingPos(ServerLevel level, BlockPos pos) {
        for (ServerShip ship : level.getShips()) {
            if (ship.claimsChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return ship;
        }
        return null;
    }
}
