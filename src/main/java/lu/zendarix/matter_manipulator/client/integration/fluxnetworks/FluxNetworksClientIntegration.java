/*
 * register accepts the registrar and returns without adding any preview handler, so this
 * integration contributes nothing to previews.
 */
package lu.zendarix.matter_manipulator.client.integration.fluxnetworks;

import lu.zendarix.matter_manipulator.api.client.ClientIntegrationRegistrar;

public final class FluxNetworksClientIntegration {
    private FluxNetworksClientIntegration() {
    }

    public static void register(ClientIntegrationRegistrar ignored) {
    }
}
