// Stand-in for LDLib's IManagedAccessor: reads and writes managed fields as NBT, only what this mod calls.
package com.lowdragmc.lowdraglib.syncdata.accessor;

import com.lowdragmc.lowdraglib.syncdata.IManaged;
import com.lowdragmc.lowdraglib.syncdata.managed.IRef;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public interface IManagedAccessor {
    /** Writes every persisted field of {@code managed} into {@code tag} under its key and returns the tag. */
    static CompoundTag readManagedFields(IManaged managed, CompoundTag tag, HolderLookup.Provider registries) {
        for (IRef ref : managed.getSyncStorage().getPersistedFields()) {
            Tag value = ref.readPersisted(registries);
            if (value != null) {
                tag.put(ref.getKey(), value);
            }
        }
        return tag;
    }

    /** Sets each field whose key is present in {@code tag}; the others keep their values. */
    static void writePersistedFields(CompoundTag tag, IRef[] persistedFields, HolderLookup.Provider registries) {
        for (IRef ref : persistedFields) {
            if (tag.contains(ref.getKey())) {
                ref.writePersisted(tag.get(ref.getKey()).copy(), registries);
            }
        }
    }
}
