/*
 * Six slots a block choice can fill, each with a lowercase string key that key() returns and a
 * fixed English label from displayName().
 */
package lu.zendarix.matter_manipulator.common.manipulator;

import net.minecraft.network.chat.Component;

/** The block slots a selection or a configured placement can fill. */
public enum BlockSlot {
    CORNER("corner"),
    EDGE("edge"),
    FACE("face"),
    VOLUME("volume"),
    CABLE("cable"),
    EXCHANGE_TARGET("exchange_target");

    /**
     * A lowercase identifier kept apart from the constant name; for example, EXCHANGE_TARGET
     * carries exchange_target.
     */
    private final String key;

    BlockSlot(String key) {
        this.key = key;
    }

    /**
     * Returns hard-coded English text, not a translation. The switch expression has no default, so
     * a new constant will not compile until it gets a label here.
     */
    public Component displayName() {
        return switch (this) {
            case CORNER -> Component.literal("Corners");
            case EDGE -> Component.literal("Edges");
            case FACE -> Component.literal("Faces");
            case VOLUME -> Component.literal("Volumes");
            case CABLE -> Component.literal("Cable");
            case EXCHANGE_TARGET -> Component.literal("Exchange Target");
        };
    }

    public String key() { return key; }
}
