// Stand-in for GTCEu's IDropSaveMachine: a machine whose contents go into its dropped item, only what this mod calls.
package com.gregtechceu.gtceu.api.machine.feature;

public interface IDropSaveMachine {
    default boolean saveBreak() {
        return true;
    }
}
