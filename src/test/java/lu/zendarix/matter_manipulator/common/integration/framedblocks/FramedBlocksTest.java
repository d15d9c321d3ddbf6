/*
 * Tests copy-paste of FramedBlocks blocks with the matter manipulator. It covers camos paid for
 * with items, quarter turns and upside-down mirroring of shapes, swapped double-block halves,
 * collapsible offsets, owners of ownable blocks, and camos or intangibility that the tool refuses.
 * Each test builds a source row, gives the player exactly the items chosen for the case, and
 * pastes. It then reads the result back through three helpers: framed for the block entity, camo
 * for a camo state, and leftovers for what the player still holds besides the tool. The leftovers
 * list shows which items were spent and which were returned.
 */
package lu.zendarix.matter_manipulator.common.integration.framedblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import lu.zendarix.matter_manipulator.common.integration.Play;
import lu.zendarix.matter_manipulator.common.registry.ModItems;
import lu.zendarix.matter_manipulator.common.localization.MMKey;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.api.block.blockentity.FramedDoubleBlockEntity;
import xfacthd.framedblocks.api.camo.block.BlockCamoContainer;
import xfacthd.framedblocks.common.FBContent;
import xfacthd.framedblocks.common.blockentity.doubled.slab.FramedAdjustableDoubleBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedCollapsibleBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedOwnableBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedStorageBlockEntity;
import xfacthd.framedblocks.common.data.PropertyHolder;
import xfacthd.framedblocks.common.data.camo.fluid.FluidCamoContainer;
import xfacthd.framedblocks.common.data.property.NullableDirection;

