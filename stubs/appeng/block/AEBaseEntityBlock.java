// Stand-in for Applied Energistics 2's AEBaseEntityBlock: a block that makes its block entity and drops its contents when broken.
package appeng.block;

import java.util.ArrayList;

import appeng.blockentity.AEBaseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class AEBaseEntityBlock<T extends AEBaseBlockEntity> extends AEBaseBlock implements EntityBlock {
    protected AEBaseEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected abstract BlockEntityType<T> getBlockEntityType();

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    /** Breaking the block drops what its block entity holds (nothing once it was cleared). */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof AEBaseBlockEntity blockEntity) {
            var drops = new ArrayList<ItemStack>();
            blockEntity.addAdditionalDrops(level, pos, drops);
            drops.forEach(drop -> Block.popResource(level, pos, drop));
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
