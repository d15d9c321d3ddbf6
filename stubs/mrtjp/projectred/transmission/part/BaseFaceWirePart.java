// Stand-in for ProjectRed's BaseFaceWirePart: a wire lying on one face of its cell.
package mrtjp.projectred.transmission.part;

import codechicken.lib.vec.Rotation;
import codechicken.multipart.block.TileMultipart;

import mrtjp.projectred.core.tile.IConnectableBlockEntity;
import mrtjp.projectred.transmission.WireType;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * connMap, by rotation r about the wire's side (see Rotation.rotateSide): bit 4 + r a straight
 * connection (a face wire on the same side in the next cell, or a connectable block there), bit 8 + r
 * an internal one (a face wire on side rotateSide(side, r) of this cell), bit 12 the centre wire.
 * Bits 0 to 3, for connections around the edge of the supporting block, are not worked out here.
 */
public class BaseFaceWirePart extends BaseWirePart {
    private int side;

    public BaseFaceWirePart(WireType wireType) {
        super(wireType);
    }

    public int getSide() {
        return side;
    }

    public void setSide(int side) {
        this.side = side;
    }

    @Override
    public int getSlotMask() {
        return 1 << side;
    }

    /** Whether the wire reaches out towards rotation r, straight or internally. */
    public boolean maskConnects(int r) {
        return (connMap & 0x110 << r) != 0;
    }

    public boolean connectsToCentre() {
        return (connMap & 0x1000) != 0;
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        super.save(tag, registries);
        tag.putByte("side", (byte) side);
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        super.load(tag, registries);
        side = tag.getByte("side");
    }

    @Override
    protected int computeConnMap() {
        var level = tile().getLevel();
        int map = 0;
        for (int r = 0; r < 4; r++) {
            int absolute = Rotation.rotateSide(side, r);
            if (faceWire(tile(), absolute) != null) map |= 0x100 << r;
            var next = pos().relative(Direction.from3DDataValue(absolute));
            var nextTile = tileAt(next);
            if (nextTile != null ? faceWire(nextTile, side) != null
                : level != null && level.getBlockEntity(next) instanceof IConnectableBlockEntity) {
                map |= 0x10 << r;
            }
        }
        for (var part : tile().getPartList()) {
            if (part instanceof BaseCenterWirePart centre && connectsTo(centre)) map |= 0x1000;
        }
        return map;
    }

    /** The face wire on the side in the tile that this wire connects to, if any. */
    private @Nullable BaseFaceWirePart faceWire(TileMultipart tile, int onSide) {
        for (var part : tile.getPartList()) {
            if (part != this && part instanceof BaseFaceWirePart wire && wire.side == onSide && connectsTo(wire)) return wire;
        }
        return null;
    }

    /** A thin strip on its side, reaching out towards each connection; insulated wire is wider. */
    @Override
    public VoxelShape getCollisionShape(CollisionContext context) {
        double half = getWireType().getColour() < 0 ? 1 : 2;
        VoxelShape shape = box(against(span(8 - half, 8 + half), side, half + 1));
        for (int r = 0; r < 4; r++) {
            if (maskConnects(r)) {
                var arm = against(against(span(8 - half, 8 + half), side, half + 1), Rotation.rotateSide(side, r), 8 + half);
                shape = Shapes.or(shape, box(arm));
            }
        }
        return shape;
    }
}
