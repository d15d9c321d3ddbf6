// Stand-in for ProjectRed's GatePart: a logic gate on one face of its cell, keeping its orientation and settings.
package mrtjp.projectred.integration.part;

import codechicken.multipart.api.MultipartType;
import codechicken.multipart.api.part.BaseMultipart;
import codechicken.multipart.api.part.SlottedPart;
import codechicken.multipart.init.MultiPartRegistries;

import java.util.List;

import mrtjp.projectred.integration.ProjectRedIntegration;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class GatePart extends BaseMultipart implements SlottedPart {
    private final String gate;
    /** The mounting side in the high six bits, the rotation on it in the low two. */
    public byte orient;
    /** The gate's configuration (which inputs are used, modes...). */
    public byte shape;
    /** Input bits in the low nibble, output bits in the high one. */
    public byte state;
    /** More state of some gates, a byte or a short as the gate saves it. */
    public @Nullable Tag state2;

    /** gate: the path of the part type id, such as "or_gate". */
    public GatePart(String gate) {
        this.gate = gate;
    }

    public int getSide() {
        return (orient & 0xff) >> 2;
    }

    public int getRotation() {
        return orient & 3;
    }

    @Override
    public MultipartType<?> getType() {
        return MultiPartRegistries.multipartTypes().get(ResourceLocation.fromNamespaceAndPath("projectred_integration", gate));
    }

    @Override
    public int getSlotMask() {
        return 1 << getSide();
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putByte("orient", orient);
        tag.putByte("shape", shape);
        tag.putByte("state", state);
        if (state2 != null) tag.put("state2", state2.copy());
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        orient = tag.getByte("orient");
        shape = tag.getByte("shape");
        state = tag.getByte("state");
        var saved = tag.get("state2");
        state2 = saved == null ? null : saved.copy();
    }

    @Override
    public Iterable<ItemStack> getDrops() {
        return List.of(new ItemStack(ProjectRedIntegration.gateItem(gate)));
    }

    /** A thin slab on its mounting side. */
    @Override
    public VoxelShape getCollisionShape(CollisionContext context) {
        return box(against(span(0, 16), getSide(), 2));
    }
}
