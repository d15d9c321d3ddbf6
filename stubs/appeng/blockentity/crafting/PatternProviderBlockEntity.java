// Stand-in for Applied Energistics 2's PatternProviderBlockEntity: nine pattern slots and the push direction.
package appeng.blockentity.crafting;

import java.util.ArrayList;
import java.util.List;

import appeng.api.ids.AEComponents;
import appeng.api.inventories.InternalInventory;
import appeng.block.crafting.PatternProviderBlock;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.helpers.patternprovider.PatternContainer;
import appeng.util.SettingsFrom;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PatternProviderBlockEntity extends AEBaseBlockEntity implements PatternContainer {
    private final AppEngInternalInventory patterns = new AppEngInternalInventory(9);

    public PatternProviderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public InternalInventory getTerminalPatternInventory() {
        return patterns;
    }

    /** The memory card carries the patterns slot by slot and the block's push direction. */
    @Override
    public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder, @Nullable Player player) {
        super.exportSettings(mode, builder, player);
        if (mode != SettingsFrom.MEMORY_CARD) return;
        if (!patterns.isEmpty()) builder.set(AEComponents.EXPORTED_PATTERNS, contents(patterns));
        var state = getBlockState();
        if (state.hasProperty(PatternProviderBlock.PUSH_DIRECTION)) {
            builder.set(AEComponents.EXPORTED_PUSH_DIRECTION, state.getValue(PatternProviderBlock.PUSH_DIRECTION));
        }
    }

    /** Sets the push direction; exported patterns are not taken from a memory card without a player paying for them. */
    @Override
    public void importSettings(SettingsFrom mode, DataComponentMap input, @Nullable Player player) {
        // This stub never reads EXPORTED_PATTERNS, even when a player is given. Applied
        // Energistics 2 does: on the server, with a player, it rebuilds the patterns from blank
        // patterns taken from that player's inventory.
        super.importSettings(mode, input, player);
        var push = input.get(AEComponents.EXPORTED_PUSH_DIRECTION);
        var level = getLevel();
        var state = getBlockState();
        if (push != null && level != null && state.hasProperty(PatternProviderBlock.PUSH_DIRECTION)
                && state.getValue(PatternProviderBlock.PUSH_DIRECTION) != push) {
            level.setBlockAndUpdate(getBlockPos(), state.setValue(PatternProviderBlock.PUSH_DIRECTION, push));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        patterns.writeToNBT(tag, "patterns", registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        patterns.readFromNBT(tag, "patterns", registries);
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        patterns.addDrops(drops);
    }

    @Override
    public void clearContent() {
        patterns.clear();
    }

    /** The inventory as item contents, empty slots kept so slot indices survive. */
    public static ItemContainerContents contents(InternalInventory inventory) {
        var stacks = new ArrayList<ItemStack>();
        for (int slot = 0; slot < inventory.size(); slot++) stacks.add(inventory.getStackInSlot(slot).copy());
        return ItemContainerContents.fromItems(stacks);
    }
}
