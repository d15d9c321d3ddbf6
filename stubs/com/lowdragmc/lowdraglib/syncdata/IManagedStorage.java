// Stand-in for LDLib's IManagedStorage: the managed fields of one object, only what this mod calls.
package com.lowdragmc.lowdraglib.syncdata;

import com.lowdragmc.lowdraglib.syncdata.managed.IRef;

public interface IManagedStorage {
    IRef[] getPersistedFields();

    /** Marks every field for the next sync to clients. */
    void markAllDirty();

    boolean hasDirtySyncFields();
}
