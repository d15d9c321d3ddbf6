// Stand-in for Minecraft's ListTag: a list of tags that all have the same type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), (byte) TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    /** The type of the elements; TAG_END while the list is empty. */
    public int getElementType() {
        return type;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    /** Replaces an element; a tag of another type than the list's is refused. */
    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!setTag(index, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!addTag(index, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    public boolean setTag(int index, Tag tag) {
        if (!accepts(tag)) return false;
        list.set(index, tag);
        return true;
    }

    public boolean addTag(int index, Tag tag) {
        if (!accepts(tag)) return false;
        list.add(index, tag);
        return true;
    }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag t) return t;
        return new CompoundTag();
    }

    public ListTag getList(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof ListTag t) return t;
        return new ListTag();
    }

    public short getShort(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof ShortTag t) return t.getAsShort();
        return 0;
    }

    public int getInt(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof IntTag t) return t.getAsInt();
        return 0;
    }

    public int[] getIntArray(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof IntArrayTag t) return t.getAsIntArray();
        return new int[0];
    }

    public long[] getLongArray(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof LongArrayTag t) return t.getAsLongArray();
        return new long[0];
    }

    public double getDouble(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag t) return t.getAsDouble();
        return 0;
    }

    public float getFloat(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof FloatTag t) return t.getAsFloat();
        return 0;
    }

    /** The string of a string element; any other element gives its SNBT form, a missing one "". */
    public String getString(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag instanceof StringTag ? tag.getAsString() : tag.toString();
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) copy.add(tag.copy());
        return new ListTag(copy, type);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte written = list.isEmpty() ? TAG_END : type;
        out.writeByte(written);
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) out.append(',');
            out.append(list.get(i));
        }
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ListTag t && t.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
