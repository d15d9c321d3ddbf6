// Stand-in for Minecraft's StringRepresentable: a value with a serialized name, and the codec of such enums.
package net.minecraft.util;

import java.util.function.Supplier;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import org.jetbrains.annotations.Nullable;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get());
    }

    /** Writes an enum constant as its serialized name. */
    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final E[] values;

        public EnumCodec(E[] values) {
            this.values = values;
        }

        public @Nullable E byName(@Nullable String name) {
            for (E value : values) {
                if (value.getSerializedName().equals(name)) return value;
            }
            return null;
        }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            // Always writes the name; the game's codec writes the ordinal for compressed ops.
            return DataResult.success(ops.createString(input.getSerializedName()));
        }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(name -> {
                E value = byName(name);
                return value != null ? DataResult.success(Pair.of(value, ops.empty())) : DataResult.error(() -> "Unknown element name: " + name);
            });
        }
    }
}
