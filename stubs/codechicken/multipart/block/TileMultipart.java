// Stand-in for CB Multipart's TileMultipart; its recalcLight first runs the handler that the mod's TileMultipartLightMixin injects at its head, since no mixin is applied here.
package codechicken.multipart.block;

import codechicken.multipart.api.part.MultiPart;
import codechicken.multipart.init.CBMultipartModContent;
import codechicken.multipart.init.MultiPartRegistries;
import codechicken.multipart.util.MultipartHelper;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class TileMultipart extends BlockEntity {
    private final List<MultiPart> parts = new ArrayList<>();

    public TileMultipart(BlockPos pos, BlockState state) {
        super(CBMultipartModContent.MULTIPART_TILE_TYPE.get(), pos, state);
    }

    public List<MultiPart> getPartList() {
        return Collections.unmodifiableList(parts);
    }

    public boolean canAddPart(MultiPart part) {
        for (var other : parts) {
            if (!other.occlusionTest(part) || !part.occlusionTest(other)) return false;
        }
        return true;
    }

    /**
     * Adds the part to the multipart at the position, making the position a multipart block first
     * when it holds a replaceable block. Null when the part cannot go there.
     */
    public static @Nullable TileMultipart addPart(Level level, BlockPos pos, MultiPart part) {
        var tile = MultipartHelper.getOrConvertTile(level, pos);
        if (tile == null) {
            if (!level.getBlockState(pos).canBeReplaced()) return null;
            var state = CBMultipartModContent.MULTIPART_BLOCK.get().defaultBlockState();
            level.setBlock(pos, state, 3);
            tile = MultipartHelper.getOrConvertTile(level, pos);
            if (tile == null) {
                tile = new TileMultipart(pos, state);
                level.setBlockEntity(tile);
            }
        }
        if (!tile.canAddPart(part)) return null;
        tile.add(part);
        part.onAdded();
        tile.notifyPartChange(part);
        return tile;
    }

    private void add(MultiPart part) {
        parts.add(part);
        part.bind(this);
    }

    /** A tile holding the parts saved under "parts", or null when none of them loads. */
    public static @Nullable TileMultipart fromNBT(CompoundTag tag, BlockPos pos, HolderLookup.Provider registries) {
        var tile = new TileMultipart(pos, CBMultipartModContent.MULTIPART_BLOCK.get().defaultBlockState());
        tile.loadParts(tag.getList("parts", 10), registries);
        return tile.parts.isEmpty() ? null : tile;
    }

    private void loadParts(ListTag saved, HolderLookup.Provider registries) {
        parts.clear();
        for (int i = 0; i < saved.size(); i++) {
            var part = MultiPartRegistries.loadPart(saved.getCompound(i), registries);
            if (part != null) add(part);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        loadParts(tag.getList("parts", 10), registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        var saved = new ListTag();
        for (var part : parts) saved.add(MultiPartRegistries.savePart(new CompoundTag(), part, registries));
        tag.put("parts", saved);
    }

    public void onChunkLoad(LevelChunk chunk) {
        for (var part : List.copyOf(parts)) part.onChunkLoad(chunk);
    }

    /** Tells the other parts, and the parts of neighbouring multiparts, that a part changed (null: all of them). */
    public void notifyPartChange(@Nullable MultiPart changed) {
        for (var part : List.copyOf(parts)) {
            if (part != changed) part.onPartChanged(changed);
        }
        var level = getLevel();
        if (level != null) {
            for (var side : Direction.values()) {
                var neighbour = MultipartHelper.getOrConvertTile(level, getBlockPos().relative(side));
                if (neighbour == null) continue;
                for (var part : List.copyOf(neighbour.parts)) part.onNeighborBlockChanged(getBlockPos());
            }
        }
        setChanged();
        recalcLight(false, true);
    }

    /** Shapes are built from the parts when asked for, so only the neighbours need to hear of it. */
    public void notifyShapeChange() {
        var level = getLevel();
        if (level != null) level.blockUpdated(getBlockPos(), getBlockState().getBlock());
    }

    public void recalcLight(boolean sky, boolean block) {
        var callback = new CallbackInfo("recalcLight", true);
        LightMixin.run(this, sky, block, callback);
        if (callback.isCancelled()) return;

        // The full recalculation: the block is rechecked and the light engine runs at once
        var level = getLevel();
        if (level == null) return;
        level.getLightEngine().checkBlock(getBlockPos());
        level.getLightEngine().runLightUpdates();
    }

    /**
     * Runs TileMultipartLightMixin's injected handler on a tile. The handler is a private method of
     * the abstract mixin class, so its code is copied with ASM into a static method whose first
     * argument takes the place of this (the locals keep their slots), in a hidden class of this
     * package. Without the mixin class on the class path no handler runs, as no mixin would apply.
     */
    private static final class LightMixin {
        private static final String MIXIN =
            "lu/zendarix/matter_manipulator/mixins/integration/projectred/TileMultipartLightMixin";
        private static final String HANDLER = "matter_manipulator$queueLightCheck";
        private static final @Nullable MethodHandle HANDLE = copyHandler();

        static void run(TileMultipart tile, boolean sky, boolean block, CallbackInfo callback) {
            if (HANDLE == null) return;
            try {
                HANDLE.invokeExact(tile, sky, block, callback);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }

        private static @Nullable MethodHandle copyHandler() {
            byte[] bytes;
            try (var in = TileMultipart.class.getClassLoader().getResourceAsStream(MIXIN + ".class")) {
                if (in == null) return null;
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The ASM on the class path may predate Java 21 class files; the handler uses nothing newer than Java 17
            bytes[6] = 0;
            bytes[7] = (byte) Opcodes.V17;

            String tile = Type.getInternalName(TileMultipart.class);
            var writer = new ClassWriter(0);
            writer.visit(Opcodes.V17, Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, tile + "$LightMixinHandler", null,
                "java/lang/Object", null);
            var copier = new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    if (!name.equals(HANDLER)) return null;
                    return writer.visitMethod(Opcodes.ACC_STATIC, name, "(L" + tile + ";" + descriptor.substring(1), null, exceptions);
                }
            };
            // References to the mixin class become references to the tile it is applied to
            new ClassReader(bytes).accept(new ClassRemapper(copier, new SimpleRemapper(MIXIN, tile)), 0);
            writer.visitEnd();
            try {
                var lookup = MethodHandles.lookup().defineHiddenClass(writer.toByteArray(), true);
                return lookup.findStatic(lookup.lookupClass(), HANDLER, MethodType.methodType(
                    void.class, TileMultipart.class, boolean.class, boolean.class, CallbackInfo.class));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot copy " + HANDLER, e);
            }
        }
    }
}
