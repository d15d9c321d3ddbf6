// Stand-in for Applied Energistics 2's PartItem: an item that makes a cable bus part.
package appeng.items.parts;

import java.util.function.Function;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;

import net.minecraft.world.item.Item;

public class PartItem<T extends IPart> extends Item implements IPartItem<T> {
    private final Function<IPartItem<T>, T> factory;

    public PartItem(Item.Properties properties, Function<IPartItem<T>, T> factory) {
        super(properties);
        this.factory = factory;
    }

    @Override
    public T createPart() {
        return factory.apply(this);
    }
}
