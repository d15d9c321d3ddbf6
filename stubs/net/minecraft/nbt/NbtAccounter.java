// Stand-in for Minecraft's NbtAccounter: bounds the depth of tags read from bytes.
package net.minecraft.nbt;

public class NbtAccounter {
    private static final int MAX_DEPTH = 512;
    private int depth;

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }

    public void pushDepth() {
        if (++depth > MAX_DEPTH) throw new RuntimeException("Tried to read NBT tag that was too deep; depth > " + MAX_DEPTH);
    }

    public void popDepth() {
        depth--;
    }
}
