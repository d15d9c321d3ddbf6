// Stand-in for LDLib's IRef: one managed field, read and written as NBT, only what this mod calls.
package com.lowdragmc.lowdraglib.syncdata.managed;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

public interface IRef {
    String getKey();

    Tag readPersisted(HolderLookup.Provider registries);

    void writePersisted(Tag tag, HolderLookup.Provider registries);
}
