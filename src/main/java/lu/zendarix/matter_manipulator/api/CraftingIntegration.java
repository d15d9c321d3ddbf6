package lu.zendarix.matter_manipulator.api;

import java.util.UUID;

/**
 * Provider that can be asked to craft missing components.
 *
 * <p>Demands and tool are provided by {@link IntegrationContext.Crafting context}.</p>
 */
public interface CraftingIntegration {
    /**
     * Requests the missing components.
     * @return {@code true} if the request was accepted, {@code false} otherwise.
     */
    boolean request(IntegrationContext.Crafting context);

    /**
     * Updates accepted work on a live server.
     */
    default void tick() {
    }

    /** Called when the server stops. */
    default void serverStopping() {
    }

    /** Called when a player logs out. */
    default void playerLoggedOut(UUID player) {
    }
}
