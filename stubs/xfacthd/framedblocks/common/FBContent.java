// Stand-in for FramedBlocks' FBContent: only what this mod calls, plus the blocks, items and block entity types a run places.
package xfacthd.framedblocks.common;

import java.util.Arrays;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.api.block.blockentity.FramedDoubleBlockEntity;
import xfacthd.framedblocks.common.block.FramedBlock;
import xfacthd.framedblocks.common.block.cube.FramedCollapsibleBlock;
import xfacthd.framedblocks.common.block.cube.FramedCollapsibleCopycatBlock;
import xfacthd.framedblocks.common.block.slab.FramedAdjustableDoubleBlock;
import xfacthd.framedblocks.common.block.slab.FramedAdjustableDoubleSlabBlock;
import xfacthd.framedblocks.common.block.slab.FramedCheckeredCubeBlock;
import xfacthd.framedblocks.common.block.slab.FramedCheckeredPanelBlock;
import xfacthd.framedblocks.common.block.slab.FramedCheckeredSlabBlock;
import xfacthd.framedblocks.common.block.slab.FramedDoubleSlabBlock;
import xfacthd.framedblocks.common.blockentity.doubled.slab.FramedAdjustableDoubleBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedChiseledBookshelfBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedCollapsibleBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedCollapsibleCopycatBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedFlowerPotBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedOwnableBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedStorageBlockEntity;
import xfacthd.framedblocks.common.data.BlockType;

