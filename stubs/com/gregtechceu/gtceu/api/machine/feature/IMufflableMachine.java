// Stand-in for GTCEu's IMufflableMachine: only what this mod calls.
package com.gregtechceu.gtceu.api.machine.feature;

public interface IMufflableMachine {
    boolean isMuffled();

    void setMuffled(boolean muffled);
}
