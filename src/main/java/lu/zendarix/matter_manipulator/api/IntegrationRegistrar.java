package lu.zendarix.matter_manipulator.api;

import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registration sink supplied to the registration callback.
 *
 * <p>Every call registers one integration under its {@link ResourceLocation ID} and binds it
 * to a set of blocks or a state predicate where applicable.</p>
 */
public interface IntegrationRegistrar {
    /** Registers a block integration for blocks. */
    void block(ResourceLocation id, BlockIntegration integration, Block... blocks);

    /** Registers a block integration for matching states. */
    void block(ResourceLocation id, BlockIntegration integration, Predicate<BlockState> predicate);

    /** Registers a cable integration for blocks. */
    void cable(ResourceLocation id, CableIntegration integration, Block... blocks);

    /** Registers a cable integration for matching states. */
    void cable(ResourceLocation id, CableIntegration integration, Predicate<BlockState> predicate);

    /** Registers a placement cost integration for blocks. */
    void placementCost(ResourceLocation id, PlacementCostIntegration integration, Block... blocks);

    /** Registers a placement cost integration for matching states. */
    void placementCost(ResourceLocation id, PlacementCostIntegration integration, Predicate<BlockState> predicate);

    /** Adds an item storage source. */
    void storage(ResourceLocation id, ItemStorageIntegration integration);

    /** Adds a crafting request source. */
    void crafting(ResourceLocation id, CraftingIntegration integration);
}
