/*
 * Marks why a block is placed; only STANDARD and COPY_TEMPLATE consume items and prepare
 * integrations.
 */
package lu.zendarix.matter_manipulator.api;

/** Why a block is being placed. */
public enum PlacementPurpose {
    STANDARD,
    COPY_TEMPLATE,
    MOVE_TRANSFER,
    RECONFIGURE;

    public boolean consumesItems() {
        return this == STANDARD || this == COPY_TEMPLATE;
    }

    public boolean preparesIntegrations() {
        return this == STANDARD || this == COPY_TEMPLATE;
    }
}
