// Stand-in for Applied Energistics 2's CableCoreType: only what this mod calls.
package appeng.client.render.cablebus;

import appeng.api.util.AECableType;

import org.jetbrains.annotations.Nullable;

public enum CableCoreType {
    GLASS,
    COVERED,
    DENSE;

    /** Null for NONE. */
    public static @Nullable CableCoreType fromCableType(AECableType cableType) {
        return switch (cableType) {
            case NONE -> null;
            case GLASS -> GLASS;
            case COVERED, SMART -> COVERED;
            case DENSE_COVERED, DENSE_SMART -> DENSE;
        };
    }
}
