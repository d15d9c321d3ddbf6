// Stand-in for CodeChicken Lib's LightMatrix: remembers where lighting is sampled from.
package codechicken.lib.render.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.jetbrains.annotations.Nullable;

public class LightMatrix {
    public @Nullable BlockAndTintGetter access;
    public BlockPos pos = BlockPos.ZERO;

    public void locate(BlockAndTintGetter access, BlockPos pos) {
        this.access = access;
        this.pos = pos.immutable();
    }
}
