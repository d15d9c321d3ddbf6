// Stand-in for LDLib's FieldManagedStorage: holds the persisted fields an owner declares, only what this mod calls.
package com.lowdragmc.lowdraglib.syncdata.field;

import com.lowdragmc.lowdraglib.syncdata.IManagedStorage;
import com.lowdragmc.lowdraglib.syncdata.managed.IRef;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

public class FieldManagedStorage implements IManagedStorage {
    private final List<IRef> persisted = new ArrayList<>();
    private boolean dirty;

    /** Declares a persisted field; LDLib finds these through annotations, the stand-in is told. */
    public IRef persist(String key, Function<HolderLookup.Provider, Tag> reader, BiConsumer<Tag, HolderLookup.Provider> writer) {
        IRef ref = new IRef() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public Tag readPersisted(HolderLookup.Provider registries) {
                return reader.apply(registries);
            }

            @Override
            public void writePersisted(Tag tag, HolderLookup.Provider registries) {
                writer.accept(tag, registries);
            }
        };
        persisted.add(ref);
        return ref;
    }

    @Override
    public IRef[] getPersistedFields() {
        return persisted.toArray(new IRef[0]);
    }

    @Override
    public void markAllDirty() {
        dirty = true;
    }

    @Override
    public boolean hasDirtySyncFields() {
        return dirty;
    }

    /** Called once the dirty fields have been sent. */
    public void clearDirty() {
        dirty = false;
    }
}