class FramedBlocksTest {
    @Test
    void copyPaysCamosTurnsAndMirrorsShapesSetsTheOwnerAndReturnsReplacedContents() {
        try (Play play = new Play(false)) {
            // Source row along +x: a glowing stone-camo cube, a planks/iron double slab, a
            // collapsible block facing UP, an ownable glass-camo cube, and a water-camo cube.
            BlockPos a = new BlockPos(5300, 100, 0);
            play.host.setBlock(a, FBContent.BLOCK_FRAMED_CUBE.get().defaultBlockState());
            play.host.setBlock(a.offset(1, 0, 0), FBContent.BLOCK_FRAMED_DOUBLE_SLAB.get().defaultBlockState());
            play.host.setBlock(a.offset(2, 0, 0), FBContent.BLOCK_FRAMED_COLLAPSIBLE_BLOCK.get().defaultBlockState()
                    .setValue(PropertyHolder.NULLABLE_FACE, NullableDirection.UP));
            play.host.setBlock(a.offset(3, 0, 0), FBContent.BLOCK_FRAMED_OWNABLE_CUBE.get().defaultBlockState());
            play.host.setBlock(a.offset(4, 0, 0), FBContent.BLOCK_FRAMED_CUBE.get().defaultBlockState());
            framed(play, a).setCamo(new BlockCamoContainer(Blocks.STONE.defaultBlockState()), false);
            framed(play, a).setGlowing(true);
            framed(play, a.offset(1, 0, 0)).setCamo(new BlockCamoContainer(Blocks.OAK_PLANKS.defaultBlockState()), false);
            framed(play, a.offset(1, 0, 0)).setCamo(new BlockCamoContainer(Blocks.IRON_BLOCK.defaultBlockState()), true);
            ((FramedCollapsibleBlockEntity) framed(play, a.offset(2, 0, 0))).setPackedOffsets(5);
            ((FramedOwnableBlockEntity) framed(play, a.offset(3, 0, 0))).setOwner(UUID.randomUUID(), false);
            framed(play, a.offset(3, 0, 0)).setCamo(new BlockCamoContainer(Blocks.GLASS.defaultBlockState()), false);
            framed(play, a.offset(4, 0, 0)).setCamo(new FluidCamoContainer(Fluids.WATER.defaultFluidState()), false);
            BlockPos ground = new BlockPos(5310, 99, 0);
            play.host.setBlock(ground, Blocks.STONE.defaultBlockState());
            // This chest sits where the ownable cube lands. c is (5310, 100, -2), and the ownable
            // cube at c + (0, 0, 3) reaches (5310, 100, 1). Its 3 diamonds must come back to the
            // player.
            BlockPos chest = new BlockPos(5310, 100, 1);
            play.host.setBlock(chest, FBContent.BLOCK_FRAMED_CHEST.get().defaultBlockState());
            ((FramedStorageBlockEntity) framed(play, chest)).setItem(4, new ItemStack(Items.DIAMOND, 3));
            // Two framed cubes for the two cube copies. One is left over because the water-camo
            // cube is skipped. No glowstone is given, so the glow cannot be paid for.
            play.host.give(new ItemStack(FBContent.BLOCK_FRAMED_CUBE.get(), 2));
            play.host.give(new ItemStack(Blocks.STONE));
            // Two framed slabs pay for the double slab.
            play.host.give(new ItemStack(FBContent.BLOCK_FRAMED_SLAB.get(), 2));
            play.host.give(new ItemStack(Blocks.OAK_PLANKS));
            play.host.give(new ItemStack(Blocks.IRON_BLOCK));
            play.host.give(new ItemStack(FBContent.BLOCK_FRAMED_COLLAPSIBLE_BLOCK.get()));
            play.host.give(new ItemStack(FBContent.BLOCK_FRAMED_OWNABLE_CUBE.get()));
            play.host.give(new ItemStack(Blocks.GLASS));

            play.ctrl(MMKey.COPY);
            play.mark(a, a.offset(4, 0, 0));
            // A quarter turn about Y, so the x row lands along z, followed by a mirror that flips
            // the shapes upside down.
            play.press(MMKey.ROTATE_Y);
            play.press(MMKey.MIRROR_Y);
            play.press(MMKey.CYCLE_REMOVE);
            play.press(MMKey.CYCLE_REMOVE);
            play.paste(ground);
            // The water camo can't be paid for, so its cube is left out; the glowstone the player lacks is left off.
            assertEquals(List.of("Skipped 1 source blocks that cannot be reproduced by placement: 1 x its fluid camo cannot be paid for with items.",
                    "Missing copied components: 1x item.minecraft.glowstone_dust"), play.messages().stream()
                    .filter(line -> line.startsWith("Skipped 1 source") || line.startsWith("Missing")).toList());
            // With the turn, the five copies occupy c + (0, 0, 0) to c + (0, 0, 4).
            BlockPos c = new BlockPos(5310, 100, -2);
            // Glowing comes out false because no glowstone was given.
            assertEquals(List.of(Blocks.STONE.defaultBlockState(), false), List.of(camo(play, c, false), framed(play, c).isGlowing()));
            // Mirrored upside down, the double slab's halves trade camos and the collapsed face turns down.
            assertEquals(List.of(Blocks.IRON_BLOCK.defaultBlockState(), Blocks.OAK_PLANKS.defaultBlockState()),
                    List.of(camo(play, c.offset(0, 0, 1), false), camo(play, c.offset(0, 0, 1), true)));
            assertEquals(NullableDirection.DOWN, play.host.block(c.offset(0, 0, 2)).getValue(PropertyHolder.NULLABLE_FACE));
            assertEquals(5 << 10, ((FramedCollapsibleBlockEntity) framed(play, c.offset(0, 0, 2))).getPackedOffsets());
            // The chest position now holds the ownable cube, owned by the player instead of the
            // random UUID.
            assertEquals(play.host.player().getUUID(), ((FramedOwnableBlockEntity) framed(play, chest)).getOwner());
            // c + (0, 0, 4) stays air because the water-camo cube was skipped.
            assertTrue(play.host.block(c.offset(0, 0, 4)).isAir());
            // Everything given was spent but the water-camo cube; the replaced chest came back with its diamonds.
            assertEquals(List.of("1 framedblocks:framed_cube", "1 framedblocks:framed_chest", "3 minecraft:diamond"), leftovers(play));
        }
    }

