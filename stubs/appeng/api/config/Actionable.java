// Stand-in for Applied Energistics 2's Actionable: only what this mod calls.
package appeng.api.config;

public enum Actionable {
    MODULATE,
    SIMULATE
}
