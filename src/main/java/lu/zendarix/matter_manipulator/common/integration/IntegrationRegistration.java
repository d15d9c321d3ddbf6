/*
 * Buffers registration callbacks under the class lock until close hands them over once and shuts
 * registration permanently; after that, register throws, and a second close throws too.
 */
package lu.zendarix.matter_manipulator.common.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.api.IntegrationRegistrar;

/**
 * Collects third-party registrations until the one-way registry is built.
 *
 * <p>Call {@link #register(Consumer)} from your mod constructor.</p>
 */
public final class IntegrationRegistration {
    private static final List<Consumer<IntegrationRegistrar>> REGISTRATIONS = new ArrayList<>();
    private static boolean closed;

    private IntegrationRegistration() {}

    public static synchronized void register(Consumer<IntegrationRegistrar> registration) {
        if (closed) {
            throw new IllegalStateException("Integration registration is closed; register from your mod constructor");
        }
        // Null callbacks are refused here, so close never passes the registry builder a null
        // entry.
        REGISTRATIONS.add(Objects.requireNonNull(registration, "registration"));
    }

    static synchronized List<Consumer<IntegrationRegistrar>> close() {
        if (closed) {
            throw new IllegalStateException("Integration initialization already started");
        }
        closed = true;
        // Hands back an immutable snapshot in registration order and empties the buffer, so the
        // returned list is the only copy.
        List<Consumer<IntegrationRegistrar>> result = List.copyOf(REGISTRATIONS);
        REGISTRATIONS.clear();
        return result;
    }
}
