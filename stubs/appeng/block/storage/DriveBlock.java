// Stand-in for Applied Energistics 2's DriveBlock: a block with front and spin holding storage cells.
package appeng.block.storage;

import appeng.api.orientation.IOrientationStrategy;
import appeng.api.orientation.OrientationStrategies;
import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class DriveBlock extends AEBaseEntityBlock<DriveBlockEntity> {
    public DriveBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public IOrientationStrategy getOrientationStrategy() {
        return OrientationStrategies.full();
    }

    @Override
    protected BlockEntityType<DriveBlockEntity> getBlockEntityType() {
        return AEBlockEntities.DRIVE;
    }
}
