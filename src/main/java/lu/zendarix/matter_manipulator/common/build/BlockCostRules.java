/*
 * Works out what placing a block state costs: either a list of item stacks or a reason it cannot
 * be costed. resolve runs its checks in a fixed order. It rejects air first, then states that
 * denial refuses. Next, companion sends the second half of beds, two-high blocks and piston heads
 * to a neighbour. Filled pots, candle cakes, item overrides and per-state counts come after that.
 * The nested Derived holder keeps an override map and a candle-cake-to-candle map, built once from
 * the block registry when Derived is first used.
 */
package lu.zendarix.matter_manipulator.common.build;

import static lu.zendarix.matter_manipulator.common.build.BlockCost.unsupported;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import lu.zendarix.matter_manipulator.common.build.BlockCost.Reason;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.CauldronBlock;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.EndGatewayBlock;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.PinkPetalsBlock;
import net.minecraft.world.level.block.PitcherCropBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnifferEggBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TallSeagrassBlock;
import net.minecraft.world.level.block.TurtleEggBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.PistonType;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Game facts behind block costs. */
final class BlockCostRules {
    private BlockCostRules() {}

    /**
     * Order matters here. Companion runs before the item lookup so an upper door half does not
     * charge a second door. Counting runs last. A double slab gives one stack of two slabs. A
     * respawn anchor with charge 3 gives one anchor plus three glowstone. With charge 0 it gives
     * just the anchor, because itemsOf drops a zero second count.
     */
    static BlockCost resolve(BlockState state) {
        if (state.isAir()) return unsupported(Reason.AIR);
        Reason denied = denial(state);
        if (denied != null) return unsupported(denied);
        // A non-null result is either a Companion or unsupported(INVALID_STATE) for a malformed
        // bed, and resolve returns it unchanged.
        BlockCost companion = companion(state);
        if (companion != null) return companion;

        Block block = state.getBlock();
        // A pot whose potted block is air is an empty pot and falls through to the plain item path
        // below.
        if (block instanceof FlowerPotBlock pot && pot.getPotted() != Blocks.AIR)
            return itemsOf(pot.getEmptyPot().asItem(), 1, pot.getPotted().asItem(), 1);
        if (block instanceof CandleCakeBlock) {
            // Null when the cake's candle was not registered under the minecraft namespace,
            // because only those are in the map.
            var candle = Derived.CANDLE_BY_CAKE.get(block);
            return candle == null ? unsupported(Reason.NO_ITEM)
                    : itemsOf(Items.CAKE, 1, candle.asItem(), 1);
        }

        // The override map wins over asItem, so a kelp plant segment costs one kelp.
        var item = Derived.ITEM_BY_BLOCK.getOrDefault(block, block.asItem());
        if (item == Items.AIR) return unsupported(Reason.NO_ITEM);
        // blocks placed from a bucket item have no plain item cost
        if (item instanceof SolidBucketItem) return unsupported(Reason.BUCKET_ITEM);

        int count = count(state);
        // A zero count, such as a multiface or vine state with no faces set, is reported as
        // INVALID_STATE.
        if (count <= 0) return unsupported(Reason.INVALID_STATE);
        if (block instanceof RespawnAnchorBlock) {
            return itemsOf(item, 1, Items.GLOWSTONE,
                    state.getValue(RespawnAnchorBlock.CHARGE));
        }
        return BlockCost.items(List.of(new ItemStack(item, count)));
    }

