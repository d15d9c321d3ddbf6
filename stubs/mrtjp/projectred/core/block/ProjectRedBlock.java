// Stand-in for ProjectRed's ProjectRedBlock: the base of its blocks, with the side and rotation properties.
package mrtjp.projectred.core.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public abstract class ProjectRedBlock extends Block implements EntityBlock {
    /** The side the block is mounted on, 0 to 5. */
    public static final IntegerProperty SIDE = IntegerProperty.create("side", 0, 5);
    /** The quarter turn about that side, 0 to 3 (see codechicken.lib.vec.Rotation.rotateSide). */
    public static final IntegerProperty ROTATION = IntegerProperty.create("rotation", 0, 3);

    protected ProjectRedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
