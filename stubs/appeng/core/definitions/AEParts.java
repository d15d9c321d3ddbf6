// Stand-in for Applied Energistics 2's AEParts: the part items the stand-ins need, registered when the class loads.
package appeng.core.definitions;

import java.util.function.Function;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.api.util.AECableType;
import appeng.api.util.AEColor;
import appeng.items.parts.PartItem;
import appeng.parts.automation.ExportBusPart;
import appeng.parts.crafting.PatternProviderPart;
import appeng.parts.networking.CablePart;

public final class AEParts {
    /**
     * Only the colorless cable of each kind is registered here; AE2 also registers one cable item
     * per color.
     */
    public static final ItemDefinition<PartItem<CablePart>> GLASS_CABLE =
            part("fluix_glass_cable", item -> new CablePart(item, AECableType.GLASS, AEColor.TRANSPARENT));
    public static final ItemDefinition<PartItem<CablePart>> COVERED_CABLE =
            part("fluix_covered_cable", item -> new CablePart(item, AECableType.COVERED, AEColor.TRANSPARENT));
    public static final ItemDefinition<PartItem<ExportBusPart>> EXPORT_BUS = part("export_bus", ExportBusPart::new);
    public static final ItemDefinition<PartItem<PatternProviderPart>> PATTERN_PROVIDER =
            part("cable_pattern_provider", PatternProviderPart::new);

    private AEParts() {
    }

    private static <T extends IPart> ItemDefinition<PartItem<T>> part(String name, Function<IPartItem<T>, T> factory) {
        return AEItems.item(name, properties -> new PartItem<>(properties, factory));
    }
}
