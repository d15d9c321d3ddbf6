// Stand-in for LittleTiles' IParentCollection: only what this mod calls.
package team.creative.littletiles.common.block.little.tile.parent;

import team.creative.littletiles.common.block.little.tile.collection.LittleCollection;

/** A group of tiles inside a tiles block. */
public interface IParentCollection {
    LittleCollection tiles();
}
