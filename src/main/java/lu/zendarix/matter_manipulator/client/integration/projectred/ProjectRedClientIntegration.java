/*
 * Registers a single multipart preview integration with the client registrar, together with the
 * multipart payload key and the CB Multipart block, so multipart captures and live tiles get
 * rendered previews.
 */
package lu.zendarix.matter_manipulator.client.integration.projectred;

import codechicken.multipart.init.CBMultipartModContent;

import lu.zendarix.matter_manipulator.api.client.ClientIntegrationRegistrar;
import lu.zendarix.matter_manipulator.common.integration.projectred.MultipartPreviewParts;

public final class ProjectRedClientIntegration {

    private ProjectRedClientIntegration() {}

    public static void register(ClientIntegrationRegistrar registrar) {
        registrar.preview(
                MultipartPreviewParts.PAYLOAD,
                new MultipartClientIntegration(),
                CBMultipartModContent.MULTIPART_BLOCK.get());
    }
}
