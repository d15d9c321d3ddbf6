package lu.zendarix.matter_manipulator.client.integration.littletiles;

import lu.zendarix.matter_manipulator.api.client.ClientIntegrationRegistrar;

/**
 * Client hook for the LittleTiles integration; it registers nothing on the client.
 */
public final class LittleTilesClientIntegration {

    /**
     * Not instantiable; the class only holds the static hook.
     */
    private LittleTilesClientIntegration() {}

    /**
     * Registers nothing; the registrar is left untouched.
     */
    public static void register(ClientIntegrationRegistrar registrar) {}
}
