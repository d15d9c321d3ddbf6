// Stand-in for Applied Energistics 2's RelativeSide: only what this mod calls.
package appeng.api.orientation;

public enum RelativeSide {
    FRONT,
    BACK,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
}
