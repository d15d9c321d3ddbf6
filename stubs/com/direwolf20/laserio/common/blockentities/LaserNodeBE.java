// Stand-in for LaserIO's LaserNodeBE: only what this mod calls.
package com.direwolf20.laserio.common.blockentities;

import com.direwolf20.laserio.common.blockentities.basebe.BaseLaserBE;
import com.direwolf20.laserio.common.containers.customhandler.LaserNodeItemHandler;
import com.direwolf20.laserio.setup.Registration;
import com.direwolf20.laserio.util.NodeSideCache;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

/** A laser node: one card inventory per side, indexed by Direction ordinal. */
public class LaserNodeBE extends BaseLaserBE {
    public final NodeSideCache[] nodeSideCaches = new NodeSideCache[Direction.values().length];

    public LaserNodeBE(BlockPos pos, BlockState state) {
        super(Registration.LaserNode_BE.get(), pos, state);
        for (int i = 0; i < nodeSideCaches.length; i++) {
            nodeSideCaches[i] = new NodeSideCache(new LaserNodeItemHandler(this::setChanged));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        for (var direction : Direction.values()) {
            tag.put("Inventory" + direction.ordinal(), nodeSideCaches[direction.ordinal()].itemHandler.serializeNBT(registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        for (var direction : Direction.values()) {
            var key = "Inventory" + direction.ordinal();
            // A side without a saved inventory is empty.
            var inventory = tag.contains(key, Tag.TAG_COMPOUND) ? tag.getCompound(key) : new CompoundTag();
            nodeSideCaches[direction.ordinal()].itemHandler.deserializeNBT(registries, inventory);
        }
    }
}
