/*
 * Registers the ProjectRed integrations. The multipart, oriented-block and connectable-block
 * integrations are always registered, while the tube and wire-cable integrations are registered
 * only when their ProjectRed module is loaded. The multipart-based ones are bound to the multipart
 * block, and the others are bound to predicates on the block.
 */
package lu.zendarix.matter_manipulator.common.integration.projectred;

import codechicken.multipart.init.CBMultipartModContent;

import lu.zendarix.matter_manipulator.api.IntegrationRegistrar;

import net.neoforged.fml.ModList;

public final class ProjectRedIntegration {

    private ProjectRedIntegration() {}

    public static void register(IntegrationRegistrar registrar) {
        registrar.block(MultipartIntegration.ID, new MultipartIntegration(),
                CBMultipartModContent.MULTIPART_BLOCK.get());
        registrar.block(OrientedBlockIntegration.ID, new OrientedBlockIntegration(),
                OrientedBlockIntegration::isOriented);
        registrar.block(ConnectableBlockIntegration.ID, new ConnectableBlockIntegration(),
                ConnectableBlockIntegration::isProjectRedBlock);
        // Tube integration uses Expansion classes, so only register it when that module is loaded.
        if (ModList.get().isLoaded("projectred_expansion")) {
            registrar.block(PneumaticTubeIntegration.ID, new PneumaticTubeIntegration(),
                    CBMultipartModContent.MULTIPART_BLOCK.get());
        }
        // Wire cables need the Transmission module.
        if (ModList.get().isLoaded("projectred_transmission")) {
            // This uses the multipart integration's ID because WireCableIntegration reads its
            // template from the payload stored under that ID.
            registrar.cable(MultipartIntegration.ID, new WireCableIntegration(),
                    CBMultipartModContent.MULTIPART_BLOCK.get());
        }
    }
}
