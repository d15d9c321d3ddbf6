// Stand-in for CB Multipart's MultipartType: the registered kind of a part, which makes new parts.
package codechicken.multipart.api;

import codechicken.multipart.api.part.MultiPart;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class MultipartType<T extends MultiPart> {
    private final Function<CompoundTag, @Nullable T> factory;

    /** The factory gets the saved tag, so one type can make different parts from it. */
    public MultipartType(Function<CompoundTag, @Nullable T> factory) {
        this.factory = factory;
    }

    public @Nullable T createPartServer(CompoundTag tag) {
        return factory.apply(tag);
    }
}
