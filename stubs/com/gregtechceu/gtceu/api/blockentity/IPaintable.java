// Stand-in for GTCEu's IPaintable: a block entity or machine with a painting colour (-1 is unpainted), only what this mod calls.
package com.gregtechceu.gtceu.api.blockentity;

public interface IPaintable {
    int getPaintingColor();

    void setPaintingColor(int color);
}
