// Stand-in for Applied Energistics 2's AppEng: the mod id, the id helper, and loading of the stand-in content.
package appeng.core;

import java.util.List;

import appeng.api.ids.AEComponents;
import appeng.core.definitions.AEBlockEntities;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.core.definitions.AEParts;

import net.minecraft.resources.ResourceLocation;

public final class AppEng {
    public static final String MOD_ID = "ae2";

    private AppEng() {
    }

    /**
     * Registers the stand-in components, blocks, items, parts and block entity types (each
     * definitions class registers its content when it loads). The host calls this when "ae2" is
     * loaded, before any AE2 id is read; calling it again does nothing.
     */
    public static void init() {
        // Reading one field of each class loads it, in this order.
        List.of(AEComponents.EXPORTED_PATTERNS, AEBlocks.CABLE_BUS, AEBlockEntities.CABLE_BUS,
                AEItems.BLANK_PATTERN, AEParts.GLASS_CABLE);
    }

    public static ResourceLocation makeId(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
