// Stand-in for FramedBlocks' BlockType: the types this mod names, plus those of the blocks a run places.
package xfacthd.framedblocks.common.data;

import java.util.Locale;

import xfacthd.framedblocks.api.type.IBlockType;

public enum BlockType implements IBlockType {
    FRAMED_CUBE(false, true),
    FRAMED_SLAB(false, true),
    FRAMED_PANEL(false, true),
    FRAMED_DOUBLE_SLAB(true, false),
    FRAMED_DOUBLE_PANEL(true, false),
    FRAMED_ADJ_DOUBLE_SLAB(true, false),
    FRAMED_ADJ_DOUBLE_PANEL(true, false),
    FRAMED_ADJ_DOUBLE_COPYCAT_SLAB(true, false),
    FRAMED_ADJ_DOUBLE_COPYCAT_PANEL(true, false),
    FRAMED_CHECKERED_CUBE(true, false),
    FRAMED_CHECKERED_SLAB(true, false),
    FRAMED_CHECKERED_PANEL(true, false),
    FRAMED_COLLAPSIBLE_BLOCK(false, true),
    FRAMED_COLLAPSIBLE_COPYCAT_BLOCK(false, true),
    FRAMED_CHEST(false, false),
    FRAMED_CHISELED_BOOKSHELF(false, false),
    FRAMED_FLOWER_POT(false, false),
    FRAMED_OWNABLE_CUBE(false, true);

    private final boolean doubleBlock;
    private final boolean allowIntangible;

    BlockType(boolean doubleBlock, boolean allowIntangible) {
        this.doubleBlock = doubleBlock;
        this.allowIntangible = allowIntangible;
    }

    @Override
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean isDoubleBlock() {
        return doubleBlock;
    }

    @Override
    public boolean allowMakingIntangible() {
        return allowIntangible;
    }
}
