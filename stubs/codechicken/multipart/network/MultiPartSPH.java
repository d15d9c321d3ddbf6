// Stand-in for CB Multipart's server packet handler: tells clients a tile's parts changed.
package codechicken.multipart.network;

import codechicken.multipart.block.TileMultipart;

public class MultiPartSPH {
    public static void sendDescUpdate(TileMultipart tile) {
        var level = tile.getLevel();
        if (level == null || level.isClientSide()) return;
        var state = tile.getBlockState();
        level.sendBlockUpdated(tile.getBlockPos(), state, state, 3);
    }
}
