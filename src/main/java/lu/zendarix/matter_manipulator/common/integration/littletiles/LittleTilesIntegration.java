/*
 * Connects LittleTiles tile blocks to the manipulator. Copy placement is reported as unsupported
 * and removal is always refused. A move is allowed only when every block of each structure
 * touching the block lies in the selection. Relocation checks, against the move's destinations,
 * that each structure's main block, member blocks and linked structures are moved too, and refuses
 * animating or animation-linked structures. Transforming turns the raw tile NBT of the main
 * content and of every structure child, remaps stored block offsets, and updates directional
 * structure fields. For that, the DirectionTransform is broken into an optional X mirror followed
 * by a sequence of quarter turns (Turn).
 */
package lu.zendarix.matter_manipulator.common.integration.littletiles;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lu.zendarix.matter_manipulator.api.BlockIntegration;
import lu.zendarix.matter_manipulator.api.DirectionTransform;
import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.api.IntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.PlacementRequirements;
import lu.zendarix.matter_manipulator.common.localization.MMIntegrationText;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import team.creative.creativecore.common.util.math.base.Axis;
import team.creative.creativecore.common.util.math.base.Facing;
import team.creative.creativecore.common.util.math.transformation.Rotation;
import team.creative.littletiles.LittleTilesRegistry;
import team.creative.littletiles.common.block.entity.BETiles;
import team.creative.littletiles.common.block.little.tile.LittleTile;
import team.creative.littletiles.common.block.little.tile.collection.LittleCollection;
import team.creative.littletiles.common.block.little.tile.parent.StructureParentCollection;
import team.creative.littletiles.common.grid.LittleGrid;
import team.creative.littletiles.common.structure.exception.CorruptedConnectionException;
import team.creative.littletiles.common.structure.exception.NotYetConnectedException;
import team.creative.littletiles.common.structure.registry.LittleStructureRegistry;

/** LittleTiles-specific raw block-entity NBT integration. */
public final class LittleTilesIntegration {
    public static final ResourceLocation TILES_ID = ResourceLocation.fromNamespaceAndPath("littletiles", "tiles");
    private static final String CONTENT = "content";
    private static final String TILES = "tiles";
    private static final String CHILDREN = "children";
    private static final String STRUCTURE = "structure";
    private static final String COORD = "coord";
    private static final String BLOCKS = "b";
    private static final String AIMED_STATE = "aS";
    private static final String TIMELINE = "timeline";
    /**
     * Top-level keys named after the six sides and the Y axis; transformBlockEntity deletes them
     * instead of remapping them.
     */
    private static final List<String> SIDE_CACHE = List.of("east", "west", "up", "down", "south", "north", "y_axis");

    private LittleTilesIntegration() {}

    public static void register(IntegrationRegistrar registrar) {
        // One integration instance serves all four tile block variants.
        registrar.block(
            TILES_ID,
            new TilesIntegration(),
            LittleTilesRegistry.BLOCK_TILES.value(),
            LittleTilesRegistry.BLOCK_TILES_TICKING.value(),
            LittleTilesRegistry.BLOCK_TILES_RENDERED.value(),
            LittleTilesRegistry.BLOCK_TILES_TICKING_RENDERED.value()
        );
    }

    private static final class TilesIntegration implements BlockIntegration {
        @Override
        public PlacementRequirements placementRequirements(IntegrationContext.Placement context, CompoundTag payload) {
            return PlacementRequirements.unsupported(MMIntegrationText.BLOCK_COST_LITTLETILES_COPY.text());
        }

        @Override
        public Component removalRefusal(BlockState state) {
            return MMIntegrationText.REFUSAL_LITTLETILES_REMOVAL.text();
        }

        /**
         * Null means the move may go ahead; any structure block outside the selection refuses it.
         */
        @Nullable
        @Override
        public Component moveRefusal(IntegrationContext.Capture context) {
            for (var block : structureBlocks(context)) {
                if (!context.inSelection(block)) {
                    return MMIntegrationText.REFUSAL_LITTLETILES_PARTIAL_STRUCTURE.text();
                }
            }
            return null;
        }