    /**
     * Returns the first matching reason, or null when the state may be costed. Only plain
     * CauldronBlock passes the cauldron check; every other AbstractCauldronBlock subclass is
     * refused. A composter passes only at level 0.
     */
    private static BlockCost.Reason denial(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof LiquidBlock || block instanceof BubbleColumnBlock) return Reason.FLUID;
        if (block instanceof BaseFireBlock) return Reason.FIRE;
        if (block instanceof NetherPortalBlock || block instanceof EndPortalBlock
                || block instanceof EndGatewayBlock) return Reason.PORTAL;
        if (block instanceof MovingPistonBlock) return Reason.MOVING_PISTON;
        if (block instanceof TallSeagrassBlock) return Reason.NO_FAITHFUL_COST;
        if (block instanceof AbstractCauldronBlock && !(block instanceof CauldronBlock)) return Reason.NO_FAITHFUL_COST;
        if (isProgressedGrowth(state)) return Reason.GROWTH_STAGE;
        if (block instanceof ComposterBlock && state.getValue(ComposterBlock.LEVEL) > 0)
            return Reason.NO_FAITHFUL_COST;
        return null;
    }

    /** True for states past their initial growth, hatch or fill stage. */
    static boolean isProgressedGrowth(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof CropBlock crop) return crop.getAge(state) > 0;
        if (block instanceof AttachedStemBlock) return true;
        if (block instanceof CaveVines) return state.getValue(CaveVines.BERRIES);
        if (block instanceof SaplingBlock) return state.getValue(SaplingBlock.STAGE) > 0;
        if (block instanceof TurtleEggBlock) return state.getValue(TurtleEggBlock.HATCH) > 0;
        if (block instanceof SnifferEggBlock) return state.getValue(SnifferEggBlock.HATCH) > 0;
        if (block instanceof BeehiveBlock) return state.getValue(BeehiveBlock.HONEY_LEVEL) > 0;
        var age = growthAge(block);
        return age != null && state.getValue(age) > 0;
    }

    /**
     * Returns the AGE property for plants that have no shared age accessor. Null means the block
     * has no growth stage, so isProgressedGrowth returns false.
     */
    private static IntegerProperty growthAge(Block block) {
        if (block instanceof PitcherCropBlock) return PitcherCropBlock.AGE;
        if (block instanceof StemBlock) return StemBlock.AGE;
        if (block instanceof NetherWartBlock) return NetherWartBlock.AGE;
        if (block instanceof CocoaBlock) return CocoaBlock.AGE;
        if (block instanceof SweetBerryBushBlock) return SweetBerryBushBlock.AGE;
        if (block instanceof CactusBlock) return CactusBlock.AGE;
        if (block instanceof SugarCaneBlock) return SugarCaneBlock.AGE;
        return null;
    }

    /**
     * Each case returns a Companion holding the direction of the neighbour that pays and a test
     * that neighbour must pass. An upper half points down to a LOWER half of the same block. A bed
     * foot points along its facing to a HEAD with the same facing. Any other state returns null.
     */
    private static BlockCost companion(BlockState state) {
        Block block = state.getBlock();
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return new BlockCost.Companion(Direction.DOWN, below -> below.is(block)
                    && below.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER);
        }
        if (state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT) {
            // Without a facing the foot cannot locate its head, so the state counts as invalid.
            if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
                return unsupported(BlockCost.Reason.INVALID_STATE);
            var facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            return new BlockCost.Companion(facing, head -> head.is(block)
                    && head.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD
                    && head.getValue(BlockStateProperties.HORIZONTAL_FACING) == facing);
        }
        if (block instanceof PistonHeadBlock) {
            Direction facing = state.getValue(PistonHeadBlock.FACING);
            // The head's TYPE picks which base block to expect, sticky or plain.
            Block base = state.getValue(PistonHeadBlock.TYPE) == PistonType.STICKY
                    ? Blocks.STICKY_PISTON : Blocks.PISTON;
            // The base sits one step behind the head. For a head facing north, the base is to the
            // south and must be an extended piston that also faces north.
            return new BlockCost.Companion(facing.getOpposite(), candidate -> candidate.is(base)
                    && candidate.getValue(PistonBaseBlock.EXTENDED)
                    && candidate.getValue(PistonBaseBlock.FACING) == facing);
        }
        return null;
    }

    /**
     * Returns how many items the state represents; 1 unless a stacking property says otherwise.
     * Three candles give 3, and a double slab gives 2. Glow lichen on the floor and one wall gives
     * 2. A vine set on north and up gives 2, because the vine direction map includes up.
     */
    private static int count(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof SlabBlock) return state.getValue(SlabBlock.TYPE) == SlabType.DOUBLE ? 2 : 1;
        if (block instanceof CandleBlock) return state.getValue(CandleBlock.CANDLES);
        if (block instanceof SeaPickleBlock) return state.getValue(SeaPickleBlock.PICKLES);
        if (block instanceof TurtleEggBlock) return state.getValue(TurtleEggBlock.EGGS);
        if (block instanceof SnowLayerBlock) return state.getValue(SnowLayerBlock.LAYERS); // layers of snow items
        if (block instanceof PinkPetalsBlock) return state.getValue(PinkPetalsBlock.AMOUNT);
        if (block instanceof MultifaceBlock) {
            int faces = 0;
            for (var direction : Direction.values()) if (MultifaceBlock.hasFace(state, direction)) faces++;
            return faces;
        }
        if (block instanceof VineBlock) {
            int faces = 0;
            for (var property : VineBlock.PROPERTY_BY_DIRECTION.values()) if (state.getValue(property)) faces++;
            return faces;
        }
        return 1;
    }

    /**
     * If either item is air the whole cost becomes NO_ITEM. The second stack is left out when its
     * count is zero or less, so an uncharged anchor costs only itself.
     */
    private static BlockCost itemsOf(Item first, int firstCount, Item second, int secondCount) {
        if (first == Items.AIR || second == Items.AIR) return unsupported(Reason.NO_ITEM);
        var items = new ArrayList<ItemStack>(2);
        items.add(new ItemStack(first, firstCount));
        if (secondCount > 0) items.add(new ItemStack(second, secondCount));
        return BlockCost.items(items);
    }

    private static final class Derived {
        /**
         * Blocks costed by a different item than the one asItem would give. The map is immutable,
         * and its keys are singleton block instances.
         */
        static final Map<Block, Item> ITEM_BY_BLOCK = Map.of(
                Blocks.KELP_PLANT, Items.KELP,
                Blocks.CAVE_VINES_PLANT, Items.GLOW_BERRIES,
                Blocks.WEEPING_VINES_PLANT, Items.WEEPING_VINES,
                Blocks.TWISTING_VINES_PLANT, Items.TWISTING_VINES,
                Blocks.BIG_DRIPLEAF_STEM, Items.BIG_DRIPLEAF,
                Blocks.BAMBOO_SAPLING, Items.BAMBOO);

        static final Map<Block, Block> CANDLE_BY_CAKE = candleByCake();

        /**
         * Walks every registered block, and for each candle in the minecraft namespace maps its
         * candle-cake block back to that candle. The result is copied into an immutable map, so
         * later registry changes do not affect it.
         */
        private static Map<Block, Block> candleByCake() {
            var map = new IdentityHashMap<Block, Block>();
            for (var entry : BuiltInRegistries.BLOCK.entrySet()) {
                Block block = entry.getValue();
                // only vanilla candles have a matching candle cake
                if (block instanceof CandleBlock candle
                        && "minecraft".equals(entry.getKey().location().getNamespace()))
                    map.put(CandleCakeBlock.byCandle(candle).getBlock(), block);
            }
            return Map.copyOf(map);
        }
    }
}
