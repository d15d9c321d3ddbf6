// Stand-in for Minecraft's NbtIo: the binary NBT format (type id, name for the root, payload).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NbtIo {
    private NbtIo() {
    }

    /** Writes a named root compound, as files do. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    /**
     * This accounter only bounds depth; Minecraft's NbtAccounter also charges the bytes read
     * against a quota and throws once it is exceeded.
     */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type == Tag.TAG_END) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        Tag tag = readPayload(in, type, accounter);
        if (tag instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    /** Writes a nameless tag (type id, then payload), as the network does. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(out);
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        return type == Tag.TAG_END ? EndTag.INSTANCE : readPayload(in, type, accounter);
    }

    private static Tag readPayload(DataInput in, byte type, NbtAccounter accounter) throws IOException {
        return switch (type) {
            case Tag.TAG_END -> EndTag.INSTANCE;
            case Tag.TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT -> ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT -> IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] data = new byte[length(in)];
                in.readFully(data);
                yield new ByteArrayTag(data);
            }
            case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST -> {
                accounter.pushDepth();
                byte elementType = in.readByte();
                int size = length(in);
                if (elementType == Tag.TAG_END && size > 0) throw new IOException("Missing type on ListTag");
                List<Tag> list = new ArrayList<>(Math.min(size, 1024));
                for (int i = 0; i < size; i++) list.add(readPayload(in, elementType, accounter));
                accounter.popDepth();
                yield new ListTag(list, elementType);
            }
            case Tag.TAG_COMPOUND -> {
                accounter.pushDepth();
                Map<String, Tag> map = new HashMap<>();
                byte childType;
                while ((childType = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    map.put(key, readPayload(in, childType, accounter));
                }
                accounter.popDepth();
                yield new CompoundTag(map);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] data = new int[length(in)];
                for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                yield new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] data = new long[length(in)];
                for (int i = 0; i < data.length; i++) data[i] = in.readLong();
                yield new LongArrayTag(data);
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }

    private static int length(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative NBT length " + length);
        return length;
    }
}
