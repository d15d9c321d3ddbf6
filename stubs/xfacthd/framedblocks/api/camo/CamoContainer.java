// Stand-in for FramedBlocks' CamoContainer: only what this mod calls.
package xfacthd.framedblocks.api.camo;

import java.util.Objects;

/** Holds one camo content; equal when of the same kind with equal content. */
public abstract class CamoContainer<C extends CamoContent<C>, T extends CamoContainer<C, T>> {
    protected final C content;

    protected CamoContainer(C content) {
        this.content = content;
    }

    public final C getContent() {
        return content;
    }

    public final boolean isEmpty() {
        return content.isEmpty();
    }

    /** Whether the camo is paid for and dropped as a plain item stack. */
    public abstract boolean canTriviallyConvertToItemStack();

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && content.equals(((CamoContainer<?, ?>) other).content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), content);
    }
}
