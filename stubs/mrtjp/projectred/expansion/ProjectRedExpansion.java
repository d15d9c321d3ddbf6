// Stand-in for ProjectRed Expansion's content: the pneumatic tube and the frame motor.
package mrtjp.projectred.expansion;

import codechicken.multipart.api.MultipartType;
import codechicken.multipart.init.MultiPartRegistries;

import mrtjp.projectred.expansion.block.FrameMotorBlock;
import mrtjp.projectred.expansion.part.PneumaticTubePart;
import mrtjp.projectred.expansion.tile.FrameMotorBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ProjectRedExpansion {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "projectred_expansion");
    private static final DeferredRegister<BlockEntityType<?>> TILES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "projectred_expansion");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("projectred_expansion");

    public static final DeferredHolder<Block, FrameMotorBlock> FRAME_MOTOR = BLOCKS.register("frame_motor", FrameMotorBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FrameMotorBlockEntity>> FRAME_MOTOR_TILE =
        TILES.register("frame_motor", () -> BlockEntityType.Builder.of(FrameMotorBlockEntity::new, FRAME_MOTOR.get()).build(null));
    public static final DeferredItem<Item> FRAME_MOTOR_ITEM =
        ITEMS.register("frame_motor", () -> new BlockItem(FRAME_MOTOR.get(), new Item.Properties()));

    public static final DeferredItem<Item> PNEUMATIC_TUBE = ITEMS.register("pneumatic_tube", () -> new Item(new Item.Properties()));
    public static final MultipartType<PneumaticTubePart> PNEUMATIC_TUBE_PART = MultiPartRegistries.register(
        ResourceLocation.fromNamespaceAndPath("projectred_expansion", "pneumatic_tube"), tag -> new PneumaticTubePart());

    /** Registers the content on the mod bus, as the mod does when it loads. */
    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        TILES.register(modBus);
        ITEMS.register(modBus);
    }
}
