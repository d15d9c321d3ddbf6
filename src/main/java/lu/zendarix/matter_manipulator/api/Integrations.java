package lu.zendarix.matter_manipulator.api;

import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.common.integration.IntegrationRegistration;

/** Stable entry point for addon integration registration. */
public final class Integrations {
    private Integrations() {
    }

    /**
     * Passes the registration callback on to the integration registry.
     */
    public static void register(Consumer<IntegrationRegistrar> registration) {
        // The callback is passed on unchanged. When it runs is decided by IntegrationRegistration.
        IntegrationRegistration.register(registration);
    }
}
