// Stand-in for LittleTiles' StructureDirectionalField: only what this mod calls.
package team.creative.littletiles.common.structure.directional;

import net.minecraft.nbt.CompoundTag;

import team.creative.creativecore.common.util.math.base.Axis;
import team.creative.creativecore.common.util.math.base.Facing;
import team.creative.creativecore.common.util.math.matrix.Matrix3;
import team.creative.littletiles.common.grid.LittleGrid;
import team.creative.littletiles.common.math.vec.LittleVec;

/** A saved structure field that turns with the structure: a facing, an axis or a grid point. */
public class StructureDirectionalField {
    public enum Kind {
        /** Saved as the Facing ordinal. */
        FACING,
        /** Saved as the Axis ordinal. */
        AXIS,
        /** Saved as an int array {x, y, z} in grid steps. */
        VEC
    }

    public final String saveKey;
    public final Kind kind;

    public StructureDirectionalField(String saveKey, Kind kind) {
        this.saveKey = saveKey;
        this.kind = kind;
    }

    /** Reads the field's value from the structure data. */
    public Object createTemporary(CompoundTag structure) {
        return switch (kind) {
            case FACING -> Facing.values()[structure.getInt(saveKey)];
            case AXIS -> Axis.values()[structure.getInt(saveKey)];
            case VEC -> {
                var array = structure.getIntArray(saveKey);
                if (array.length != 3) throw new IllegalStateException("Invalid LittleTiles vector " + saveKey);
                yield new LittleVec(array[0], array[1], array[2]);
            }
        };
    }

    /** Turns a value read by {@link #createTemporary}; the centre is in doubled grid steps. */
    public Object transform(Object value, LittleGrid grid, Matrix3 matrix, LittleVec doubledCenter) {
        return switch (kind) {
            case FACING -> ((Facing) value).transform(matrix);
            case AXIS -> {
                var axis = (Axis) value;
                var turned = Facing.get(axis == Axis.X ? 1 : 0, axis == Axis.Y ? 1 : 0, axis == Axis.Z ? 1 : 0).transform(matrix);
                yield Axis.get(turned);
            }
            case VEC -> {
                var vec = (LittleVec) value;
                var turned = new LittleVec(vec.x, vec.y, vec.z);
                turned.transform(matrix, doubledCenter);
                yield turned;
            }
        };
    }

    public void save(CompoundTag structure, Object value) {
        switch (kind) {
            case FACING -> structure.putInt(saveKey, ((Facing) value).ordinal());
            case AXIS -> structure.putInt(saveKey, ((Axis) value).ordinal());
            case VEC -> structure.putIntArray(saveKey, ((LittleVec) value).getArray());
        }
    }
}
