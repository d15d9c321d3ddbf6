// Stand-in for Applied Energistics 2's CalculationStrategy: only what this mod calls.
package appeng.api.networking.crafting;

public enum CalculationStrategy {
    REPORT_MISSING_ITEMS,
    CRAFT_LESS
}
