// Stand-in for CB Microblock's microblock parts: a slice of a material in one slot of the cell.
package codechicken.microblock.part;

import codechicken.microblock.init.CBMicroblockModContent;
import codechicken.multipart.api.MultipartType;
import codechicken.multipart.api.part.BaseMultipart;
import codechicken.multipart.api.part.SlottedPart;
import codechicken.multipart.init.MultiPartRegistries;
import codechicken.multipart.util.PartMap;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MicroblockPart extends BaseMultipart implements SlottedPart {
    /** face, hollow, corner, edge or post: the path of the part's type id. */
    private final String kind;
    /** Size in the high nibble, slot within the kind in the low one. */
    public byte shape;
    public String material = "";

    public MicroblockPart(String kind) {
        this.kind = kind;
    }

    @Override
    public MultipartType<?> getType() {
        return MultiPartRegistries.multipartTypes().get(ResourceLocation.fromNamespaceAndPath("cb_microblock", kind));
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putByte("shape", shape);
        tag.putString("material", material);
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        shape = tag.getByte("shape");
        material = tag.getString("material");
    }

    @Override
    public int getSlotMask() {
        int slot = shape & 15;
        return switch (kind) {
            case "face", "hollow" -> PartMap.face(slot).mask;
            case "corner" -> 1 << PartMap.cornerSlot(slot);
            case "edge" -> 1 << PartMap.edgeSlot(slot);
            default -> 0;
        };
    }

    /** One microblock item recording its kind, size and material. */
    @Override
    public Iterable<ItemStack> getDrops() {
        var stack = new ItemStack(CBMicroblockModContent.MICROBLOCK.get());
        var data = new CompoundTag();
        data.putString("kind", kind);
        data.putInt("size", (shape & 0xff) >> 4);
        data.putString("material", material);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return List.of(stack);
    }

    /** The slice its kind, slot and size (in eighths) give; a hollow face leaves a hole of half the cell. */
    @Override
    public VoxelShape getCollisionShape(CollisionContext context) {
        int slot = shape & 15;
        double depth = ((shape & 0xff) >> 4) * 2;
        return switch (kind) {
            case "face" -> box(against(span(0, 16), slot, depth));
            case "hollow" -> {
                VoxelShape frame = Shapes.empty();
                for (int side = 0; side < 6; side++) {
                    if (side >> 1 != slot >> 1) frame = Shapes.or(frame, box(against(against(span(0, 16), slot, depth), side, 4)));
                }
                yield frame;
            }
            case "corner", "edge" -> {
                // Corner bits 1, 2 and 4 are the positive ends of the axis pairs 0 (Y), 1 (Z) and 2 (X); an edge runs along its pair.
                int bits = kind.equals("corner") ? slot : PartMap.unpackEdgeBits(slot);
                int along = kind.equals("corner") ? -1 : slot >> 2;
                var span = span(0, 16);
                for (int pair = 0; pair < 3; pair++) {
                    if (pair != along) against(span, pair * 2 + (bits >> pair & 1), depth);
                }
                yield box(span);
            }
            case "post" -> box(against(span(8 - depth / 2, 8 + depth / 2), slot * 2, 16));
            default -> Shapes.empty();
        };
    }
}
