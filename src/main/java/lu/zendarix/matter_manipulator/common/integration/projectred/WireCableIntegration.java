package lu.zendarix.matter_manipulator.common.integration.projectred;

import codechicken.multipart.block.TileMultipart;
import codechicken.multipart.init.MultiPartRegistries;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lu.zendarix.matter_manipulator.api.CableIntegration;
import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.common.localization.MMIntegrationText;

import mrtjp.projectred.core.PlacementLib;
import mrtjp.projectred.transmission.WireType;
import mrtjp.projectred.transmission.part.BaseFaceWirePart;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Places ProjectRed wires from a saved multipart as cables: the first wire part
 * of the saved multipart is placed on its own, with connections computed from
 * its neighbours.
 */
public final class WireCableIntegration implements CableIntegration {

    // Wire types by the id of their registered part type.
    private static final Map<String, WireType> WIRES = new HashMap<>();
    static {
        for (WireType type : WireType.values()) {
            // The key is the string form of the part type's registry id, which is matched against
            // a saved part's "id".
            WIRES.put(MultiPartRegistries.multipartTypes().getKey(type.getPartType()).toString(), type);
        }
    }


    @Override
    public CablePlacementData prepare(IntegrationContext.Cable context) {
        // The refused payload is still returned for placement, carrying the reason's translation
        // key.
        var template = context.payload(MultipartIntegration.ID);
        int index = wire(template);
        if (index < 0) {
            // No wire in this multipart: mark the payload as refused with the reason.
            var refused = new CompoundTag();
            refused.putString("reason",
                    MMIntegrationText.BLOCK_COST_PROJECTRED_NOT_A_WIRE.getTranslationKey());
            template.put("refused", refused);
            return CablePlacementData.duringPlacement(template);
        }

        var wire = template.getList("parts", Tag.TAG_COMPOUND).getCompound(index);
        // The wire is already present at the site, so there is nothing to place.
        if (holds(context.blockEntity(), wire)) return CablePlacementData.duringPlacement(new CompoundTag());

        // Built with no neighbours, so the connection mask starts as if nothing were connected.
        var payload = routed(template, Set.of(), context.level().registryAccess());
        // Keep only the drops of the wire part.
        var drops = new ListTag();
        // "drops" is a list of lists with the same order as "parts". Only
        // the wire's entry is kept, to match the single-part payload.
        drops.add(template.getList("drops", Tag.TAG_LIST).getList(index).copy());
        payload.put("drops", drops);
        return CablePlacementData.duringPlacement(payload);
    }

    @Override
    public boolean canReuse(IntegrationContext.CableReuse context) {
        var template = context.payload(MultipartIntegration.ID);
        int index = wire(template);
        if (index < 0) return false;
        var wire = template.getList("parts", Tag.TAG_COMPOUND).getCompound(index);
        return holds(context.blockEntity(), wire);
    }

    @Override
    public @Nullable Component routeRefusal(IntegrationContext.CableSite context) {
        var template = context.payload(MultipartIntegration.ID);
        int index = wire(template);
        if (index < 0) return null;
        var wire = template.getList("parts", Tag.TAG_COMPOUND).getCompound(index);
        // The lookup cannot miss, because wire() only matches ids found in WIRES. Centre wires
        // need no supporting face.
        if (WIRES.get(wire.getString("id")).isCenterPart()) return null;
        var side = Direction.from3DDataValue(wire.getByte("side"));
        // A face wire sits against the neighbour on its side, so placement is checked on that
        // neighbour's opposite face.
        var support = context.pos().relative(side);
        // A face wire needs a loaded block that it can be placed on.
        if (!context.level().isLoaded(support)
                || !PlacementLib.canPlaceWireOnSide(context.level(), support, side.getOpposite())) {
            return MMIntegrationText.SKIP_PROJECTRED_NO_WIRE_SURFACE.text();
        }
        return null;
    }

    static CompoundTag routed(CompoundTag template, Set<Direction> neighbours,
            HolderLookup.Provider registries) {
        int index = wire(template);
        // Without a wire the template itself is returned, not a copy.
        if (index < 0) return template;

        var saved = template.getList("parts", Tag.TAG_COMPOUND).getCompound(index);
        var type = WIRES.get(saved.getString("id"));

        // Start from a fresh part's saved data and copy over only side, material and connections.
        var loaded = MultiPartRegistries.savePart(new CompoundTag(), type.newPart(), registries);
        if (type.isCenterPart()) {
            if (saved.contains("mat", Tag.TAG_STRING)) loaded.putString("mat", saved.getString("mat"));
            loaded.putInt("connMap", WireConnections.centre(neighbours));
        } else {
            loaded.putByte("side", saved.getByte("side"));
            loaded.putInt("connMap", WireConnections.face(saved.getByte("side"), neighbours));
        }

        var parts = new ListTag();
        parts.add(loaded);
        var payload = new CompoundTag();
        payload.put("parts", parts);
        return payload;
    }

    /**
     * Returns the index of the first wire part, or -1 when there is none.
     */
    private static int wire(CompoundTag template) {
        var parts = template.getList("parts", Tag.TAG_COMPOUND);
        for (int i = 0; i < parts.size(); i++) {
            if (WIRES.containsKey(parts.getCompound(i).getString("id"))) return i;
        }
        return -1;
    }

    /**
     * A face wire must match both type and side. A centre wire matches on type alone. A missing or
     * non-multipart block entity never matches.
     */
    private static boolean holds(@Nullable BlockEntity blockEntity, CompoundTag wire) {
        if (!(blockEntity instanceof TileMultipart tile)) return false;
        String id = wire.getString("id");
        for (var part : tile.getPartList()) {
            var key = MultiPartRegistries.multipartTypes().getKey(part.getType());
            if (key == null || !key.toString().equals(id)) continue;
            if (part instanceof BaseFaceWirePart face && face.getSide() != wire.getByte("side")) continue;
            return true;
        }
        return false;
    }
}
