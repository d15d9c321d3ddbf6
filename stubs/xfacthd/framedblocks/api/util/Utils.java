// Stand-in for FramedBlocks' Utils: only what this mod calls.
package xfacthd.framedblocks.api.util;

import net.minecraft.world.level.ItemLike;

import xfacthd.framedblocks.common.FBContent;

public final class Utils {
    /** Makes a framed block intangible. */
    public static final ItemLike PHANTOM_PASTE = FBContent.ITEM_PHANTOM_PASTE;
    /** Makes a framed block blast proof. */
    public static final ItemLike FRAMED_REINFORCEMENT = FBContent.ITEM_FRAMED_REINFORCEMENT;

    private Utils() {
    }
}
