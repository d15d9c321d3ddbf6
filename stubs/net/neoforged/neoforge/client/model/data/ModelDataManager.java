// Stand-in for NeoForge's ModelDataManager: the model data of a client level's block entities, read from them when asked.
package net.neoforged.neoforge.client.model.data;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class ModelDataManager {
    private final Level level;

    public ModelDataManager(Level level) {
        this.level = level;
    }

    /** The model data of the block entity at the position, or null when there is none. */
    @Nullable
    public ModelData getAt(BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity == null ? null : blockEntity.getModelData();
    }
}
