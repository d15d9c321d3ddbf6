// Stand-in for Applied Energistics 2's SettingsFrom: only what this mod calls.
package appeng.util;

public enum SettingsFrom {
    MEMORY_CARD,
    DISMANTLE_ITEM
}
