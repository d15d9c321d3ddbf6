/*
 * Builds preview model data for AE2 cable bus blocks so they can be drawn before they exist in the
 * world. A registrar hook binds one preview integration to cable bus blocks. Its create path works
 * from a captured snapshot payload, and its fromWorld path copies an existing cable bus from the
 * level under a direction transform. Each path either builds a light render state directly or, at
 * full detail, fills a throwaway block entity from NBT and reads its render state. Two static maps
 * cache cable appearances per item id and simple model data per key.
 */
package lu.zendarix.matter_manipulator.client.integration.ae2;

import appeng.api.implementations.parts.ICablePart;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.api.util.AECableType;
import appeng.api.util.AEColor;
import appeng.block.networking.CableBusBlock;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.client.render.cablebus.CableBusRenderState;
import appeng.client.render.cablebus.CableCoreType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lu.zendarix.matter_manipulator.api.BlockSnapshot;
import lu.zendarix.matter_manipulator.api.DirectionTransform;
import lu.zendarix.matter_manipulator.api.client.ClientIntegrationContext;
import lu.zendarix.matter_manipulator.api.client.ClientIntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.client.ClientPreviewIntegration;
import lu.zendarix.matter_manipulator.api.client.PreviewDetail;
import lu.zendarix.matter_manipulator.api.client.PreviewModels;
import lu.zendarix.matter_manipulator.client.preview.PreviewDebugStats;
import lu.zendarix.matter_manipulator.common.integration.ae2.Ae2Integration;
import lu.zendarix.matter_manipulator.common.integration.ae2.Ae2NbtTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class Ae2ClientIntegration {
    /**
     * Payload key holding the cable item's registry id as a string; both cableBusTag and
     * cableAppearance read it.
     */
    private static final String CABLE_ITEM = "cable_item";
    /**
     * Tag key of the list of side names handed to readVisualStateFromNBT.
     */
    private static final String CONNECTIONS = "connections";
    /**
     * Appearance cache per cable item id; when loadAppearance returns null, computeIfAbsent stores
     * nothing, so unknown or non-cable ids are looked up again on every call.
     */
    private static final Map<ResourceLocation, CableAppearance> CABLE_APPEARANCES = new HashMap<>();
    /**
     * Simple model data per type, colour and connection mask; entries are only ever added here,
     * and each was built at BlockPos.ZERO, so one instance serves every position sharing that key.
     */
    private static final Map<SimpleCableKey, ModelData> SIMPLE_CABLE_DATA = new HashMap<>();

    private Ae2ClientIntegration() {
    }

    public static void register(ClientIntegrationRegistrar registrar) {
        // Keyed by the cable integration id and claims only block states whose block is a
        // CableBusBlock.
        registrar.preview(Ae2Integration.CABLE_ID, new CablePreviewIntegration(), state -> state.getBlock() instanceof CableBusBlock);
    }

    private static final class CablePreviewIntegration implements ClientPreviewIntegration {
        @Override
        public ModelData create(ClientIntegrationContext.CapturedPreview context) {
            // Without a snapshot there is no payload to read, and newBlockEntity below needs the
            // EntityBlock.
            if (context.captured() == null || !(context.state().getBlock() instanceof EntityBlock entityBlock)) {
                return ModelData.EMPTY;
            }

            CompoundTag cableBusTag = cableBusTag(context.captured());
            // An empty tag means the payload had no cable_item entry, so there is nothing to draw.
            if (cableBusTag.isEmpty()) return ModelData.EMPTY;
            CableAppearance appearance = cableAppearance(context.captured());
            // A cable item that resolves takes the cached simple path at every detail level; only
            // items that fail to resolve to a cable part fall through, and they get a block entity
            // only at FULL detail.
            if (appearance != null) return simpleRenderData(appearance, context.lineDirections());
            if (context.detail() != PreviewDetail.FULL) {
                return ModelData.EMPTY;
            }

            PreviewDebugStats.fakeBlockEntityCreated();
            BlockEntity blockEntity = entityBlock.newBlockEntity(context.pos(), context.state());
            if (!(blockEntity instanceof CableBusBlockEntity cableBus)) {
                return ModelData.EMPTY;
            }

            // The tag from cableBusTag holds only the centre cable entry; the level the preview is
            // drawn in is attached afterwards.
            cableBus.getCableBus().readFromNBT(cableBusTag, context.level().registryAccess());
            cableBus.setLevel(context.level());
            // A null side selects the centre part, that is the cable itself rather than anything
            // mounted on a face.
            IPart cable = cableBus.getCableBus().getPart(null);
            // Connections are forced from the preview line's directions; with an empty set the
            // cable keeps whatever state readFromNBT gave it.
            if (cable != null && !context.lineDirections().isEmpty()) {
                cable.readVisualStateFromNBT(visualConnections(context.lineDirections()));
            }

            CableBusRenderState renderState = cableBus.getCableBus().getRenderState();
            renderState.setPos(context.pos());
            ModelData baseData = renderData(renderState);
            // Supplies a one-block view of the level that holds the fake block entity at this
            // position, together with the render data built above.
            return PreviewModels.blockModelData(new PreviewModels.SingleBlockPreviewLevel(context.level(), context.pos(), context.state(), cableBus), context.pos(), context.state(), baseData);
        }

        @Override
        public ModelData fromWorld(ClientIntegrationContext.WorldPreview context) {
            // The source must be a cable bus with a loaded cable bus block entity, and the preview
            // block must be able to create one; otherwise nothing is drawn.
            if (!(context.sourceState().getBlock() instanceof CableBusBlock)
                || !(context.previewState().getBlock() instanceof EntityBlock entityBlock)
                || !(context.level().getBlockEntity(context.sourcePos()) instanceof CableBusBlockEntity sourceCableBus)) {
                return ModelData.EMPTY;
            }

            // Below FULL detail no block entity is built: the source's current render state is
            // copied with every side remapped, and only the position is replaced.
            if (context.detail() != PreviewDetail.FULL) {
                CableBusRenderState renderState = transformed(sourceCableBus.getCableBus().getRenderState(), context.transform());
                renderState.setPos(context.previewPos());
                return renderData(renderState);
            }

            PreviewDebugStats.fakeBlockEntityCreated();
            BlockEntity blockEntity = entityBlock.newBlockEntity(context.previewPos(), context.previewState());
            if (!(blockEntity instanceof CableBusBlockEntity previewCableBus)) {
                return ModelData.EMPTY;
            }

            RegistryAccess registries = context.level().registryAccess();
            CompoundTag data = new CompoundTag();
            // Round-trips the source through NBT so the preview bus gets its own parts;
            // Ae2NbtTransform rewrites the side-keyed entries before they are read back.
            sourceCableBus.getCableBus().writeToNBT(data, registries);
            previewCableBus.getCableBus().readFromNBT(Ae2NbtTransform.transformCableBusDirections(data, context.transform()), registries);
            previewCableBus.setLevel(context.level());

            IPart sourceCable = sourceCableBus.getCableBus().getPart(null);
            IPart previewCable = previewCableBus.getCableBus().getPart(null);
            // The source cable's live connections are copied separately: each connected side is
            // transformed and written as visual state, e.g. a source connected NORTH under a
            // transform sending NORTH to EAST gives a preview connected EAST.
            if (sourceCable instanceof ICablePart cable && previewCable != null) {
                HashSet<Direction> directions = new HashSet<>();
                for (Direction direction : Direction.values()) {
                    if (cable.isConnected(direction)) directions.add(context.transform().transform(direction));
                }
                if (!directions.isEmpty()) previewCable.readVisualStateFromNBT(visualConnections(directions));
            }

            CableBusRenderState renderState = previewCableBus.getCableBus().getRenderState();
            renderState.setPos(context.previewPos());
            ModelData baseData = renderData(renderState);
            return PreviewModels.blockModelData(new PreviewModels.SingleBlockPreviewLevel(context.level(), context.previewPos(), context.previewState(), previewCableBus), context.previewPos(), context.previewState(), baseData);
        }
    }

    /**
     * Builds a key from every render state field the model may depend on and attaches it next to
     * the state itself. Attachment model lists are copied with List.copyOf, so later changes to
     * the state's lists leave the key as it was, and facades are reduced to source block and
     * transparency. Because the position and bounding boxes are in the key, equal cables at
     * different positions get different keys.
     */
    private static ModelData renderData(CableBusRenderState state) {
        PreviewDebugStats.modelDataBuilt();
        PreviewDebugStats.ae2ModelDataBuilt();
        ArrayList<Object> key = new ArrayList<>();
        key.add(state.getCableType());
        key.add(state.getCoreType());
        key.add(state.getCableColor());
        key.add(state.getConnectionTypes());
        key.add(state.getCableBusAdjacent());
        key.add(state.getChannelsOnSide());
        HashMap<Direction, Object> attachments = new HashMap<>();
        state.getAttachments().forEach((side, model) -> attachments.put(side, List.copyOf(model.getModels())));
        key.add(attachments);
        key.add(state.getAttachmentConnections());
        HashMap<Direction, Object> facades = new HashMap<>();
        state.getFacades().forEach((side, facade) -> facades.put(side, List.of(facade.getSourceBlock(), facade.isTransparent())));
        key.add(facades);
        key.add(state.getPos());
        key.add(state.getBoundingBoxes());
        key.add(state.getPartModelData());

        return PreviewModels.withPropertyKey(ModelData.builder().with(CableBusRenderState.PROPERTY, state).build(), CableBusRenderState.PROPERTY, key);
    }

    /**
     * Returns a new render state and leaves the source, which belongs to a live block entity,
     * untouched. Type, core and colour have no side and are copied as they are; every side-keyed
     * map and set is re-keyed through the transform, and each bounding box is moved with the
     * block. The values themselves are shared, and the position is left for the caller to set.
     */
    static CableBusRenderState transformed(CableBusRenderState source, DirectionTransform transform) {
        CableBusRenderState state = new CableBusRenderState();
        state.setCableType(source.getCableType());
        state.setCoreType(source.getCoreType());
        state.setCableColor(source.getCableColor());

        source.getConnectionTypes().forEach((side, type) -> state.getConnectionTypes().put(transform.transform(side), type));
        source.getCableBusAdjacent().forEach(side -> state.getCableBusAdjacent().add(transform.transform(side)));
        source.getChannelsOnSide().forEach((side, channels) -> state.getChannelsOnSide().put(transform.transform(side), channels));
        source.getAttachments().forEach((side, model) -> state.getAttachments().put(transform.transform(side), model));
        source.getAttachmentConnections().forEach((side, connection) -> state.getAttachmentConnections().put(transform.transform(side), connection));
        source.getFacades().forEach((side, facade) -> state.getFacades().put(transform.transform(side), facade));
        source.getPartModelData().forEach((side, data) -> state.getPartModelData().put(transform.transform(side), data));
        for (AABB box : source.getBoundingBoxes()) state.getBoundingBoxes().add(transformed(box, transform));

        return state;
    }

    /**
     * Min and max corners are mapped separately, so a mirror swaps their order on that axis; the
     * AABB constructor takes the smaller and larger of each pair. Example: x from 0.25 to 0.5
     * mirrored becomes 0.75 and 0.5, stored as 0.5 to 0.75.
     */
    private static AABB transformed(AABB box, DirectionTransform transform) {
        double[] min = transformed(box.minX, box.minY, box.minZ, transform);
        double[] max = transformed(box.maxX, box.maxY, box.maxZ, transform);
        return new AABB(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    // Maps a point inside the unit block through the direction transform, mirroring axes that end up negative.
    private static double[] transformed(double x, double y, double z, DirectionTransform transform) {
        double[] source = new double[] {x, y, z};
        double[] result = new double[3];
        // For each source axis the value moves to the axis its positive direction lands on; e.g. a
        // transform sending EAST to SOUTH puts x=0.3 into z as 0.3, while one sending EAST to
        // NORTH puts 1.0 - 0.3 = 0.7 into z.
        for (Direction.Axis axis : Direction.Axis.values()) {
            Direction target = transform.transform(Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE));
            double value = source[axis.ordinal()];
            result[target.getAxis().ordinal()] = target.getAxisDirection() == Direction.AxisDirection.POSITIVE ? value : 1.0 - value;
        }
        return result;
    }

    /**
     * Cached by mask rather than by the set itself, so any set with the same members reuses one
     * ModelData; the key record is also passed as the property key.
     */
    private static ModelData simpleRenderData(CableAppearance appearance, Set<Direction> directions) {
        SimpleCableKey key = new SimpleCableKey(appearance.cableType(), appearance.color(), directionMask(directions));
        return SIMPLE_CABLE_DATA.computeIfAbsent(key, ignored -> {
            PreviewDebugStats.modelDataBuilt();
            PreviewDebugStats.ae2ModelDataBuilt();
            CableBusRenderState state = simpleRenderState(appearance.cableType(), appearance.color(), BlockPos.ZERO, directions);
            return PreviewModels.withPropertyKey(ModelData.builder().with(CableBusRenderState.PROPERTY, state).build(), CableBusRenderState.PROPERTY, key);
        });
    }

    /**
     * One bit per Direction ordinal, DOWN 0 through EAST 5; e.g. {UP, EAST} gives 2 | 32 = 34, and
     * an empty set gives 0.
     */
    private static int directionMask(Set<Direction> directions) {
        int mask = 0;
        for (Direction direction : directions) {
            mask |= 1 << direction.ordinal();
        }
        return mask;
    }

    /**
     * Synthesises a bare cable: each given side connects with the same cable type, is marked as an
     * adjacent cable bus and shows zero channels, and no attachments, facades or bounding boxes
     * are added.
     */
    static CableBusRenderState simpleRenderState(AECableType cableType, AEColor color, BlockPos pos, Set<Direction> directions) {
        CableBusRenderState renderState = new CableBusRenderState();
        renderState.setCableType(cableType);
        renderState.setCoreType(CableCoreType.fromCableType(cableType));
        renderState.setCableColor(color);
        renderState.setPos(pos);
        for (Direction direction : directions) {
            renderState.getConnectionTypes().put(direction, cableType);
            renderState.getCableBusAdjacent().add(direction);
            renderState.getChannelsOnSide().put(direction, 0);
        }
        return renderState;
    }

    private static CableAppearance cableAppearance(BlockSnapshot captured) {
        CompoundTag payload = captured.payload(Ae2Integration.CABLE_ID);
        // tryParse returns null for a malformed id; then there is no appearance and create falls
        // through to the block entity path.
        ResourceLocation cableId = ResourceLocation.tryParse(payload.getString(CABLE_ITEM));
        return cableId == null ? null : CABLE_APPEARANCES.computeIfAbsent(cableId, Ae2ClientIntegration::loadAppearance);
    }

    /**
     * A part is created only to read the cable's connection type and colour; an item that is not a
     * part item, or whose part is not a cable, yields null.
     */
    private static CableAppearance loadAppearance(ResourceLocation cableId) {
        Item item = BuiltInRegistries.ITEM.get(cableId);
        if (!(item instanceof IPartItem<?> partItem)) return null;
        IPart part = partItem.createPart();
        if (!(part instanceof ICablePart cable)) return null;
        return new CableAppearance(cable.getCableConnectionType(), cable.getCableColor());
    }

    /**
     * Builds the smallest cable bus tag, a "cable" compound holding only the item id; a payload
     * without cable_item yields an empty tag, which create treats as nothing to preview.
     */
    private static CompoundTag cableBusTag(BlockSnapshot captured) {
        CompoundTag payload = captured.payload(Ae2Integration.CABLE_ID);
        if (!payload.contains(CABLE_ITEM)) return new CompoundTag();

        CompoundTag cableBus = new CompoundTag();
        CompoundTag cable = new CompoundTag();
        cable.putString("id", payload.getString(CABLE_ITEM));
        cableBus.put("cable", cable);
        return cableBus;
    }

    /**
     * Produces a tag such as {connections: ["up", "east"]} from serialized side names, in the
     * set's iteration order.
     */
    private static CompoundTag visualConnections(Set<Direction> directions) {
        CompoundTag tag = new CompoundTag();
        ListTag connections = new ListTag();
        for (Direction direction : directions) {
            connections.add(StringTag.valueOf(direction.getSerializedName()));
        }
        tag.put(CONNECTIONS, connections);
        return tag;
    }

    /**
     * Cable type and colour read from a cable part; these are the values stored in
     * CABLE_APPEARANCES.
     */
    private record CableAppearance(AECableType cableType, AEColor color) {
    }

    /**
     * Record equality over all three components is what lets SIMPLE_CABLE_DATA find an existing
     * entry.
     */
    private record SimpleCableKey(AECableType cableType, AEColor color, int connectionMask) {
    }
}
