// Stand-in for Applied Energistics 2's CablePart: a cable of one type and colour with its connected sides.
package appeng.parts.networking;

import java.util.EnumSet;
import java.util.Set;

import appeng.api.implementations.parts.ICablePart;
import appeng.api.parts.IPartItem;
import appeng.api.util.AECableType;
import appeng.api.util.AEColor;
import appeng.parts.AEBasePart;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Tracks only its connected sides, with no grid node and no channel counts, unlike AE2's cable,
 * which takes its connections and per-side channel use from its grid node.
 */
public class CablePart extends AEBasePart implements ICablePart {
    private static final String CONNECTIONS = "connections";
    private final AECableType type;
    private final AEColor color;
    private final EnumSet<Direction> connections = EnumSet.noneOf(Direction.class);

    public CablePart(IPartItem<?> partItem, AECableType type, AEColor color) {
        super(partItem);
        this.type = type;
        this.color = color;
    }

    @Override
    public AECableType getCableConnectionType() {
        return type;
    }

    @Override
    public AEColor getCableColor() {
        return color;
    }

    @Override
    public boolean isConnected(Direction side) {
        return connections.contains(side);
    }

    public void setConnections(Set<Direction> sides) {
        connections.clear();
        connections.addAll(sides);
    }

    /** Reads a list of side names under "connections". */
    @Override
    public void readVisualStateFromNBT(CompoundTag data) {
        connections.clear();
        var list = data.getList(CONNECTIONS, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            var side = Direction.byName(list.getString(i));
            if (side != null) connections.add(side);
        }
    }

    public void writeVisualStateToNBT(CompoundTag data) {
        var list = new ListTag();
        for (var side : connections) list.add(StringTag.valueOf(side.getSerializedName()));
        data.put(CONNECTIONS, list);
    }

    @Override
    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        if (data.contains(CONNECTIONS, Tag.TAG_LIST)) readVisualStateFromNBT(data);
    }

    @Override
    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        writeVisualStateToNBT(data);
    }
}