/** Registered on the mod bus by {@link #init} when a run has FramedBlocks loaded. */
public final class FBContent {
    private static final String MOD_ID = "framedblocks";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BE_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    /**
     * Only this handful of framed blocks is registered in this stub, each with one plain block
     * item, while FramedBlocks itself registers a far larger set of framed block types.
     */
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_CUBE = block(BlockType.FRAMED_CUBE, FramedBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_SLAB = block(BlockType.FRAMED_SLAB, FramedBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_PANEL = block(BlockType.FRAMED_PANEL, FramedBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_DOUBLE_SLAB = block(BlockType.FRAMED_DOUBLE_SLAB, FramedDoubleSlabBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_DOUBLE_PANEL = block(BlockType.FRAMED_DOUBLE_PANEL, FramedBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_ADJ_DOUBLE_SLAB = block(BlockType.FRAMED_ADJ_DOUBLE_SLAB, FramedAdjustableDoubleSlabBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_ADJ_DOUBLE_PANEL = block(BlockType.FRAMED_ADJ_DOUBLE_PANEL, FramedAdjustableDoubleBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_ADJ_DOUBLE_COPYCAT_SLAB = block(BlockType.FRAMED_ADJ_DOUBLE_COPYCAT_SLAB, FramedAdjustableDoubleSlabBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_ADJ_DOUBLE_COPYCAT_PANEL = block(BlockType.FRAMED_ADJ_DOUBLE_COPYCAT_PANEL, FramedAdjustableDoubleBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_CHECKERED_CUBE = block(BlockType.FRAMED_CHECKERED_CUBE, FramedCheckeredCubeBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_CHECKERED_SLAB = block(BlockType.FRAMED_CHECKERED_SLAB, FramedCheckeredSlabBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_CHECKERED_PANEL = block(BlockType.FRAMED_CHECKERED_PANEL, FramedCheckeredPanelBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_COLLAPSIBLE_BLOCK = block(BlockType.FRAMED_COLLAPSIBLE_BLOCK, FramedCollapsibleBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_COLLAPSIBLE_COPYCAT_BLOCK = block(BlockType.FRAMED_COLLAPSIBLE_COPYCAT_BLOCK, FramedCollapsibleCopycatBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_CHEST = block(BlockType.FRAMED_CHEST, FramedBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_CHISELED_BOOKSHELF = block(BlockType.FRAMED_CHISELED_BOOKSHELF, FramedBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_FLOWER_POT = block(BlockType.FRAMED_FLOWER_POT, FramedBlock::new);
    public static final DeferredHolder<Block, Block> BLOCK_FRAMED_OWNABLE_CUBE = block(BlockType.FRAMED_OWNABLE_CUBE, FramedBlock::new);

    public static final DeferredItem<Item> ITEM_PHANTOM_PASTE = ITEMS.register("phantom_paste", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> ITEM_FRAMED_REINFORCEMENT = ITEMS.register("framed_reinforcement", () -> new Item(new Item.Properties()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FramedBlockEntity>> BE_TYPE_FRAMED_BLOCK = beType(
            "framed_tile", FramedBlockEntity::new, BLOCK_FRAMED_CUBE, BLOCK_FRAMED_SLAB, BLOCK_FRAMED_PANEL);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FramedDoubleBlockEntity>> BE_TYPE_DOUBLE_FRAMED_BLOCK = beType(
            "double_framed_tile", FramedDoubleBlockEntity::new, BLOCK_FRAMED_DOUBLE_SLAB, BLOCK_FRAMED_DOUBLE_PANEL,
            BLOCK_FRAMED_CHECKERED_CUBE, BLOCK_FRAMED_CHECKERED_SLAB, BLOCK_FRAMED_CHECKERED_PANEL);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FramedAdjustableDoubleBlockEntity>> BE_TYPE_ADJ_DOUBLE_FRAMED_BLOCK = beType(
            "adjustable_double_framed_tile", FramedAdjustableDoubleBlockEntity::new, BLOCK_FRAMED_ADJ_DOUBLE_SLAB, BLOCK_FRAMED_ADJ_DOUBLE_PANEL,
            BLOCK_FRAMED_ADJ_DOUBLE_COPYCAT_SLAB, BLOCK_FRAMED_ADJ_DOUBLE_COPYCAT_PANEL);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FramedCollapsibleBlockEntity>> BE_TYPE_COLLAPSIBLE_BLOCK = beType(
            "framed_collapsible_block", FramedCollapsibleBlockEntity::new, BLOCK_FRAMED_COLLAPSIBLE_BLOCK);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FramedCollapsibleCopycatBlockEntity>> BE_TYPE_COLLAPSIBLE_COPYCAT_BLOCK = beType(
            "framed_collapsible_copycat_block", FramedCollapsibleCopycatBlockEntity::new, BLOCK_FRAMED_COLLAPSIBLE_COPYCAT_BLOCK);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FramedStorageBlockEntity>> BE_TYPE_FRAMED_STORAGE = beType(
            "framed_chest", FramedStorageBlockEntity::new, BLOCK_FRAMED_CHEST);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FramedChiseledBookshelfBlockEntity>> BE_TYPE_CHISELED_BOOKSHELF = beType(
            "framed_chiseled_bookshelf", FramedChiseledBookshelfBlockEntity::new, BLOCK_FRAMED_CHISELED_BOOKSHELF);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FramedFlowerPotBlockEntity>> BE_TYPE_FLOWER_POT = beType(
            "framed_flower_pot", FramedFlowerPotBlockEntity::new, BLOCK_FRAMED_FLOWER_POT);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FramedOwnableBlockEntity>> BE_TYPE_OWNABLE_BLOCK = beType(
            "framed_ownable_cube", FramedOwnableBlockEntity::new, BLOCK_FRAMED_OWNABLE_CUBE);

    private FBContent() {
    }

    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BE_TYPES.register(modBus);
    }

    /** Registers a block under its type's name, with a block item of the same name. */
    private static DeferredHolder<Block, Block> block(BlockType type, Function<BlockType, Block> factory) {
        DeferredHolder<Block, Block> block = BLOCKS.register(type.getName(), () -> factory.apply(type));
        ITEMS.register(type.getName(), () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    @SafeVarargs
    private static <T extends BlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<T>> beType(
            String name, BlockEntityType.BlockEntitySupplier<T> factory, DeferredHolder<Block, Block>... blocks) {
        return BE_TYPES.register(name, () -> BlockEntityType.Builder.of(factory,
                Arrays.stream(blocks).map(DeferredHolder::get).toArray(Block[]::new)).build(null));
    }
}
