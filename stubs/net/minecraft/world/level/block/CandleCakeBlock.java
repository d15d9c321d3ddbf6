// Stand-in for Minecraft's CandleCakeBlock: a cake with one kind of candle, only what this mod calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CandleCakeBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    private static final Map<CandleBlock, CandleCakeBlock> BY_CANDLE = new HashMap<>();

    public CandleCakeBlock(Block candle, BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
        // A candle that is not a CandleBlock is skipped here, while the game casts it and so
        // throws.
        if (candle instanceof CandleBlock candleBlock) BY_CANDLE.put(candleBlock, this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    public static BlockState byCandle(CandleBlock candle) {
        return BY_CANDLE.get(candle).defaultBlockState();
    }
}
