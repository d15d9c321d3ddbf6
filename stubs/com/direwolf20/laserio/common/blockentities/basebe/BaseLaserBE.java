// Stand-in for LaserIO's BaseLaserBE: only what this mod calls.
package com.direwolf20.laserio.common.blockentities.basebe;

import java.awt.Color;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A laser block: its links to other lasers (kept as offsets from this block, on both ends) and
 * the colour of its beams. The end that drew a link also lists it as rendered.
 */
public class BaseLaserBE extends BlockEntity {
    public static final Color DEFAULT_COLOR = new Color(255, 0, 0, 255);
    public static final int DEFAULT_WRENCH_ALPHA = 0;

    private final Set<BlockPos> connections = new LinkedHashSet<>();
    private final Set<BlockPos> renderedConnections = new LinkedHashSet<>();
    private Color laserColor = DEFAULT_COLOR;
    private int wrenchAlpha = DEFAULT_WRENCH_ALPHA;

    public BaseLaserBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Offsets from this block to every linked laser. */
    public Set<BlockPos> getConnections() {
        return Collections.unmodifiableSet(connections);
    }

    /** Offsets from this block to the linked lasers whose beam this end draws. */
    public Set<BlockPos> getRenderedConnections() {
        return Collections.unmodifiableSet(renderedConnections);
    }

    public boolean isNodeConnected(BlockPos pos) {
        return connections.contains(pos.subtract(getBlockPos()));
    }

    /** Links this laser to the one at {@code pos}; this end draws the beam. */
    public void addConnection(BlockPos pos, BaseLaserBE peer) {
        var offset = pos.subtract(getBlockPos());
        connections.add(offset);
        renderedConnections.add(offset);
        peer.connections.add(getBlockPos().subtract(pos));
        setChanged();
        peer.setChanged();
    }

    public Color getColor() {
        return laserColor;
    }

    public int getWrenchAlpha() {
        return wrenchAlpha;
    }

    public void setColor(Color color, int wrenchAlpha) {
        this.laserColor = color;
        this.wrenchAlpha = wrenchAlpha;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("connections", writeOffsets(connections));
        tag.put("renderedConnections", writeOffsets(renderedConnections));
        tag.putInt("laserColor", laserColor.getRGB());
        tag.putInt("wrenchAlpha", wrenchAlpha);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readOffsets(tag.getList("connections", Tag.TAG_COMPOUND), connections);
        readOffsets(tag.getList("renderedConnections", Tag.TAG_COMPOUND), renderedConnections);
        laserColor = tag.contains("laserColor") ? new Color(tag.getInt("laserColor"), true) : DEFAULT_COLOR;
        wrenchAlpha = tag.contains("wrenchAlpha") ? tag.getInt("wrenchAlpha") : DEFAULT_WRENCH_ALPHA;
    }

    private static ListTag writeOffsets(Set<BlockPos> offsets) {
        var list = new ListTag();
        for (var offset : offsets) {
            var entry = new CompoundTag();
            entry.put("pos", NbtUtils.writeBlockPos(offset));
            list.add(entry);
        }
        return list;
    }

    private static void readOffsets(ListTag list, Set<BlockPos> into) {
        into.clear();
        for (int i = 0; i < list.size(); i++) {
            NbtUtils.readBlockPos(list.getCompound(i), "pos").ifPresent(into::add);
        }
    }
}
