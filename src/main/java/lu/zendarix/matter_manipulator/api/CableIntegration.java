package lu.zendarix.matter_manipulator.api;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Placement and route policy for cable-shaped blocks that preserve and apply external data.
 *
 * <p>Segment data comes from {@link IntegrationContext.Cable#payload(net.minecraft.resources.ResourceLocation)
 * context.payload(id)}.</p>
 */
public interface CableIntegration {
    /**
     * Prepares the payload for one cable segment and when it is applied.
     */
    CablePlacementData prepare(IntegrationContext.Cable context);

    /**
     * Whether an existing block can be reused for the route.
     */
    default boolean canReuse(IntegrationContext.CableReuse context) {
        // By default no existing block is reused for a route.
        return false;
    }

    /** Localized explanation that the route cannot pass this site, or {@code null} when allowed. */
    @Nullable
    default Component routeRefusal(IntegrationContext.CableSite context) {
        return null;
    }

    /**
     * Payload and apply timing for one cable segment.
     *
     * @param payload         segment data
     * @param applyTiming     whether the payload is applied during placement or after the path
     */
    record CablePlacementData(CompoundTag payload, ApplyTiming applyTiming) {
        public CablePlacementData {
            // Copying here and again in the accessor keeps the stored tag private to the record.
            // Both components reject null.
            payload = Objects.requireNonNull(payload, "payload").copy();
            Objects.requireNonNull(applyTiming, "applyTiming");
        }

        /**
         * Overrides the generated accessor to return a copy. The record's equals still compares
         * the stored tag directly.
         */
        public CompoundTag payload() {
            return this.payload.copy();
        }

        public static CablePlacementData duringPlacement(CompoundTag payload) {
            return new CablePlacementData(payload, ApplyTiming.DURING_PLACEMENT);
        }

        public static CablePlacementData afterPath(CompoundTag payload) {
            return new CablePlacementData(payload, ApplyTiming.AFTER_PATH);
        }
    }

    /**
     * DURING_PLACEMENT applies the payload as the segment is placed. AFTER_PATH defers it until
     * the path is finished.
     */
    enum ApplyTiming {
        DURING_PLACEMENT,
        AFTER_PATH
    }
}