    /** Mirrored upside down: checkered and adjustable halves trade camos; what the server or FramedBlocks won't allow is left off. */
    @Test
    void mirrorSwapsHalvesAndDisallowedIntangibilityOrFramedCamoIsLeftOffUnpaid() {
        // Source row along +x: a checkered cube (stone and planks), an adjustable double slab
        // (iron and gold, first height 4), an intangible glass-camo cube, and a cube whose camo is
        // itself a framed slab.
        try (Play play = new Play(false)) {
            BlockPos a = new BlockPos(5350, 100, 0);
            play.host.setBlock(a, FBContent.BLOCK_FRAMED_CHECKERED_CUBE.get().defaultBlockState());
            play.host.setBlock(a.offset(1, 0, 0), FBContent.BLOCK_FRAMED_ADJ_DOUBLE_SLAB.get().defaultBlockState());
            play.host.setBlock(a.offset(2, 0, 0), FBContent.BLOCK_FRAMED_CUBE.get().defaultBlockState());
            play.host.setBlock(a.offset(3, 0, 0), FBContent.BLOCK_FRAMED_CUBE.get().defaultBlockState());
            framed(play, a).setCamo(new BlockCamoContainer(Blocks.STONE.defaultBlockState()), false);
            framed(play, a).setCamo(new BlockCamoContainer(Blocks.OAK_PLANKS.defaultBlockState()), true);
            framed(play, a.offset(1, 0, 0)).setCamo(new BlockCamoContainer(Blocks.IRON_BLOCK.defaultBlockState()), false);
            framed(play, a.offset(1, 0, 0)).setCamo(new BlockCamoContainer(Blocks.GOLD_BLOCK.defaultBlockState()), true);
            ((FramedAdjustableDoubleBlockEntity) framed(play, a.offset(1, 0, 0))).setFirstHeight(4);
            framed(play, a.offset(2, 0, 0)).setCamo(new BlockCamoContainer(Blocks.GLASS.defaultBlockState()), false);
            framed(play, a.offset(2, 0, 0)).setIntangible(true);
            framed(play, a.offset(3, 0, 0)).setCamo(new BlockCamoContainer(FBContent.BLOCK_FRAMED_SLAB.get().defaultBlockState()), false);
            BlockPos ground = new BlockPos(5360, 99, 0);
            play.host.setBlock(ground, Blocks.STONE.defaultBlockState());
            // One item per block and camo, including a framed slab for the framed-slab camo, which
            // must stay unspent when that camo is refused.
            for (var item : List.of(FBContent.BLOCK_FRAMED_CHECKERED_CUBE.get(), Blocks.STONE, Blocks.OAK_PLANKS, FBContent.BLOCK_FRAMED_ADJ_DOUBLE_SLAB.get(),
                    Blocks.IRON_BLOCK, Blocks.GOLD_BLOCK, FBContent.BLOCK_FRAMED_CUBE.get(), FBContent.BLOCK_FRAMED_CUBE.get(), Blocks.GLASS, FBContent.BLOCK_FRAMED_SLAB.get())) {
                play.host.give(new ItemStack(item));
            }
            // Phantom paste, the item for intangibility, is also expected to stay unspent.
            play.host.give(new ItemStack(FBContent.ITEM_PHANTOM_PASTE.get()));

            play.ctrl(MMKey.COPY);
            play.mark(a, a.offset(3, 0, 0));
            play.press(MMKey.MIRROR_Y);
            play.paste(ground);
            // With no turn the row stays along x, starting at (5359, 100, 0).
            BlockPos c = new BlockPos(5359, 100, 0);
            assertEquals(List.of(Blocks.OAK_PLANKS.defaultBlockState(), Blocks.STONE.defaultBlockState()), List.of(camo(play, c, false), camo(play, c, true)));
            assertEquals(List.of(Blocks.GOLD_BLOCK.defaultBlockState(), Blocks.IRON_BLOCK.defaultBlockState(), 12),
                    List.of(camo(play, c.offset(1, 0, 0), false), camo(play, c.offset(1, 0, 0), true),
                            ((FramedAdjustableDoubleBlockEntity) framed(play, c.offset(1, 0, 0))).getFirstHeight()));
            // Intangibility is off on this server and a framed block can't be a camo: both are left off, unpaid.
            assertEquals(List.of(Blocks.GLASS.defaultBlockState(), false), List.of(camo(play, c.offset(2, 0, 0), false), framed(play, c.offset(2, 0, 0)).isMarkedIntangible()));
            assertTrue(framed(play, c.offset(3, 0, 0)).getCamo().isEmpty());
            // The two unspent items, the framed slab and the phantom paste, are all that remain.
            assertEquals(List.of("1 framedblocks:framed_slab", "1 framedblocks:phantom_paste"), leftovers(play));
        }
    }

    /** What the player holds besides the tool. */
    private static List<String> leftovers(Play play) {
        // Skips empty slots and the MKIII tool; ItemStack.toString gives count then id, as in the
        // expected strings.
        return play.host.player().getInventory().items.stream().filter(stack -> !stack.isEmpty() && !stack.is(ModItems.MKIII.get()))
                .map(ItemStack::toString).toList();
    }

    private static BlockState camo(Play play, BlockPos pos, boolean second) {
        FramedBlockEntity framed = framed(play, pos);
        // The second camo is read only through FramedDoubleBlockEntity, so passing true for a
        // single block fails the cast; each camo is assumed to be a BlockCamoContainer.
        return ((BlockCamoContainer) (second ? ((FramedDoubleBlockEntity) framed).getCamoTwo() : framed.getCamo())).getState();
    }

    private static FramedBlockEntity framed(Play play, BlockPos pos) {
        return (FramedBlockEntity) play.host.level().getBlockEntity(pos);
    }
}
