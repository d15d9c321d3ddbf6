// Stand-in for FramedBlocks' IBlockType: only what this mod calls.
package xfacthd.framedblocks.api.type;

public interface IBlockType {
    String getName();

    boolean isDoubleBlock();

    boolean allowMakingIntangible();
}
