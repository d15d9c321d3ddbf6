// Stand-in for LDLib's IManaged: an object whose fields are saved through a managed storage, only what this mod calls.
package com.lowdragmc.lowdraglib.syncdata;

public interface IManaged {
    IManagedStorage getSyncStorage();

    void onChanged();
}
