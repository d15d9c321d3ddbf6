// Stand-in for Domum Ornamentum's IMateriallyTexturedBlock: only what this mod calls.
package com.ldtteam.domumornamentum.block;

/** Marks blocks whose looks come from the materials in their block entity. */
public interface IMateriallyTexturedBlock {
}
