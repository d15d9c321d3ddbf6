/*
 * Works out which faces of a preview block can be skipped. opaqueUnitCube accepts only states
 * whose model is a plain solid cube with exactly one fully opaque, full-size quad per side.
 * hiddenSides hides a side only when the caller's predicate reports such a cube next to it and
 * vanilla face culling would also skip that face. VisibleFaces wraps a model and returns no quads
 * for the sides in the hidden set.
 */
package lu.zendarix.matter_manipulator.client.preview;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

final class PreviewCulling {

    /**
     * Direction.values() clones its array on every call, so the loops below share this one copy.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private PreviewCulling() {
    }

    /** Sides that face an opaque unit cube and that vanilla face culling would also skip. */
    static Set<Direction> hiddenSides(
            BlockState state, BlockPos pos, BlockGetter level, Predicate<BlockPos> opaqueUnitCubeAt
    ) {
        EnumSet<Direction> hidden = EnumSet.noneOf(Direction.class);
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbour = pos.relative(direction);
            // Both tests must agree; if vanilla would still draw the face, it stays visible even
            // against an opaque cube.
            if (opaqueUnitCubeAt.test(neighbour)
                    && !Block.shouldRenderFace(state, level, pos, direction, neighbour)) {
                hidden.add(direction);
            }
        }
        return hidden;
    }

    static boolean opaqueUnitCube(Minecraft minecraft, BlockState state) {
        // Block entities, non-occluding states and states that are not solid-rendering in an empty
        // getter are rejected before any model work.
        if (state.hasBlockEntity() || !state.canOcclude()
                || !state.isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) return false;
        BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);
        // Only plain baked models whose sole render type is solid qualify.
        if (!(model instanceof SimpleBakedModel) || !model.getRenderTypes(state, RandomSource.create(42L), ModelData.EMPTY)
                .asList().equals(List.of(RenderType.solid()))) {
            return false;
        }
        // Quads with no cull side are drawn whatever the neighbours are, so any such quad
        // disqualifies the model.
        if (!model.getQuads(state, null, RandomSource.create(42L), ModelData.EMPTY, RenderType.solid()).isEmpty()) {
            return false;
        }
        for (Direction direction : DIRECTIONS) {
            List<BakedQuad> quads = model.getQuads(state, direction, RandomSource.create(42L), ModelData.EMPTY,
                    RenderType.solid());
            // Each side needs exactly one quad that spans the whole unit face and whose sprite has
            // no pixel below full alpha.
            if (quads.size() != 1 || !unitFace(quads.get(0).getVertices(), direction)
                    || !opaqueTexture(quads.get(0).getSprite().contents().getOriginalImage())) {
                return false;
            }
        }
        return true;
    }

    static boolean opaqueTexture(NativeImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The top byte of the packed pixel is alpha; a single pixel below 255 fails the
                // whole texture.
                if (image.getPixelRGBA(x, y) >>> 24 != 255) return false;
            }
        }
        return true;
    }

    private static boolean unitFace(int[] vertices, Direction direction) {
        int corners = 0;
        for (int vertex = 0; vertex < 4; vertex++) {
            // Vertices are read with a stride of 8 ints: indices 0 to 2 hold the position floats
            // and index 3 holds the packed color, whose top byte must be full alpha.
            if ((vertices[vertex * 8 + 3] >>> 24) != 255) return false;
            int corner = 0;
            for (int axis = 0; axis < 3; axis++) {
                float value = Float.intBitsToFloat(vertices[vertex * 8 + axis]);
                // Every coordinate must be exactly 0 or 1. On the face's own axis it must be 1 for
                // a positive direction and 0 for a negative one.
                if (value != 0f && value != 1f) return false;
                if (axis == direction.getAxis().ordinal()
                        && value != (direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0)) return false;
                // Packs the corner into three bits, so the vertex (1, 0, 1) gives corner 1 | 4 =
                // 5.
                corner |= (int) value << axis;
            }
            corners |= 1 << corner;
        }
        // Four distinct corners are needed so the vertices cover the full face instead of
        // repeating a point; for UP they are 2, 3, 6 and 7.
        return Integer.bitCount(corners) == 4;
    }

    static final class VisibleFaces extends BakedModelWrapper<BakedModel> {

        private final Set<Direction> hidden;

        VisibleFaces(BakedModel model, Set<Direction> hidden) {
            super(model);
            this.hidden = hidden;
        }

        @Override
        public List<BakedQuad> getQuads(
                BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType
        ) {
            // Quads with a null side pass through unchanged, since the hidden set holds only
            // directions and EnumSet.contains(null) is false.
            return hidden.contains(side) ? List.of() : originalModel.getQuads(state, side, random, data, renderType);
        }
    }
}
