/*
 * Describes a block state by its block id and a tag mapping property names to value strings, so it
 * can be saved, compared and read back even when the block is not registered. fromState builds
 * specs from live states and caches one spec per state in a concurrent map. fromTag and save
 * round-trip a two-key tag form, and upgraded runs the game's data fixer from an older data
 * version. tryResolve turns the spec back into a BlockState once and memoises the result. It
 * starts from the block's default state and applies each stored property that parses.
 */
package lu.zendarix.matter_manipulator.common.state;

import com.mojang.serialization.Dynamic;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lu.zendarix.matter_manipulator.common.build.PlanStats;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateSpec {
    private static final String TAG_BLOCK = "block";
    private static final String TAG_PROPERTIES = "properties";
    /**
     * Shared across threads. Entries are only added, never removed, so each distinct state keeps
     * its spec for as long as the class is loaded.
     */
    private static final Map<BlockState, BlockStateSpec> BY_STATE = new ConcurrentHashMap<>();

    private final ResourceLocation blockId;
    private final CompoundTag properties;
    /**
     * Null means not yet parsed, and Optional.empty means parsed but the block id is unregistered.
     * It is written without synchronisation, so concurrent callers may each run parse before one
     * result is kept.
     */
    private Optional<BlockState> resolved;

    public BlockStateSpec(ResourceLocation blockId, CompoundTag properties) {
        this.blockId = blockId;
        // The tag is copied so later edits to the caller's tag cannot change this spec's equals or
        // hashCode.
        this.properties = properties.copy();
    }

    public static BlockStateSpec fromState(BlockState state) {
        BlockStateSpec cached = BY_STATE.get(state);
        if (cached != null) {
            return cached;
        }
        BlockStateSpec spec = create(state);
        // If another thread stored a spec for the same state between the get and this call, that
        // spec is returned, so all callers share one instance.
        BlockStateSpec prior = BY_STATE.putIfAbsent(state, spec);
        return prior != null ? prior : spec;
    }

    private static BlockStateSpec create(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        CompoundTag props = new CompoundTag();
        for (var entry : state.getValues().entrySet()) {
            // Values are stored as the property's serialised name, for example facing set to
            // north, which setProperty later parses back.
            props.putString(entry.getKey().getName(), propertyValueName(entry.getKey(), entry.getValue()));
        }
        return new BlockStateSpec(id, props);
    }

    public static Optional<BlockStateSpec> fromTag(CompoundTag tag) {
        if (!tag.contains(TAG_BLOCK)) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(TAG_BLOCK));
        if (id == null) {
            return Optional.empty();
        }
        // A missing properties entry yields an empty compound, which gives a spec that resolves to
        // the block's default state.
        CompoundTag props = tag.getCompound(TAG_PROPERTIES);
        return Optional.of(new BlockStateSpec(id, props));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG_BLOCK, blockId.toString());
        tag.put(TAG_PROPERTIES, properties.copy());
        return tag;
    }

    /**
     * Builds the vanilla Name/Properties block-state form, lets the data fixer rewrite it from
     * fromDataVersion to the running game's data version, and reads it back. If the fixed name
     * does not parse, this spec is returned unchanged.
     */
    public BlockStateSpec upgraded(int fromDataVersion) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", blockId.toString());
        tag.put("Properties", properties.copy());
        CompoundTag fixed = (CompoundTag) DataFixers.getDataFixer()
                .update(
                        References.BLOCK_STATE,
                        new Dynamic<>(NbtOps.INSTANCE, tag),
                        fromDataVersion,
                        SharedConstants.getCurrentVersion().getDataVersion().getVersion()
                )
                .getValue();
        ResourceLocation id = ResourceLocation.tryParse(fixed.getString("Name"));
        return id == null ? this : new BlockStateSpec(id, fixed.getCompound("Properties"));
    }

    public boolean isKnown() {
        return BuiltInRegistries.BLOCK.containsKey(blockId);
    }

    public boolean isAir() {
        return tryResolve().map(BlockState::isAir).orElse(false);
    }

    public Optional<BlockState> tryResolve() {
        Optional<BlockState> value = resolved;
        if (value == null) {
            value = parse();
            resolved = value;
        }
        return value;
    }

    private Optional<BlockState> parse() {
        PlanStats.count(PlanStats.Counter.SPEC_RESOLVES);
        if (!isKnown()) {
            return Optional.empty();
        }

        BlockState state = BuiltInRegistries.BLOCK.get(blockId).defaultBlockState();
        // Iterates the block's own properties, so stored names the block lacks are ignored. A
        // stored value that fails to parse leaves that property at its default.
        for (Property<?> property : state.getProperties()) {
            if (properties.contains(property.getName())) {
                state = setProperty(state, property, properties.getString(property.getName()));
            }
        }
        return Optional.of(state);
    }

    /**
     * Throws IllegalStateException when the block id is not registered. tryResolve and isAir are
     * the non-throwing alternatives.
     */
    public BlockState resolve() {
        return tryResolve().orElseThrow(() -> new IllegalStateException("Unknown block id " + blockId));
    }

    public Block block() {
        return resolve().getBlock();
    }

    public ResourceLocation blockId() {
        return blockId;
    }

    public String displayName() {
        return blockId.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Compares only the id and property tag and leaves out the memoised state, so a resolved
        // spec equals an unresolved one with the same data.
        return other instanceof BlockStateSpec spec && blockId.equals(spec.blockId) && properties.equals(spec.properties);
    }

    @Override
    public int hashCode() {
        return 31 * blockId.hashCode() + properties.hashCode();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> BlockState setProperty(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        return parsed.map(propertyValue -> state.setValue(property, propertyValue)).orElse(state);
    }

    /**
     * Raw types let a wildcard property and its value from getValues be passed together without a
     * capture helper.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String propertyValueName(Property property, Comparable value) {
        return property.getName(value);
    }
}
