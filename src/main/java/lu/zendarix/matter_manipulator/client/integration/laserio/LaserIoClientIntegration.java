package lu.zendarix.matter_manipulator.client.integration.laserio;

import lu.zendarix.matter_manipulator.api.client.ClientIntegrationRegistrar;

/**
 * Client hook for the laser-io integration; it registers nothing on the client.
 */
public final class LaserIoClientIntegration {

    /**
     * Not instantiable; the class only holds the static hook.
     */
    private LaserIoClientIntegration() {}

    /**
     * Registers nothing; the registrar is left untouched.
     */
    public static void register(ClientIntegrationRegistrar registrar) {}
}
