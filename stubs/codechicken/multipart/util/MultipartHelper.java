// Stand-in for CB Multipart's MultipartHelper: finds the multipart tile at a position.
package codechicken.multipart.util;

import codechicken.multipart.block.TileMultipart;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class MultipartHelper {
    /** The multipart tile at the position; no block is converted into one here. */
    public static @Nullable TileMultipart getOrConvertTile(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof TileMultipart tile ? tile : null;
    }
}
