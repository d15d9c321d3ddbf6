// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import java.util.List;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag emptyMap() {
        return new CompoundTag();
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    /** Elements of mixed types are each wrapped in a compound under the key "", which getStream unwraps. */
    @Override
    public Tag createList(Stream<Tag> values) {
        // Always builds a ListTag; Minecraft's NbtOps gives a byte, int or long array tag when
        // every element is a byte, int or long tag.
        List<Tag> elements = values.toList();
        boolean mixed = elements.stream().map(Tag::getId).distinct().count() > 1;
        ListTag list = new ListTag();
        for (Tag element : elements) {
            if (mixed && !(element instanceof CompoundTag c && !isWrapper(c))) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", element);
                list.add(wrapper);
            } else {
                list.add(element);
            }
        }
        return list;
    }

    private static boolean isWrapper(CompoundTag tag) {
        return tag.size() == 1 && tag.contains("");
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(key.getAsString(), value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        // Only a ListTag is streamed here; Minecraft's NbtOps also streams the elements of byte,
        // int and long array tags.
        if (input instanceof ListTag list) {
            return DataResult.success(List.copyOf(list).stream().map(t -> t instanceof CompoundTag c && isWrapper(c) ? c.get("") : t));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(compound.getAllKeys().stream().map(k -> Pair.of(createString(k), compound.get(k))));
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
