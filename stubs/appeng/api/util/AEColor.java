// Stand-in for Applied Energistics 2's AEColor: only what this mod calls.
package appeng.api.util;

public enum AEColor {
    WHITE,
    ORANGE,
    MAGENTA,
    LIGHT_BLUE,
    YELLOW,
    LIME,
    PINK,
    GRAY,
    LIGHT_GRAY,
    CYAN,
    PURPLE,
    BLUE,
    BROWN,
    GREEN,
    RED,
    BLACK,
    TRANSPARENT
}
