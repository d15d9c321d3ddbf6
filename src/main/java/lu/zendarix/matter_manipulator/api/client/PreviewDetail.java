package lu.zendarix.matter_manipulator.api.client;

/** Level of detail a preview is rendered with. */
public enum PreviewDetail {
    FULL,
    STATIC
}
