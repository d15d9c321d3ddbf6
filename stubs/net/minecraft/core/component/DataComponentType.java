// Stand-in for Minecraft's DataComponentType: the type of an item data component, with its codecs.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

public interface DataComponentType<T> {
    /** The codec used to save the component; null for a component that is not saved. */
    @Nullable Codec<T> codec();

    default Codec<T> codecOrThrow() {
        Codec<T> codec = codec();
        if (codec == null) throw new IllegalStateException(this + " is not a persistent component");
        return codec;
    }

    @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default boolean isTransient() {
        return codec() == null;
    }

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    class Builder<T> {
        private @Nullable Codec<T> codec;
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /**
         * Does nothing here; in Minecraft it makes build() cache the saved codec's encodings.
         */
        public Builder<T> cacheEncoding() {
            return this;
        }

        public DataComponentType<T> build() {
            Codec<T> c = codec;
            // Without networkSynchronized the stream codec stays null here; Minecraft's build()
            // derives one from the saved codec instead.
            StreamCodec<? super RegistryFriendlyByteBuf, T> s = streamCodec;
            return new DataComponentType<>() {
                @Override
                public @Nullable Codec<T> codec() {
                    return c;
                }

                @Override
                public @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
                    return s;
                }

                @Override
                public String toString() {
                    return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
                }
            };
        }
    }
}
