// Stand-in for Minecraft's EndTag: the marker that ends a compound and the type of an empty list.
package net.minecraft.nbt;

import java.io.DataOutput;

public class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) {
    }

    @Override
    public String getAsString() {
        return "END";
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
