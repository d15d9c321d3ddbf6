// Stand-in for Minecraft's ItemStack: an item, a count and the stack's own data components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class ItemStack implements DataComponentHolder {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** {id, count, components}; an empty stack cannot be encoded. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            if (input.isEmpty()) return DataResult.error(() -> "Item must not be minecraft:air");
            T map = ops.mergeToMap(ops.emptyMap(), ops.createString("id"), ops.createString(BuiltInRegistries.ITEM.getKey(input.getItem()).toString())).getOrThrow();
            // The count is always written here; the game's codec leaves it out when it is 1.
            map = ops.mergeToMap(map, ops.createString("count"), ops.createInt(input.getCount())).getOrThrow();
            DataComponentPatch patch = input.getComponentsPatch();
            if (!patch.isEmpty()) {
                DataResult<T> components = DataComponentPatch.CODEC.encodeStart(ops, patch);
                if (components.isError()) return components;
                map = ops.mergeToMap(map, ops.createString("components"), components.getOrThrow()).getOrThrow();
            }
            return DataResult.success(map);
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                String id = null;
                int count = 1;
                DataComponentPatch patch = DataComponentPatch.EMPTY;
                for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                    String key = ops.getStringValue(entry.getFirst()).result().orElse("");
                    switch (key) {
                        case "id" -> id = ops.getStringValue(entry.getSecond()).result().orElse(null);
                        case "count" -> count = ops.getNumberValue(entry.getSecond()).result().map(Number::intValue).orElse(1);
                        case "components" -> {
                            DataResult<DataComponentPatch> parsed = DataComponentPatch.CODEC.parse(ops, entry.getSecond());
                            if (parsed.isError()) return DataResult.error(() -> parsed.errorMessage().orElse(""));
                            patch = parsed.getOrThrow();
                        }
                        default -> {
                        }
                    }
                }
                String itemId = id;
                ResourceLocation location = itemId == null ? null : ResourceLocation.tryParse(itemId);
                Optional<Item> item = location == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(location);
                if (item.isEmpty()) return DataResult.error(() -> "Unknown item: " + itemId);
                if (item.get() == Items.AIR) return DataResult.error(() -> "Item must not be minecraft:air");
                if (count <= 0 || count > 99) {
                    int c = count;
                    return DataResult.error(() -> "Value must be within range [1;99]: " + c);
                }
                return DataResult.success(Pair.of(new ItemStack(item.get(), count, PatchedDataComponentMap.fromPatch(item.get().components(), patch)), ops.empty()));
            });
        }
    };

    /** Like CODEC, with the empty stack written as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            return input.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encode(input, ops, prefix);
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            boolean emptyMap = ops.getMapValues(input).result().map(s -> s.findAny().isEmpty()).orElse(false);
            return emptyMap ? DataResult.success(Pair.of(EMPTY, ops.empty())) : CODEC.decode(ops, input);
        }
    };

    /** Count (0 for empty), item id, then the component patch as NBT. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    buf.writeVarInt(0);
                    return;
                }
                buf.writeVarInt(stack.getCount());
                // The item goes out as its id string and the patch as NBT, not as the game's
                // numeric registry id and component stream codec, so these bytes do not match the
                // game's.
                buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                buf.writeNbt(DataComponentPatch.CODEC.encodeStart(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), stack.getComponentsPatch()).getOrThrow());
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) return EMPTY;
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf()));
                Tag patchTag = buf.readNbt();
                DataComponentPatch patch = DataComponentPatch.CODEC.parse(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), patchTag).getOrThrow();
                return new ItemStack(item, count, PatchedDataComponentMap.fromPatch(item.components(), patch));
            });

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                // IllegalArgumentException here on both sides; the game throws netty's
                // EncoderException when writing and DecoderException when reading.
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            buf -> {
                ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                return stack;
            });

    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = listOf(OPTIONAL_STREAM_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> LIST_STREAM_CODEC = listOf(STREAM_CODEC);

    private static StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> listOf(StreamCodec<RegistryFriendlyByteBuf, ItemStack> element) {
        return StreamCodec.of(
                (buf, list) -> {
                    buf.writeVarInt(list.size());
                    for (ItemStack stack : list) element.encode(buf, stack);
                },
                buf -> {
                    int size = buf.readVarInt();
                    // Lists decode into an ArrayList here; the game's decode into a NonNullList.
                    List<ItemStack> list = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) list.add(element.decode(buf));
                    return list;
                });
    }

    private final @Nullable Item item;
    private int count;
    private final PatchedDataComponentMap components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, new PatchedDataComponentMap(item.asItem().components()));
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count, PatchedDataComponentMap.fromPatch(item.value().components(), patch));
    }

    private ItemStack(Item item, int count, PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    private ItemStack(@Nullable Void unused) {
        this.item = null;
        this.components = new PatchedDataComponentMap(DataComponentMap.EMPTY);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> other) {
        return getItem() == other.value();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && getCount() > max) setCount(max);
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && !isDamaged();
    }

    public boolean isDamageableItem() {
        // UNBREAKABLE is not checked here; in the game an unbreakable stack is not damageable.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Mth.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage());
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /** Takes up to the amount off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    @Override
    public DataComponentMap getComponents() {
        return isEmpty() ? DataComponentMap.EMPTY : components;
    }

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : components.asPatch();
    }

    public boolean isComponentsPatchEmpty() {
        return isEmpty() || components.isPatchEmpty();
    }

    public void applyComponents(DataComponentPatch patch) {
        components.applyPatch(patch);
    }

    public <T> @Nullable T set(DataComponentType<? super T> type, @Nullable T value) {
        return components.set(type, value);
    }

    public <T> @Nullable T update(DataComponentType<T> type, T defaultValue, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, defaultValue)));
    }

    public <T, U> @Nullable T update(DataComponentType<T> type, T defaultValue, U updateContext, BiFunction<T, U, T> updater) {
        return set(type, updater.apply(getOrDefault(type, defaultValue), updateContext));
    }

    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        return components.remove(type);
    }

    // NeoForge's overloads that take a supplier of the type (a DeferredHolder).

    public <T> @Nullable T set(Supplier<? extends DataComponentType<? super T>> type, @Nullable T value) {
        return set(type.get(), value);
    }

    public <T> @Nullable T update(Supplier<? extends DataComponentType<T>> type, T defaultValue, UnaryOperator<T> updater) {
        return update(type.get(), defaultValue, updater);
    }

    public <T> @Nullable T remove(Supplier<? extends DataComponentType<? extends T>> type) {
        return remove(type.get());
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public Component getHoverName() {
        // Only CUSTOM_NAME is read here; the game falls back to the ITEM_NAME component before the
        // item's own name.
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    /** "[name]" in the rarity's colour. */
    public Component getDisplayName() {
        // The game also italicises a custom name and adds a hover event that shows the item; this
        // stub does neither.
        return Component.empty().append("[").append(getHoverName()).append("]")
                .withStyle(getOrDefault(DataComponents.RARITY, Rarity.COMMON).color());
    }

    public Rarity getRarity() {
        // Returned as stored here; the game raises the rarity of enchanted stacks.
        return getOrDefault(DataComponents.RARITY, Rarity.COMMON);
    }

    /** The name, the item's own lines, the lore, and the id when advanced. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        // The game adds further lines, such as enchantments, and durability when advanced; only
        // these are built here.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName().copy().withStyle(getRarity().color()));
        if (!has(DataComponents.HIDE_ADDITIONAL_TOOLTIP)) getItem().appendHoverText(this, context, lines, flag);
        for (Component line : getOrDefault(DataComponents.LORE, ItemLore.EMPTY).styledLines()) lines.add(line);
        if (flag.isAdvanced()) lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(getItem()).toString()).withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    public Optional<TooltipComponent> getTooltipImage() {
        return getItem().getTooltipImage(this);
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        Tag saved = save(registries);
        if (prefix instanceof CompoundTag merged && saved instanceof CompoundTag compound) return merged.merge(compound);
        return saved;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        // A tag that fails to parse is dropped without a log line here, unlike the game, which
        // logs the error.
        return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    /** An empty tag, or one that does not parse, gives the empty stack. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || Objects.equals(a.getComponents(), b.getComponents());
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!matches(a.get(i), b.get(i))) return false;
        }
        return true;
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        return stack == null ? 0 : 31 * stack.getItem().hashCode() + stack.getComponents().hashCode();
    }

    public static int hashStackList(List<ItemStack> list) {
        int hash = 0;
        for (ItemStack stack : list) hash = hash * 31 + hashItemAndComponents(stack);
        return hash;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
