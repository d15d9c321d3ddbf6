/*
 * Names the two purposes for which blocks can be captured.
 */
package lu.zendarix.matter_manipulator.common.build;

public enum CapturePurpose {
    COPY_TEMPLATE,
    MOVE_TRANSFER
}
