// Stand-in for Applied Energistics 2's AEItems: the items the stand-ins need, registered when the class loads.
package appeng.core.definitions;

import java.util.function.Function;

import appeng.core.AppEng;
import appeng.items.parts.FacadeItem;
import appeng.items.storage.BasicStorageCell;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public final class AEItems {
    public static final ItemDefinition<Item> BLANK_PATTERN = item("blank_pattern", Item::new);
    /**
     * Plain items, without the behaviour that AE2's own item classes give encoded patterns and
     * upgrade cards.
     */
    public static final ItemDefinition<Item> CRAFTING_PATTERN = item("crafting_pattern", Item::new);
    public static final ItemDefinition<Item> SPEED_CARD = item("speed_card", Item::new);
    public static final ItemDefinition<BasicStorageCell> ITEM_CELL_1K = item("item_storage_cell_1k", BasicStorageCell::new);
    public static final ItemDefinition<FacadeItem> FACADE = item("facade", FacadeItem::new);

    private AEItems() {
    }

    static <T extends Item> ItemDefinition<T> item(String name, Function<Item.Properties, T> factory) {
        var id = AppEng.makeId(name);
        var item = factory.apply(new Item.Properties());
        Registry.register(BuiltInRegistries.ITEM, id, item);
        return new ItemDefinition<>(item);
    }
}
