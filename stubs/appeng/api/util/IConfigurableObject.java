// Stand-in for Applied Energistics 2's IConfigurableObject: only what this mod calls.
package appeng.api.util;

public interface IConfigurableObject {
    IConfigManager getConfigManager();
}
