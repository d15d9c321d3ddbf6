// Stand-in for Applied Energistics 2's FuzzyMode: only what this mod calls.
package appeng.api.config;

public enum FuzzyMode {
    DESTROY,
    IGNORE_ALL,
    PERCENT_99,
    PERCENT_75,
    PERCENT_50,
    PERCENT_25
}
