// Stand-in for Minecraft's BuiltInRegistries: the built-in registries, only those this mod and its stand-ins use.
package net.minecraft.core.registries;

import com.mojang.serialization.Lifecycle;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private static final WritableRegistry<WritableRegistry<?>> WRITABLE_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Registry.ROOT_REGISTRY_NAME), Lifecycle.stable());
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Registry<? extends Registry<?>> REGISTRY = (Registry) WRITABLE_REGISTRY;

    /** Unknown ids give minecraft:air; the first lookup loads Blocks. */
    public static final DefaultedRegistry<Block> BLOCK = registerDefaulted(Registries.BLOCK, "air", () -> load(Blocks.class));
    /** Unknown ids give the air item; the first lookup loads Items. */
    public static final DefaultedRegistry<Item> ITEM = registerDefaulted(Registries.ITEM, "air", () -> load(Items.class));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registerSimple(Registries.BLOCK_ENTITY_TYPE, () -> load(BlockEntityType.class));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = registerSimple(Registries.DATA_COMPONENT_TYPE, () -> load(DataComponents.class));
    /**
     * No bootstrap is passed here, so this registry gets only the tabs that other code registers;
     * Minecraft's registry is filled with the vanilla creative tabs.
     */
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = registerSimple(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<SoundEvent> SOUND_EVENT = registerSimple(Registries.SOUND_EVENT, () -> load(SoundEvents.class));

    private BuiltInRegistries() {
    }

    private static <T> DefaultedRegistry<T> registerDefaulted(ResourceKey<? extends Registry<T>> key, String defaultKey, Runnable bootstrap) {
        return add(key, new DefaultedMappedRegistry<>(defaultKey, key, bootstrap));
    }

    private static <T> Registry<T> registerSimple(ResourceKey<? extends Registry<T>> key, Runnable bootstrap) {
        return add(key, new MappedRegistry<>(key, bootstrap));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T, R extends WritableRegistry<T>> R add(ResourceKey<? extends Registry<T>> key, R registry) {
        ((WritableRegistry) WRITABLE_REGISTRY).register(key, registry, net.minecraft.core.RegistrationInfo.BUILT_IN);
        return registry;
    }

    private static void load(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