        /**
         * The same structure blocks are reported as peers so they are moved as one group.
         */
        @Override
        public Set<BlockPos> moveGroupPeers(IntegrationContext.Capture context) {
            return structureBlocks(context);
        }

        @Override public boolean relocatesBlockEntity(BlockState state) { return true; }

        /**
         * Only validates, returning the tag unchanged. Stored offsets are relative to the source
         * position and are checked against context.destinationOf, so every referenced block must
         * also be in the move.
         */
        @Override
        public CompoundTag relocateBlockEntity(IntegrationContext.Relocation context, CompoundTag blockEntity) {
            var source = context.source();
            for (var collection : structureCollections(blockEntity)) {
                // A child without a structure tag is a part of a structure whose main block sits
                // at its coord offset.
                if (!collection.contains(STRUCTURE, Tag.TAG_COMPOUND)) {
                    requireMoved(context, source.offset(coord(collection)), "its structure's main block");
                    continue;
                }
                var structure = collection.getCompound(STRUCTURE);
                // A structure counts as animating when aS is present and not -1, or when a
                // timeline is stored.
                if ((structure.contains(AIMED_STATE) && structure.getInt(AIMED_STATE) != -1) || structure.contains(TIMELINE)) {
                    throw new IllegalStateException("The LittleTiles structure at " + source.toShortString() + " is animating and cannot be moved");
                }
                var blocks = structure.getIntArray(BLOCKS);
                // blocks holds x,y,z offset triples; one or two leftover ints at the end are
                // ignored.
                for (int i = 0; i + 2 < blocks.length; i += 3) {
                    requireMoved(context, source.offset(blocks[i], blocks[i + 1], blocks[i + 2]), "a block of its structure");
                }
                for (var link : links(structure)) {
                    if (link.contains("entity") || link.contains("subWorld")) {
                        throw new IllegalStateException("The LittleTiles structure at " + source.toShortString() + " is linked to an animation and cannot be moved");
                    }
                    requireMoved(context, source.offset(coord(link)), "a linked structure");
                }
            }
            return blockEntity;
        }

        /**
         * Edits the nested compounds of blockEntity in place and returns the same tag. The main
         * tiles, each child's tiles, child coords, structure block offsets, link coords and
         * directional fields are all turned by the same Turn and transform.
         */
        @Override
        public CompoundTag transformBlockEntity(IntegrationContext.Transform context, CompoundTag blockEntity) {
            var transform = context.transform();
            var turn = Turn.of(transform);
            var grid = LittleGrid.getOrThrow(blockEntity);
            var content = blockEntity.getCompound(CONTENT);
            content.put(TILES, turnTiles(content.getCompound(TILES), grid, turn));

            for (var collection : structureCollections(blockEntity)) {
                collection.put(TILES, turnTiles(collection.getCompound(TILES), grid, turn));
                if (!collection.contains(STRUCTURE, Tag.TAG_COMPOUND)) {
                    // For a non-main child, only the offset to its main block needs turning.
                    putCoord(collection, transform.transformOffset(coord(collection)));
                    continue;
                }

                var structure = collection.getCompound(STRUCTURE);
                if (structure.contains(BLOCKS)) {
                    var blocks = structure.getIntArray(BLOCKS);
                    // Each x,y,z triple is turned in place, and the array is then written back
                    // under the same key.
                    for (int i = 0; i + 2 < blocks.length; i += 3) {
                        var turnedBlock = transform.transformOffset(new BlockPos(blocks[i], blocks[i + 1], blocks[i + 2]));
                        blocks[i] = turnedBlock.getX();
                        blocks[i + 1] = turnedBlock.getY();
                        blocks[i + 2] = turnedBlock.getZ();
                    }
                    structure.putIntArray(BLOCKS, blocks);
                }
                for (var link : links(structure)) {
                    putCoord(link, transform.transformOffset(coord(link)));
                }

                var type = LittleStructureRegistry.REGISTRY.get(structure.getString("id"));
                // An unregistered structure id keeps its directional fields as stored.
                if (type == null) continue;
                for (var field : type.directional) {
                    if (!structure.contains(field.saveKey)) continue;
                    var value = field.createTemporary(structure);
                    // The mirror is applied before the rotations, the same order Turn.apply uses
                    // on the tiles, so fields stay in step with the turned boxes.
                    if (turn.mirrorX()) value = field.transform(value, grid, Axis.X.getMatrix(), grid.rotationCenter);
                    for (var turnAxis : turn.rotations()) {
                        value = field.transform(value, grid, turnAxis.getMatrix(), grid.rotationCenter);
                    }
                    field.save(structure, value);
                }
            }

            SIDE_CACHE.forEach(blockEntity::remove);
            return blockEntity;
        }
    }

