// Stand-in for Applied Energistics 2's Settings: the settings the stand-in machines carry.
package appeng.api.config;

public final class Settings {
    public static final Setting<FuzzyMode> FUZZY_MODE = new Setting<>("fuzzy_mode", FuzzyMode.class);

    private Settings() {
    }
}
