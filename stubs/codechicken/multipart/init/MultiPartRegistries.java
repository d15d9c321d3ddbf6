// Stand-in for CB Multipart's MultiPartRegistries: the part type registry, and saving and loading parts.
package codechicken.multipart.init;

import codechicken.multipart.api.MultipartType;
import codechicken.multipart.api.part.MultiPart;

import com.mojang.serialization.Lifecycle;

import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class MultiPartRegistries {
    private static final MappedRegistry<MultipartType<?>> TYPES = new MappedRegistry<>(
        ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("cb_multipart", "multipart_types")),
        Lifecycle.stable());

    public static Registry<MultipartType<?>> multipartTypes() {
        return TYPES;
    }

    /** Registers a part type under its id, as the mods' registration does. */
    public static <T extends MultiPart> MultipartType<T> register(ResourceLocation id, Function<CompoundTag, @Nullable T> factory) {
        var type = new MultipartType<>(factory);
        Registry.register(TYPES, id, type);
        return type;
    }

    /** Writes the part's type id under "id", then the part's own data. */
    public static CompoundTag savePart(CompoundTag tag, MultiPart part, HolderLookup.Provider registries) {
        var id = TYPES.getKey(part.getType());
        if (id == null) throw new IllegalStateException("Unregistered part type " + part.getType());
        tag.putString("id", id.toString());
        part.save(tag, registries);
        return tag;
    }

    /** The part saved in the tag, or null when its id names no registered type. */
    public static @Nullable MultiPart loadPart(CompoundTag tag, HolderLookup.Provider registries) {
        var id = ResourceLocation.tryParse(tag.getString("id"));
        var type = id == null ? null : TYPES.get(id);
        if (type == null) return null;
        MultiPart part = type.createPartServer(tag);
        if (part != null) part.load(tag, registries);
        return part;
    }
}