    /**
     * Returns an empty set for a block entity that is not BETiles. A non-main parent contributes
     * only its main block's position; a main parent contributes every position of its structure,
     * and an unconnected structure throws instead of giving a partial set.
     */
    private static Set<BlockPos> structureBlocks(IntegrationContext.Capture context) {
        var blocks = new HashSet<BlockPos>();
        if (!(context.blockEntity() instanceof BETiles tiles)) return blocks;
        for (var parent : tiles.structures()) {
            if (!(parent instanceof StructureParentCollection structure)) continue;
            if (!structure.isMain()) {
                blocks.add(structure.getStructurePosition());
                continue;
            }
            try {
                structure.getStructure().positions().forEach(blocks::add);
            } catch (CorruptedConnectionException | NotYetConnectedException exception) {
                throw new IllegalStateException("The LittleTiles structure at " + context.pos().toShortString() + " is not loaded", exception);
            }
        }
        return blocks;
    }

    /**
     * The linked position must have a destination in this move, otherwise the whole relocation
     * fails with a message naming what is missing.
     */
    private static void requireMoved(IntegrationContext.Relocation context, BlockPos linked, String what) {
        if (context.destinationOf(linked) == null) {
            throw new IllegalStateException("The LittleTiles block at " + context.source().toShortString() + " needs "
                + what + " at " + linked.toShortString() + ", which is outside the moved region");
        }
    }

    /**
     * The returned compounds are the list's own elements, so changes made to them in
     * transformBlockEntity land in blockEntity.
     */
    private static List<CompoundTag> structureCollections(CompoundTag blockEntity) {
        var children = blockEntity.getCompound(CONTENT).getList(CHILDREN, Tag.TAG_COMPOUND);
        var collections = new ArrayList<CompoundTag>(children.size());
        for (int i = 0; i < children.size(); i++) collections.add(children.getCompound(i));
        return collections;
    }

    /**
     * Gathers the single compound under k plus every compound in the c and e lists; each is
     * expected to carry a coord.
     */
    private static List<CompoundTag> links(CompoundTag structure) {
        var links = new ArrayList<CompoundTag>();
        if (structure.contains("k", Tag.TAG_COMPOUND)) links.add(structure.getCompound("k"));
        for (var key : List.of("c", "e")) {
            var list = structure.getList(key, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) links.add(list.getCompound(i));
        }
        return links;
    }

    /**
     * A missing coord reads as an empty array and, like any length other than three, throws.
     */
    private static BlockPos coord(CompoundTag holder) {
        var coord = holder.getIntArray(COORD);
        if (coord.length != 3) throw new IllegalStateException("Invalid LittleTiles structure coord " + holder);
        return new BlockPos(coord[0], coord[1], coord[2]);
    }

    private static void putCoord(CompoundTag holder, BlockPos coord) {
        holder.putIntArray(COORD, new int[]{coord.getX(), coord.getY(), coord.getZ()});
    }

