/*
 * Keeps ProjectRed connectable tiles linked to their neighbours after a move: once a block entity
 * has been transferred, afterTransfer asks it to recompute its external connections, and its saved
 * data is left as captured.
 */
package lu.zendarix.matter_manipulator.common.integration.projectred;

import lu.zendarix.matter_manipulator.api.BlockIntegration;
import lu.zendarix.matter_manipulator.api.IntegrationContext;

import mrtjp.projectred.core.block.ProjectRedBlock;
import mrtjp.projectred.core.tile.IConnectableBlockEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/// Refreshes the external connections of ProjectRed connectable tiles after a move
final class ConnectableBlockIntegration implements BlockIntegration {
    static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("projectred_core", "connections");

    static boolean isProjectRedBlock(BlockState state) {
        return state.getBlock() instanceof ProjectRedBlock;
    }

    @Override
    public void afterTransfer(IntegrationContext.Transferred context) {
        // The instanceof check also skips a missing block entity or any tile that is not
        // connectable.
        if (context.blockEntity() instanceof IConnectableBlockEntity pipe) pipe.updateExternals();
    }

    @Override
    public boolean transformsBlockEntity(BlockState state) {
        // Saved tile data is never rewritten here, because connections are rebuilt only after the
        // transfer.
        return false;
    }
}
