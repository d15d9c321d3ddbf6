// Stand-in for ProjectRed's pneumatic tube part: a tube through the centre of its cell, carrying payloads.
package mrtjp.projectred.expansion.part;

import codechicken.multipart.api.MultipartType;
import codechicken.multipart.api.part.BaseMultipart;
import codechicken.multipart.api.part.SlottedPart;
import codechicken.multipart.util.PartMap;

import java.util.List;

import mrtjp.projectred.expansion.ProjectRedExpansion;
import mrtjp.projectred.expansion.pneumatics.PneumaticTransport;
import mrtjp.projectred.expansion.pneumatics.PneumaticTransportContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PneumaticTubePart extends BaseMultipart implements SlottedPart, PneumaticTransportContainer {
    private final PneumaticTransport transport = new PneumaticTransport();

    @Override
    public PneumaticTransport getPneumaticTransport() {
        return transport;
    }

    @Override
    public MultipartType<?> getType() {
        return ProjectRedExpansion.PNEUMATIC_TUBE_PART;
    }

    @Override
    public int getSlotMask() {
        return PartMap.CENTRE.mask;
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("payloads", transport.save(registries));
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        transport.load(tag.getList("payloads", Tag.TAG_COMPOUND), registries);
    }

    /** The tube itself; the payloads it carries are not part of its drops. */
    @Override
    public Iterable<ItemStack> getDrops() {
        return List.of(new ItemStack(ProjectRedExpansion.PNEUMATIC_TUBE.get()));
    }

    /** A box at the centre of the cell. */
    @Override
    public VoxelShape getCollisionShape(CollisionContext context) {
        return box(span(4, 12));
    }
}