    /**
     * The tiles are decoded into a LittleCollection, turned, and encoded again grouped by block
     * name. For each tile the list gets a one-int entry holding its colour, then each box array
     * with one extra leading slot. For example, box [1,2,3,4,5,6] is written as [0,1,2,3,4,5,6].
     * Tiles with the same block name share one list, with their colour entries separating them.
     */
    private static CompoundTag turnTiles(CompoundTag tiles, LittleGrid grid, Turn turn) {
        var collection = new LittleCollection();
        LittleCollection.loadExtended(collection, tiles);
        var turned = new CompoundTag();
        for (var tile : collection) {
            turn.apply(tile, grid);
            if (!turned.contains(tile.getBlockName())) turned.put(tile.getBlockName(), new ListTag());
            var boxes = turned.getList(tile.getBlockName(), Tag.TAG_INT_ARRAY);
            boxes.add(new IntArrayTag(new int[]{tile.color}));
            for (var box : tile) {
                var array = box.getArray();
                var extended = new int[array.length + 1];
                System.arraycopy(array, 0, extended, 1, array.length);
                boxes.add(new IntArrayTag(extended));
            }
        }
        return turned;
    }

    /**
     * mirrorX says whether an X mirror comes first; rotations are quarter turns applied in list
     * order after it.
     */
    private record Turn(boolean mirrorX, List<Rotation> rotations) {
        private static final Map<List<Facing>, List<Rotation>> QUARTER_TURNS = quarterTurns();

        /**
         * A proper rotation keeps east × up equal to south, for example (1,0,0) × (0,1,0) =
         * (0,0,1). Mirroring east to west gives west × up = north, so mirrored is true. East is
         * then flipped back, and the quarter turns taking (EAST, UP) to the resulting pair are
         * looked up; for that pure mirror the pair is (EAST, UP), giving no rotations.
         */
        static Turn of(DirectionTransform transform) {
            var east = transform.transform(Direction.EAST);
            var up = transform.transform(Direction.UP);
            boolean mirrored = !east.getNormal().cross(up.getNormal()).equals(transform.transform(Direction.SOUTH).getNormal());
            var rotatedEast = mirrored ? east.getOpposite() : east;
            return new Turn(mirrored, QUARTER_TURNS.get(List.of(Facing.get(rotatedEast), Facing.get(up))));
        }

        void apply(LittleTile tile, LittleGrid grid) {
            if (mirrorX) tile.transform(Axis.X.getMatrix(), grid.rotationCenter);
            for (var rotation : rotations) tile.transform(rotation.getMatrix(), grid.rotationCenter);
        }

        /**
         * A breadth-first search over sequences of clockwise X, Y and Z quarter turns, tracking
         * where EAST and UP end up. Each (east, up) pair keeps the first, and so shortest,
         * sequence found. Sequences reaching a pair already seen are not extended, so the search
         * ends once no new pair appears.
         */
        private static Map<List<Facing>, List<Rotation>> quarterTurns() {
            var turns = new HashMap<List<Facing>, List<Rotation>>();
            var queue = new ArrayDeque<List<Rotation>>();
            queue.add(List.of());
            while (!queue.isEmpty()) {
                var sequence = queue.poll();
                var east = Facing.EAST;
                var up = Facing.UP;
                for (var rotation : sequence) {
                    east = rotation.rotate(east);
                    up = rotation.rotate(up);
                }
                if (turns.putIfAbsent(List.of(east, up), sequence) != null) continue;
                for (var rotation : List.of(Rotation.X_CLOCKWISE, Rotation.Y_CLOCKWISE, Rotation.Z_CLOCKWISE)) {
                    var next = new ArrayList<>(sequence);
                    next.add(rotation);
                    queue.add(List.copyOf(next));
                }
            }
            return Map.copyOf(turns);
        }
    }
}
