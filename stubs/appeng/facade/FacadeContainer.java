// Stand-in for Applied Energistics 2's FacadeContainer: one facade per side, saved as facade items.
package appeng.facade;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import appeng.api.implementations.items.IFacadeItem;
import appeng.api.parts.IFacadeContainer;
import appeng.api.parts.IFacadePart;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * This stub keeps facades in its own map and notifies nothing when one is added or removed, unlike
 * AE2, whose container writes into the cable bus storage and runs a change callback.
 */
public class FacadeContainer implements IFacadeContainer {
    private final Map<Direction, IFacadePart> facades = new EnumMap<>(Direction.class);

    @Override
    public boolean addFacade(IFacadePart facade) {
        if (facades.containsKey(facade.getSide())) return false;
        facades.put(facade.getSide(), facade);
        return true;
    }

    @Override
    public void removeFacade(Direction side) {
        facades.remove(side);
    }

    @Override
    public @Nullable IFacadePart getFacade(Direction side) {
        return facades.get(side);
    }

    /** Each facade item is saved under "facade" plus the side's name, e.g. facadeNorth. */
    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        for (var entry : facades.entrySet()) {
            data.put(key(entry.getKey()), entry.getValue().getItemStack().save(registries));
        }
    }

    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        facades.clear();
        for (var side : Direction.values()) {
            if (!data.contains(key(side), Tag.TAG_COMPOUND)) continue;
            var stack = ItemStack.parseOptional(registries, data.getCompound(key(side)));
            if (stack.getItem() instanceof IFacadeItem facadeItem) {
                var facade = facadeItem.createPartFromItemStack(stack, side);
                if (facade != null) facades.put(side, facade);
            }
        }
    }

    private static String key(Direction side) {
        var name = side.getName();
        return "facade" + name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }
}
