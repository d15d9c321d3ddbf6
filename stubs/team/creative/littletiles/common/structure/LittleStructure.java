// Stand-in for LittleTiles' LittleStructure: only what this mod calls.
package team.creative.littletiles.common.structure;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A structure seen from its main block: its saved data and the blocks it spans. */
public class LittleStructure {
    private final BlockPos mainPos;
    private final CompoundTag data;

    public LittleStructure(BlockPos mainPos, CompoundTag data) {
        this.mainPos = mainPos.immutable();
        this.data = data;
    }

    public BlockPos getMainPos() {
        return mainPos;
    }

    public CompoundTag getData() {
        return data;
    }

    /** The main block and every block listed in "b" as x, y, z offset triples. */
    public Iterable<BlockPos> positions() {
        Set<BlockPos> positions = new LinkedHashSet<>();
        positions.add(mainPos);
        var blocks = data.getIntArray("b");
        for (int i = 0; i + 2 < blocks.length; i += 3) {
            positions.add(mainPos.offset(blocks[i], blocks[i + 1], blocks[i + 2]));
        }
        return positions;
    }
}
