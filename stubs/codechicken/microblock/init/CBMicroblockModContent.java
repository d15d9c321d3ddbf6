// Stand-in for CB Microblock's content: the microblock item and the microblock part types.
package codechicken.microblock.init;

import codechicken.microblock.part.MicroblockPart;
import codechicken.multipart.init.MultiPartRegistries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class CBMicroblockModContent {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("cb_microblock");

    public static final DeferredItem<Item> MICROBLOCK = ITEMS.register("microblock", () -> new Item(new Item.Properties()));

    static {
        for (String kind : new String[] {"face", "hollow", "corner", "edge", "post"}) {
            MultiPartRegistries.register(ResourceLocation.fromNamespaceAndPath("cb_microblock", kind), tag -> new MicroblockPart(kind));
        }
    }

    /** Registers the content on the mod bus, as the mod does when it loads. */
    public static void init(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
