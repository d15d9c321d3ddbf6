// Stand-in for Rechiseled's ChiselingBlockShape: only what this mod calls.
package com.supermartijn642.rechiseled.api.chiseling;

public enum ChiselingBlockShape {
    FULL_BLOCK,
    SLAB,
    STAIRS
}
