/*
 * Signals a storage mutation whose outcome is unknown, keeping the integration ID and two stacks:
 * the part the caller still owns and the part whose fate cannot be determined.
 */
package lu.zendarix.matter_manipulator.common.integration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A storage-backend mutation failed after possibly changing its state.
 */
public final class StorageIntegrationException extends IllegalStateException {
    private final ResourceLocation integrationId;
    private final ItemStack callerOwned;
    private final ItemStack uncertain;

    public StorageIntegrationException(ResourceLocation integrationId, String operation,
            ItemStack callerOwned, ItemStack uncertain, Throwable cause) {
        // The message states that the outcome is unknown and that the operation will not be
        // retried; the original failure is kept as the cause.
        super("Storage integration " + integrationId + " failed during " + operation
                + "; outcome unknown, refusing to retry", cause);
        this.integrationId = integrationId;
        // Stacks are copied on the way in and again on every read, so neither the thrower nor any
        // handler can change the recorded amounts through a shared reference.
        this.callerOwned = callerOwned.copy();
        this.uncertain = uncertain.copy();
    }

    public ResourceLocation integrationId() {
        return this.integrationId;
    }

    public ItemStack callerOwned() {
        return this.callerOwned.copy();
    }

    public ItemStack uncertain() {
        return this.uncertain.copy();
    }
}
