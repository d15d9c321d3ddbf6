// Stand-in for Applied Energistics 2's CableBusContainer: a cable in the centre, one part per side, facades, saved to NBT.
package appeng.parts;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import appeng.api.implementations.parts.ICablePart;
import appeng.api.parts.IFacadeContainer;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.api.util.AECableType;
import appeng.api.util.AEColor;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.client.render.cablebus.CableBusRenderState;
import appeng.client.render.cablebus.CableCoreType;
import appeng.client.render.cablebus.FacadeRenderState;
import appeng.facade.FacadeContainer;
import appeng.parts.networking.CablePart;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class CableBusContainer {
    private static final String CENTER_KEY = "cable";
    private final CableBusBlockEntity blockEntity;
    private @Nullable IPart center;
    private final Map<Direction, IPart> sides = new EnumMap<>(Direction.class);
    private final FacadeContainer facades = new FacadeContainer();

    public CableBusContainer(CableBusBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    public @Nullable IPart getPart(@Nullable Direction side) {
        return side == null ? center : sides.get(side);
    }

    /** Only a cable fits the centre, and only a non-cable part fits a side; null when the part does not fit. */
    public <T extends IPart> @Nullable T addPart(IPartItem<T> partItem, @Nullable Direction side, @Nullable Player player) {
        if (getPart(side) != null) return null;
        var part = partItem.createPart();
        if ((side == null) != (part instanceof ICablePart)) return null;
        setPart(side, part);
        updateConnections();
        var level = blockEntity.getLevel();
        if (level != null) {
            for (var direction : Direction.values()) {
                if (level.getBlockEntity(blockEntity.getBlockPos().relative(direction)) instanceof CableBusBlockEntity neighbour) {
                    neighbour.getCableBus().updateConnections();
                }
            }
        }
        blockEntity.saveChanges();
        return part;
    }

    private void removePart(@Nullable Direction side) {
        if (side == null) center = null;
        else sides.remove(side);
    }

    public IFacadeContainer getFacadeContainer() {
        return facades;
    }

    private void setPart(@Nullable Direction side, IPart part) {
        if (side == null) center = part;
        else sides.put(side, part);
    }

    /**
     * The centre cable connects to its own side parts, to neighbouring cables that have no part on
     * the facing side, and to other AE machines.
     */
    public void updateConnections() {
        // Connections are worked out here from the neighbouring blocks, whereas in AE2 a cable's
        // connected sides follow the connections of its grid node.
        var level = blockEntity.getLevel();
        if (!(center instanceof CablePart cable) || level == null) return;
        var connections = EnumSet.noneOf(Direction.class);
        for (var side : Direction.values()) {
            if (sides.containsKey(side)) {
                connections.add(side);
                continue;
            }
            var neighbour = level.getBlockEntity(blockEntity.getBlockPos().relative(side));
            if (neighbour instanceof CableBusBlockEntity other) {
                var bus = other.getCableBus();
                if (bus.getPart(null) instanceof ICablePart && bus.getPart(side.getOpposite()) == null) connections.add(side);
            } else if (neighbour instanceof AEBaseBlockEntity) {
                connections.add(side);
            }
        }
        cable.setConnections(connections);
    }

    /** Each part is saved under "cable" or its side's name with its item id; facades under facadeSide keys. */
    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        for (var side : slots()) {
            var part = getPart(side);
            if (part == null) continue;
            var partTag = new CompoundTag();
            partTag.putString("id", IPartItem.getId(part.getPartItem()).toString());
            part.writeToNBT(partTag, registries);
            data.put(key(side), partTag);
        }
        facades.writeToNBT(data, registries);
    }

    /** Replaces the parts with those in the tag; a part of the same item already there is kept and reloaded. */
    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        for (var side : slots()) {
            var key = key(side);
            var partTag = data.getCompound(key);
            var id = data.contains(key, Tag.TAG_COMPOUND) ? ResourceLocation.tryParse(partTag.getString("id")) : null;
            var item = id == null ? null : IPartItem.byId(id);
            if (item == null) {
                removePart(side);
                continue;
            }
            var part = getPart(side);
            if (part == null || part.getPartItem() != item) {
                part = item.createPart();
                setPart(side, part);
            }
            part.readFromNBT(partTag, registries);
        }
        facades.readFromNBT(data, registries);
    }

    /** Part items, their contents and facade items. */
    public void addAdditionalDrops(List<ItemStack> drops) {
        for (var side : slots()) {
            var part = getPart(side);
            if (part == null) continue;
            drops.add(new ItemStack(part.getPartItem()));
            part.addAdditionalDrops(drops, false);
        }
        for (var side : Direction.values()) {
            var facade = facades.getFacade(side);
            if (facade != null) drops.add(facade.getItemStack().copy());
        }
    }

    /** Removes every part and facade. */
    public void clearContent() {
        for (var side : slots()) {
            var part = getPart(side);
            if (part != null) part.clearContent();
            removePart(side);
        }
        for (var side : Direction.values()) facades.removeFacade(side);
    }

    public CableBusRenderState getRenderState() {
        var state = new CableBusRenderState();
        if (center instanceof ICablePart cable) {
            var type = cable.getCableConnectionType();
            state.setCableType(type);
            state.setCoreType(CableCoreType.fromCableType(type));
            state.setCableColor(cable.getCableColor());
            // The core box is fixed here, while AE2 gathers the collision boxes that each part
            // reports through its own box method.
            state.getBoundingBoxes().add(new AABB(6 / 16.0, 6 / 16.0, 6 / 16.0, 10 / 16.0, 10 / 16.0, 10 / 16.0));
            var level = blockEntity.getLevel();
            for (var side : Direction.values()) {
                if (!cable.isConnected(side)) continue;
                state.getConnectionTypes().put(side, type);
                // Each connected side always shows zero channels here, unlike AE2, which shows the
                // channels the cable actually carries on that side.
                state.getChannelsOnSide().put(side, 0);
                if (level != null && level.getBlockEntity(blockEntity.getBlockPos().relative(side)) instanceof CableBusBlockEntity) {
                    state.getCableBusAdjacent().add(side);
                }
            }
        } else {
            state.setCableType(AECableType.NONE);
            state.setCableColor(AEColor.TRANSPARENT);
        }
        for (var entry : sides.entrySet()) {
            var side = entry.getKey();
            state.getAttachments().put(side, entry.getValue().getStaticModels());
            // Every part gets empty model data in this stub, whereas AE2 passes the model data
            // that each part supplies for rendering.
            state.getPartModelData().put(side, ModelData.EMPTY);
            if (center instanceof ICablePart cable) state.getAttachmentConnections().put(side, cable.getCableConnectionType());
            // Every side part gets the same plate, 4/16 thick, instead of the boxes that part
            // would report in AE2.
            state.getBoundingBoxes().add(plate(side, 2 / 16.0, 14 / 16.0, 4 / 16.0));
        }
        for (var side : Direction.values()) {
            var facade = facades.getFacade(side);
            if (facade != null) state.getFacades().put(side, new FacadeRenderState(facade.getBlockState(), false));
        }
        state.setPos(blockEntity.getBlockPos());
        return state;
    }

    /** A square plate of the given thickness lying against one face of the block. */
    private static AABB plate(Direction side, double min, double max, double thickness) {
        double[] lo = {min, min, min};
        double[] hi = {max, max, max};
        int axis = side.getAxis().ordinal();
        if (side.getAxisDirection() == Direction.AxisDirection.POSITIVE) {
            lo[axis] = 1 - thickness;
            hi[axis] = 1;
        } else {
            lo[axis] = 0;
            hi[axis] = thickness;
        }
        return new AABB(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
    }

    private static Direction[] slots() {
        var result = new Direction[7];
        System.arraycopy(Direction.values(), 0, result, 1, 6);
        return result;
    }

    private static String key(@Nullable Direction side) {
        return side == null ? CENTER_KEY : side.getName();
    }
}
