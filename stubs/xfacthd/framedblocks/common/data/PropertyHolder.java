// Stand-in for FramedBlocks' PropertyHolder: only what this mod calls.
package xfacthd.framedblocks.common.data;

import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import xfacthd.framedblocks.common.data.property.NullableDirection;

public final class PropertyHolder {
    /** The collapsed face of a collapsible block, or none. */
    public static final EnumProperty<NullableDirection> NULLABLE_FACE = EnumProperty.create("nullable_face", NullableDirection.class);
    public static final BooleanProperty ROTATE_SPLIT_LINE = BooleanProperty.create("rotate_split_line");
    /** Faces of a collapsible copycat block that are full, as a mask by direction ordinal. */
    public static final IntegerProperty SOLID_FACES = IntegerProperty.create("solid_faces", 0, 63);
    /** Frame the copycat face offsets are stored in. */
    public static final EnumProperty<Rotation> COPYCAT_ROTATION = EnumProperty.create("copycat_rotation", Rotation.class);

    private PropertyHolder() {
    }
}
