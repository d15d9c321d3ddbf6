/*
 * Four tiers, each with range, placement speed, energy capacity, transfer limit and five feature
 * flags fixed in its constructor arguments. canUse() maps modes onto those flags. The FE cost per
 * block is not stored in the constant; it is read from MMConfig each time it is asked for.
 */
package lu.zendarix.matter_manipulator.common.manipulator;

import lu.zendarix.matter_manipulator.common.config.MMConfig;

import net.minecraft.network.chat.Component;

/** Manipulator tiers with their limits and the features each one unlocks. */
public enum ManipulatorTier {
    /**
     * Arguments follow constructor order: name, range, blocks per second, energy capacity,
     * transfer limit, then the geometry, remove, cable/exchange, copy/move and uplink flags. Flags
     * only switch on from one tier to the next, never off.
     */
    PROTOTYPE("prototype", 32, 64, 10_000_000, 32_768, true, false, false, false, false),
    MKI("mki", 64, 256, 100_000_000, 131_072, true, true, true, false, false),
    MKII("mkii", 128, 1024, 1_000_000_000, 524_288, true, true, true, true, false),
    /**
     * MKIII stores a range of -1, which range() returns as is, where the other tiers hold positive
     * values. Its 2,000,000,000 capacity and limit stay below Integer.MAX_VALUE.
     */
    MKIII("mkiii", -1, 4096, 2_000_000_000, 2_000_000_000, true, true, true, true, true);

    private final String serializedName;
    private final int range;
    private final int blocksPerSecond;
    private final int energyCapacity;
    private final int transferLimit;
    private final boolean geometry;
    private final boolean remove;
    private final boolean cableExchange;
    private final boolean copyMove;
    private final boolean uplink;

    ManipulatorTier(String serializedName, int range, int blocksPerSecond, int energyCapacity, int transferLimit,
                    boolean geometry, boolean remove, boolean cableExchange, boolean copyMove, boolean uplink) {
        this.serializedName = serializedName;
        this.range = range;
        this.blocksPerSecond = blocksPerSecond;
        this.energyCapacity = energyCapacity;
        this.transferLimit = transferLimit;
        this.geometry = geometry;
        this.remove = remove;
        this.cableExchange = cableExchange;
        this.copyMove = copyMove;
        this.uplink = uplink;
    }

    /**
     * CABLE and EXCHANGE share one flag, and COPY, MOVE and BLUEPRINT share another. So PROTOTYPE
     * can use only GEOMETRY, MKI adds CABLE and EXCHANGE, and MKII adds the rest.
     */
    public boolean canUse(ManipulatorMode mode) {
        return switch (mode) {
            case GEOMETRY -> this.geometry;
            case CABLE, EXCHANGE -> this.cableExchange;
            case COPY, MOVE, BLUEPRINT -> this.copyMove;
        };
    }

    public boolean canRemove() {
        return this.remove;
    }

    public boolean canUplink() {
        return this.uplink;
    }

    /** FE cost per block for this tier, read from the config. */
    public int fePerBlock() {
        // Reads the config on every call rather than caching the value in the constant, so the
        // result tracks the current config value.
        return switch (this) {
            case PROTOTYPE -> MMConfig.PROTOTYPE_FE_PER_BLOCK.get();
            case MKI -> MMConfig.MKI_FE_PER_BLOCK.get();
            case MKII -> MMConfig.MKII_FE_PER_BLOCK.get();
            case MKIII -> MMConfig.MKIII_FE_PER_BLOCK.get();
        };
    }

    /**
     * Fixed English labels, not translated, unlike the mode enums.
     */
    public Component displayName() {
        return switch (this) {
            case PROTOTYPE -> Component.literal("Prototype");
            case MKI -> Component.literal("MKI");
            case MKII -> Component.literal("MKII");
            case MKIII -> Component.literal("MKIII");
        };
    }

    public String serializedName() { return serializedName; }
    public int range() { return range; }
    public int blocksPerSecond() { return blocksPerSecond; }
    public int energyCapacity() { return energyCapacity; }
    public int transferLimit() { return transferLimit; }
    public boolean geometry() { return geometry; }
    /**
     * remove() and canRemove() return the same flag, as do uplink() and canUplink().
     */
    public boolean remove() { return remove; }
    public boolean cableExchange() { return cableExchange; }
    public boolean copyMove() { return copyMove; }
    public boolean uplink() { return uplink; }

}
