// Stand-in for Applied Energistics 2's PatternProviderBlock: only what this mod calls, plus its block entity.
package appeng.block.crafting;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.core.definitions.AEBlockEntities;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class PatternProviderBlock extends AEBaseEntityBlock<PatternProviderBlockEntity> {
    public static final EnumProperty<PushDirection> PUSH_DIRECTION = EnumProperty.create("push_direction", PushDirection.class);

    public PatternProviderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(PUSH_DIRECTION, PushDirection.ALL));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(PUSH_DIRECTION);
    }

    @Override
    protected BlockEntityType<PatternProviderBlockEntity> getBlockEntityType() {
        return AEBlockEntities.PATTERN_PROVIDER;
    }
}
