/*
 * When a multipart block is removed and drops are being collected, each part that holds a
 * pneumatic transport has copies of all its buffered item stacks sent to the drop sink, and then
 * every payload is removed from that transport. Block entity data is never transformed by this
 * integration, so only the removal hook does any work.
 */
package lu.zendarix.matter_manipulator.common.integration.projectred;

import codechicken.multipart.api.part.MultiPart;
import codechicken.multipart.block.TileMultipart;

import lu.zendarix.matter_manipulator.api.BlockIntegration;
import lu.zendarix.matter_manipulator.api.IntegrationContext;

import mrtjp.projectred.expansion.pneumatics.PneumaticTransport;
import mrtjp.projectred.expansion.pneumatics.PneumaticTransportContainer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Drops the items buffered in pneumatic tubes when their multipart is removed
 * with drops collected, and empties the tubes.
 */
final class PneumaticTubeIntegration implements BlockIntegration {

    static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("projectred_expansion", "tube_contents");

    @Override
    public boolean transformsBlockEntity(BlockState state) {
        return false;
    }

    @Override
    public void beforeRemove(IntegrationContext.Removal context) {
        if (!context.collectDrops() || !(context.blockEntity() instanceof TileMultipart tile)) return;
        for (MultiPart part : tile.getPartList()) {
            if (!(part instanceof PneumaticTransportContainer container)) continue;
            PneumaticTransport transport = container.getPneumaticTransport();
            // The payloads are read here, before they are cleared on the next line; clearing first
            // would leave nothing to drop.
            transport.getPayloads().forEach(payload -> context.dropSink().accept(payload.getItemStack().copy()));
            transport.removePayloadsConditionally(payload -> true);
        }
    }
}
