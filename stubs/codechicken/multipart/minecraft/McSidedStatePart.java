// Stand-in for CB Multipart's McSidedStatePart: a vanilla state part hanging on one side of its cell.
package codechicken.multipart.minecraft;

import codechicken.multipart.api.part.SlottedPart;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class McSidedStatePart extends McStatePart implements SlottedPart {
    public McSidedStatePart(ResourceLocation typeId) {
        super(typeId);
    }

    /** The side the part hangs on: read from the attach face and facing of its state, down when it has neither. */
    public Direction getSide() {
        if (state.hasProperty(BlockStateProperties.ATTACH_FACE)) {
            var face = state.getValue(BlockStateProperties.ATTACH_FACE);
            if (face == AttachFace.FLOOR) return Direction.DOWN;
            if (face == AttachFace.CEILING) return Direction.UP;
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
        }
        return Direction.DOWN;
    }

    @Override
    public int getSlotMask() {
        return 1 << getSide().get3DDataValue();
    }
}
