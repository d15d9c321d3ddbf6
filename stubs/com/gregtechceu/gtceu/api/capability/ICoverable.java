// Stand-in for GTCEu's ICoverable: holds one cover per side, only what this mod calls.
package com.gregtechceu.gtceu.api.capability;

import com.gregtechceu.gtceu.api.cover.CoverBehavior;
import com.gregtechceu.gtceu.api.cover.CoverDefinition;
import com.gregtechceu.gtceu.api.registry.GTRegistries;
import com.lowdragmc.lowdraglib.syncdata.accessor.IManagedAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface ICoverable {
    Level getLevel();

    BlockPos getPos();

    @Nullable
    CoverBehavior getCoverAtSide(Direction side);

    void setCoverAtSide(@Nullable CoverBehavior cover, Direction side);

    void markDirty();

    void notifyBlockUpdate();

    void scheduleRenderUpdate();

    void scheduleNeighborShapeUpdate();

    /** Attaches a new cover of {@code definition}; a side that already has a cover is refused. */
    default boolean placeCoverOnSide(Direction side, ItemStack itemStack, CoverDefinition definition, @Nullable ServerPlayer player) {
        // Unlike GTCEu, which removes the existing cover and then attaches the new one, this stub
        // refuses the placement.
        if (getCoverAtSide(side) != null) {
            return false;
        }
        CoverBehavior cover = definition.createCoverBehavior(this, side);
        if (!cover.canAttach()) {
            return false;
        }
        setCoverAtSide(cover, side);
        cover.onAttached(itemStack, player);
        markDirty();
        notifyBlockUpdate();
        scheduleNeighborShapeUpdate();
        return true;
    }

    /** Saves the covers under "cover", one compound per side name: uid {id, side ordinal}, payload {d: fields}, attachItem. */
    default void saveCovers(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag covers = new CompoundTag();
        for (Direction side : Direction.values()) {
            CoverBehavior cover = getCoverAtSide(side);
            ResourceLocation id = cover == null ? null : GTRegistries.COVERS.getKey(cover.coverDefinition);
            if (id == null) {
                continue;
            }
            CompoundTag uid = new CompoundTag();
            uid.putString("id", id.toString());
            uid.putInt("side", side.ordinal());
            CompoundTag payload = new CompoundTag();
            payload.put("d", IManagedAccessor.readManagedFields(cover, new CompoundTag(), registries));
            CompoundTag entry = new CompoundTag();
            entry.put("uid", uid);
            entry.put("payload", payload);
            entry.put("attachItem", cover.getAttachItem().saveOptional(registries));
            covers.put(side.getName(), entry);
        }
        tag.put("cover", covers);
    }

    /** Replaces the covers with those saved by {@link #saveCovers}. */
    default void loadCovers(CompoundTag tag, HolderLookup.Provider registries) {
        for (Direction side : Direction.values()) {
            setCoverAtSide(null, side);
        }
        CompoundTag covers = tag.getCompound("cover");
        for (String key : covers.getAllKeys()) {
            CompoundTag entry = covers.getCompound(key);
            CompoundTag uid = entry.getCompound("uid");
            ResourceLocation id = ResourceLocation.tryParse(uid.getString("id"));
            CoverDefinition definition = id == null ? null : GTRegistries.COVERS.get(id);
            int ordinal = uid.getInt("side");
            if (definition == null || ordinal < 0 || ordinal >= Direction.values().length) {
                continue;
            }
            Direction side = Direction.values()[ordinal];
            CoverBehavior cover = definition.createCoverBehavior(this, side);
            cover.setAttachItem(ItemStack.parseOptional(registries, entry.getCompound("attachItem")));
            IManagedAccessor.writePersistedFields(entry.getCompound("payload").getCompound("d"), cover.getSyncStorage().getPersistedFields(), registries);
            setCoverAtSide(cover, side);
        }
    }
}
