// Stand-in for ProjectRed's BaseCenterWirePart: a framed wire running through the centre of its cell.
package mrtjp.projectred.transmission.part;

import codechicken.multipart.util.PartMap;

import mrtjp.projectred.transmission.WireType;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * connMap, by side s: bit s a straight connection (a centre wire in the next cell), bit 6 + s an
 * internal one (a face wire on side s of this cell).
 */
public class BaseCenterWirePart extends BaseWirePart {
    /** The microblock material covering the frame, saved as "mat"; null when bare. */
    private @Nullable String material;

    public BaseCenterWirePart(WireType wireType) {
        super(wireType);
    }

    public @Nullable String getMaterial() {
        return material;
    }

    public void setMaterial(@Nullable String material) {
        this.material = material;
    }

    @Override
    public int getSlotMask() {
        return PartMap.CENTRE.mask;
    }

    /** Whether the wire reaches out towards side s, straight or internally. */
    public boolean maskConnects(int s) {
        return (connMap & 0x41 << s) != 0;
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        super.save(tag, registries);
        if (material != null) tag.putString("mat", material);
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        super.load(tag, registries);
        material = tag.contains("mat", Tag.TAG_STRING) ? tag.getString("mat") : null;
    }

    @Override
    protected int computeConnMap() {
        int map = 0;
        for (var side : Direction.values()) {
            int s = side.get3DDataValue();
            var next = tileAt(pos().relative(side));
            if (next != null) {
                for (var part : next.getPartList()) {
                    if (part instanceof BaseCenterWirePart wire && connectsTo(wire)) map |= 1 << s;
                }
            }
            for (var part : tile().getPartList()) {
                if (part instanceof BaseFaceWirePart wire && wire.getSide() == s && connectsTo(wire)) map |= 1 << 6 + s;
            }
        }
        return map;
    }

    /** The frame, a box at the centre of the cell. */
    @Override
    public VoxelShape getCollisionShape(CollisionContext context) {
        return box(span(4, 12));
    }
}
