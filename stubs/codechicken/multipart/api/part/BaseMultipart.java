// Stand-in for CB Multipart's BaseMultipart: a part that remembers its tile.
package codechicken.multipart.api.part;

import codechicken.multipart.block.TileMultipart;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public abstract class BaseMultipart implements MultiPart {
    private @Nullable TileMultipart tile;

    @Override
    public TileMultipart tile() {
        if (tile == null) throw new IllegalStateException("The part is in no tile");
        return tile;
    }

    @Override
    public boolean hasTile() {
        return tile != null;
    }

    @Override
    public void bind(TileMultipart tile) {
        this.tile = tile;
    }

    /** A span in sixteenths, from 'from' to 'to' on each axis: lows and highs by axis (x, y, z). */
    protected static double[][] span(double from, double to) {
        return new double[][] {{from, from, from}, {to, to, to}};
    }

    /** Lays the span against the face of a side (D, U, N, S, W, E), 'depth' deep on that side's axis. */
    protected static double[][] against(double[][] span, int side, double depth) {
        var direction = Direction.from3DDataValue(side);
        int axis = direction.getAxis().ordinal();
        boolean low = direction.getAxisDirection() == Direction.AxisDirection.NEGATIVE;
        span[0][axis] = low ? 0 : 16 - depth;
        span[1][axis] = low ? depth : 16;
        return span;
    }

    protected static VoxelShape box(double[][] span) {
        return Block.box(span[0][0], span[0][1], span[0][2], span[1][0], span[1][1], span[1][2]);
    }
}
