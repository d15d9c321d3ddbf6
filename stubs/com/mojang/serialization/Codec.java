// Stand-in for DataFixerUpper's Codec: turns a value into a format value through DynamicOps and back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.mojang.datafixers.util.Pair;

public interface Codec<A> {
    Codec<Byte> BYTE = numeric(Number::byteValue);
    /**
     * Built as BYTE mapped to 1 and 0, so it reads and writes a byte; DFU's BOOL calls the ops'
     * createBoolean and getBooleanValue instead, which for JSON gives true or false.
     */
    Codec<Boolean> BOOL = BYTE.xmap(b -> b != 0, b -> b ? (byte) 1 : (byte) 0);
    Codec<Short> SHORT = numeric(Number::shortValue);
    Codec<Integer> INT = numeric(Number::intValue);
    Codec<Long> LONG = numeric(Number::longValue);
    Codec<Float> FLOAT = numeric(Number::floatValue);
    Codec<Double> DOUBLE = numeric(Number::doubleValue);
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
            // Prefix is ignored; DFU's primitive codecs merge the value into it with
            // ops.mergeToPrimitive.
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(s -> Pair.of(s, ops.empty()));
        }
    };

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(p -> Pair.of(to.apply(p.getFirst()), p.getSecond()));
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A element : input) {
                    DataResult<T> r = self.encodeStart(ops, element);
                    // Stops at the first failing element and ignores the prefix; DFU's list codec
                    // encodes all elements, keeps the good ones as a partial result and builds
                    // onto the prefix.
                    if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T element : (Iterable<T>) stream::iterator) {
                        DataResult<A> r = self.parse(ops, element);
                        // Also stops at the first bad element; DFU decodes them all and returns
                        // the parsed ones as a partial result.
                        if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(Pair.of(List.copyOf(out), ops.empty()));
                });
            }
        };
    }

    /** A map whose keys are written as strings by the key codec. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                // Ignores the prefix, where DFU's map codec builds onto it.
                T map = ops.emptyMap();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> key = keyCodec.encodeStart(ops, e.getKey());
                    if (key.isError()) return key;
                    DataResult<T> value = elementCodec.encodeStart(ops, e.getValue());
                    if (value.isError()) return value;
                    DataResult<T> merged = ops.mergeToMap(map, key.getOrThrow(), value.getOrThrow());
                    if (merged.isError()) return merged;
                    map = merged.getOrThrow();
                }
                return DataResult.success(map);
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                        DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                        if (key.isError()) return DataResult.error(() -> key.errorMessage().orElse(""));
                        DataResult<V> value = elementCodec.parse(ops, entry.getSecond());
                        if (value.isError()) return DataResult.error(() -> value.errorMessage().orElse(""));
                        out.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(Pair.of(Map.copyOf(out), ops.empty()));
                });
            }
        };
    }

    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(ops.emptyMap());
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return DataResult.success(Pair.of(value, input));
            }
        };
    }

    /** A number codec; the value is written with the ops' maker for its own type. */
    private static <N extends Number> Codec<N> numeric(Function<Number, N> read) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(N input, DynamicOps<T> ops, T prefix) {
                T out = switch (input) {
                    case Byte b -> ops.createByte(b);
                    case Short v -> ops.createShort(v);
                    case Integer v -> ops.createInt(v);
                    case Long v -> ops.createLong(v);
                    case Float v -> ops.createFloat(v);
                    case Double v -> ops.createDouble(v);
                    default -> ops.createNumeric(input);
                };
                return DataResult.success(out);
            }

            @Override
            public <T> DataResult<Pair<N, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(n -> Pair.of(read.apply(n), ops.empty()));
            }
        };
    }
}
