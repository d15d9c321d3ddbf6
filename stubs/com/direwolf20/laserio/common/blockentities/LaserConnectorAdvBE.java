// Stand-in for LaserIO's LaserConnectorAdvBE: only what this mod calls.
package com.direwolf20.laserio.common.blockentities;

import com.direwolf20.laserio.common.blockentities.basebe.BaseLaserBE;
import com.direwolf20.laserio.setup.Registration;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** An advanced connector also links to one partner, possibly in another dimension. */
public class LaserConnectorAdvBE extends BaseLaserBE {
    @Nullable
    private ResourceLocation partnerDimension;
    @Nullable
    private BlockPos partnerPos;

    public LaserConnectorAdvBE(BlockPos pos, BlockState state) {
        super(Registration.LaserConnectorAdv_BE.get(), pos, state);
    }

    public void setPartner(@Nullable ResourceLocation dimension, @Nullable BlockPos pos) {
        this.partnerDimension = dimension;
        this.partnerPos = pos == null ? null : pos.immutable();
        setChanged();
    }

    @Nullable
    public ResourceLocation getPartnerDimension() {
        return partnerDimension;
    }

    @Nullable
    public BlockPos getPartnerPos() {
        return partnerPos;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (partnerDimension != null && partnerPos != null) {
            var partner = new CompoundTag();
            partner.putString("dimension", partnerDimension.toString());
            partner.put("blockpos", NbtUtils.writeBlockPos(partnerPos));
            tag.put("partnerDimPos", partner);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        partnerDimension = null;
        partnerPos = null;
        if (tag.contains("partnerDimPos", Tag.TAG_COMPOUND)) {
            var partner = tag.getCompound("partnerDimPos");
            var pos = NbtUtils.readBlockPos(partner, "blockpos");
            if (pos.isPresent()) {
                partnerDimension = ResourceLocation.parse(partner.getString("dimension"));
                partnerPos = pos.get();
            }
        }
    }
}
