package lu.zendarix.matter_manipulator.common.integration.projectred;

import codechicken.lib.vec.Rotation;

import java.util.Set;

import net.minecraft.core.Direction;

/// The `connMap` of a ProjectRed wire joined to the given neighbours
///
/// A centre wire keeps one straight connection bit per side (bit `side`). A face wire keeps its
/// straight connections in bits 4 to 7, one per rotation `r` about its side, where `r` points
/// towards `Rotation.rotateSide(side, r)`; its corner (0 to 3), internal (8 to 11) and centre (12)
/// bits stay clear, since a cable only joins the next cells.
final class WireConnections {
    private WireConnections() {}

    static int centre(Set<Direction> neighbours) {
        int mask = 0;
        for (var direction : neighbours) mask |= 1 << direction.get3DDataValue();
        return mask;
    }

    static int face(byte side, Set<Direction> neighbours) {
        int mask = 0;
        for (var direction : neighbours) {
            // A neighbour on the wire's own axis is above or below it, which a face wire cannot reach.
            int r = Rotation.rotationTo(side, direction.get3DDataValue());
            if (r >= 0) mask |= 0x10 << r;
        }
        return mask;
    }
}
