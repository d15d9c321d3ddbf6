// Stand-in for ProjectRed's WireType: the kinds of wire, each with its part type and item.
package mrtjp.projectred.transmission;

import codechicken.multipart.api.MultipartType;
import codechicken.multipart.init.MultiPartRegistries;

import mrtjp.projectred.transmission.part.BaseCenterWirePart;
import mrtjp.projectred.transmission.part.BaseFaceWirePart;
import mrtjp.projectred.transmission.part.BaseWirePart;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Only four wire kinds are defined in this stub, while ProjectRed's WireType also has the other
 * insulated colours, bundled cables and further kinds.
 */
public enum WireType {
    RED_ALLOY("red_alloy_wire", false, -1),
    INSULATED_WHITE("white_insulated_wire", false, 0),
    FRAMED_RED_ALLOY("framed_red_alloy_wire", true, -1),
    FRAMED_INSULATED_WHITE("white_framed_insulated_wire", true, 0);

    private final boolean centre;
    private final int colour;
    private final MultipartType<BaseWirePart> partType;
    private final DeferredItem<Item> item;

    WireType(String name, boolean centre, int colour) {
        this.centre = centre;
        this.colour = colour;
        this.partType = MultiPartRegistries.register(
            ResourceLocation.fromNamespaceAndPath("projectred_transmission", name), tag -> newPart());
        this.item = ProjectRedTransmission.ITEMS.register(name, () -> new Item(new Item.Properties()));
    }

    public boolean isCenterPart() {
        return centre;
    }

    /** The insulation colour, -1 for bare wire; bare wire connects to every colour. */
    public int getColour() {
        return colour;
    }

    public MultipartType<BaseWirePart> getPartType() {
        return partType;
    }

    public Item getItem() {
        return item.get();
    }

    public BaseWirePart newPart() {
        return centre ? new BaseCenterWirePart(this) : new BaseFaceWirePart(this);
    }
}
