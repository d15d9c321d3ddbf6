// Stand-in for Applied Energistics 2's CableBusRenderState: only what this mod calls.
package appeng.client.render.cablebus;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import appeng.api.parts.IPartModel;
import appeng.api.util.AECableType;
import appeng.api.util.AEColor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

public class CableBusRenderState {
    public static final ModelProperty<CableBusRenderState> PROPERTY = new ModelProperty<>();

    private AECableType cableType = AECableType.NONE;
    private @Nullable CableCoreType coreType;
    private AEColor cableColor = AEColor.TRANSPARENT;
    private final EnumMap<Direction, AECableType> connectionTypes = new EnumMap<>(Direction.class);
    private final EnumSet<Direction> cableBusAdjacent = EnumSet.noneOf(Direction.class);
    private final EnumMap<Direction, Integer> channelsOnSide = new EnumMap<>(Direction.class);
    private final EnumMap<Direction, IPartModel> attachments = new EnumMap<>(Direction.class);
    private final EnumMap<Direction, AECableType> attachmentConnections = new EnumMap<>(Direction.class);
    private final EnumMap<Direction, FacadeRenderState> facades = new EnumMap<>(Direction.class);
    private final List<AABB> boundingBoxes = new ArrayList<>();
    private final EnumMap<Direction, ModelData> partModelData = new EnumMap<>(Direction.class);
    private BlockPos pos = BlockPos.ZERO;

    public AECableType getCableType() {
        return cableType;
    }

    public void setCableType(AECableType cableType) {
        this.cableType = cableType;
    }

    public @Nullable CableCoreType getCoreType() {
        return coreType;
    }

    public void setCoreType(@Nullable CableCoreType coreType) {
        this.coreType = coreType;
    }

    public AEColor getCableColor() {
        return cableColor;
    }

    public void setCableColor(AEColor cableColor) {
        this.cableColor = cableColor;
    }

    public EnumMap<Direction, AECableType> getConnectionTypes() {
        return connectionTypes;
    }

    public EnumSet<Direction> getCableBusAdjacent() {
        return cableBusAdjacent;
    }

    public EnumMap<Direction, Integer> getChannelsOnSide() {
        return channelsOnSide;
    }

    public EnumMap<Direction, IPartModel> getAttachments() {
        return attachments;
    }

    public EnumMap<Direction, AECableType> getAttachmentConnections() {
        return attachmentConnections;
    }

    public EnumMap<Direction, FacadeRenderState> getFacades() {
        return facades;
    }

    public List<AABB> getBoundingBoxes() {
        return boundingBoxes;
    }

    public EnumMap<Direction, ModelData> getPartModelData() {
        return partModelData;
    }

    public BlockPos getPos() {
        return pos;
    }

    public void setPos(BlockPos pos) {
        this.pos = pos;
    }
}
