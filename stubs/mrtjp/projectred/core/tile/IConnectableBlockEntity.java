// Stand-in for ProjectRed's IConnectableBlockEntity: a block entity that connects to its neighbours.
package mrtjp.projectred.core.tile;

public interface IConnectableBlockEntity {
    /** Works out again which neighbours this block connects to. */
    void updateExternals();
}
