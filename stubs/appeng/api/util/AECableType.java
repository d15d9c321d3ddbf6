// Stand-in for Applied Energistics 2's AECableType: only what this mod calls.
package appeng.api.util;

public enum AECableType {
    NONE,
    GLASS,
    COVERED,
    SMART,
    DENSE_COVERED,
    DENSE_SMART
}
