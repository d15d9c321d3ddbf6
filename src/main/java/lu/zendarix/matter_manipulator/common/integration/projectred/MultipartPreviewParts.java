/*
 * Builds preview data from Codechicken Multipart payloads laid out as a "parts" list of saved
 * parts and a "drops" list holding one list of saved stacks per part. tile rebuilds a detached
 * tile from the parts, turnedParts saves a tile's parts after a transform, routed passes wire
 * templates on to ProjectRed Transmission, and icon picks a stack from the drops.
 */
package lu.zendarix.matter_manipulator.common.integration.projectred;

import codechicken.multipart.block.TileMultipart;
import codechicken.multipart.init.MultiPartRegistries;

import java.util.Set;

import lu.zendarix.matter_manipulator.api.DirectionTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class MultipartPreviewParts {
    public static final ResourceLocation PAYLOAD = MultipartIntegration.ID;

    private MultipartPreviewParts() {}

    public static @Nullable TileMultipart tile(
        CompoundTag payload, HolderLookup.Provider registries) {
        // A payload marked refused, where some part could not face the transformed way, gets no
        // preview tile.
        if (payload.contains("refused", Tag.TAG_COMPOUND)) return null;
        var tag = new CompoundTag();
        // Only the parts are copied over, so drops and other payload keys never reach fromNBT and
        // the payload itself is left untouched.
        tag.put("parts", payload.getList("parts", Tag.TAG_COMPOUND).copy());
        return TileMultipart.fromNBT(tag, BlockPos.ZERO, registries);
    }

    /// Saves the parts of a tile turned by the transform, or null if one cannot face that way
    public static @Nullable CompoundTag turnedParts(
        TileMultipart source, DirectionTransform transform, HolderLookup.Provider registries) {
        var parts = new ListTag();
        for (var part : source.getPartList()) {
            var saved = MultiPartRegistries.savePart(new CompoundTag(), part, registries);
            if (!PartTransforms.isIdentity(transform)
                && PartTransforms.transform(saved, transform) == PartTransforms.Outcome.CANNOT_FACE) {
                // One part that cannot face the new way voids the whole result.
                return null;
            }
            parts.add(saved);
        }
        var payload = new CompoundTag();
        // The result holds no drops list, so icon on it returns the empty stack.
        payload.put("parts", parts);
        return payload;
    }

    /// Hands the template to the wire integration when ProjectRed Transmission is loaded
    public static CompoundTag routed(
        CompoundTag template, Set<Direction> neighbours, HolderLookup.Provider registries) {
        return ModList.get().isLoaded("projectred_transmission")
            ? WireCableIntegration.routed(template, neighbours, registries) : template;
    }

    public static boolean isIdentity(DirectionTransform transform) {
        return PartTransforms.isIdentity(transform);
    }

    public static ItemStack icon(CompoundTag payload, HolderLookup.Provider registries) {
        // The first part with a readable, non-empty drop gives the icon, and a part that drops
        // nothing is passed over for the next one.
        for (var drops : payload.getList("drops", ListTag.TAG_LIST)) {
            var stacks = MultipartIntegration.stacks((ListTag)drops, registries);
            if (!stacks.isEmpty()) return stacks.get(0);
        }
        return ItemStack.EMPTY;
    }
}
