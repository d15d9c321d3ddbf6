// Stand-in for Applied Energistics 2's AEBaseBlockEntity: only what this mod and the stand-ins call.
package appeng.blockentity;

import java.util.List;

import appeng.util.SettingsFrom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class AEBaseBlockEntity extends BlockEntity {
    public AEBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Sends the block to clients; client sync is not modelled by the stand-ins, so nothing happens. */
    public void markForUpdate() {
    }

    public void saveChanges() {
        setChanged();
    }

    public final DataComponentMap exportSettings(SettingsFrom mode, @Nullable Player player) {
        var builder = DataComponentMap.builder();
        exportSettings(mode, builder, player);
        return builder.build();
    }

    /** Subclasses add the settings a memory card carries. */
    public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder, @Nullable Player player) {
    }

    public void importSettings(SettingsFrom mode, DataComponentMap input, @Nullable Player player) {
    }

    /** Adds what the block holds, so breaking it drops that too. */
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
    }

    /** Empties what addAdditionalDrops would drop. */
    public void clearContent() {
    }
}
