package lu.zendarix.matter_manipulator.api.client;

import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.client.integration.ClientIntegrationRegistration;

/** Client-only extension entry point. Never load this class from common or server code. */
public final class ClientIntegrations {
    private ClientIntegrations() {}

    public static void register(Consumer<ClientIntegrationRegistrar> registration) {
        // Delegates to a class in the client package, which is what makes this entry point
        // client-only.
        ClientIntegrationRegistration.register(registration);
    }
}
