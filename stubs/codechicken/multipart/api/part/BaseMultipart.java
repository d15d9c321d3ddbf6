// Stand-in for CB Multipart's BaseMultipart: a part that remembers its tile.
package codechicken.multipart.api.part;

import codechicken.multipart.block.TileMultipart;

import org.jetbrains.annotations.Nullable;

public abstract class BaseMultipart implements MultiPart {
    private @Nullable TileMultipart tile;

    @Override
    public TileMultipart tile() {
        if (tile == null) throw new IllegalStateException("The part is in no tile");
        return tile;
    }

    @Override
    public boolean hasTile() {
        return tile != null;
    }

    @Override
    public void bind(TileMultipart tile) {
        this.tile = tile;
    }
}
