package lu.zendarix.matter_manipulator.client.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.api.client.ClientIntegrationRegistrar;

/**
 * Collects client integration factories before logical client initialization builds the frozen dispatcher.
 * Managed optional integrations are registered only when their optional mod is present.
 */
public final class ClientIntegrationRegistration {
    private static final List<Consumer<ClientIntegrationRegistrar>> REGISTRATIONS = new ArrayList<>();
    private static boolean closed;

    private ClientIntegrationRegistration() {
    }

    /**
     * Only accepted before close(); null factories are rejected.
     */
    public static synchronized void register(Consumer<ClientIntegrationRegistrar> registration) {
        if (closed) throw new IllegalStateException("Integration registration is closed; register from your mod constructor");
        REGISTRATIONS.add(Objects.requireNonNull(registration, "registration"));
    }

    /**
     * One-shot: a second call throws. It returns an immutable copy and clears the pending list.
     */
    static synchronized List<Consumer<ClientIntegrationRegistrar>> close() {
        if (closed) throw new IllegalStateException("Integration initialization already started");
        closed = true;
        var result = List.copyOf(REGISTRATIONS);
        REGISTRATIONS.clear();
        return result;
    }
}
