// Stand-in for CB Multipart's McStatePart: a part that is a vanilla block state.
package codechicken.multipart.minecraft;

import codechicken.multipart.api.MultipartType;
import codechicken.multipart.api.part.BaseMultipart;
import codechicken.multipart.init.MultiPartRegistries;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class McStatePart extends BaseMultipart {
    private final ResourceLocation typeId;
    public BlockState state = Blocks.AIR.defaultBlockState();

    /** typeId: the id the part's type is registered under. */
    protected McStatePart(ResourceLocation typeId) {
        this.typeId = typeId;
    }

    @Override
    public MultipartType<?> getType() {
        return MultiPartRegistries.multipartTypes().get(typeId);
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("state", NbtUtils.writeBlockState(state));
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        state = NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), tag.getCompound("state"));
    }

    @Override
    public Iterable<ItemStack> getDrops() {
        return List.of(new ItemStack(state.getBlock()));
    }

    /** The shape of its block state. */
    @Override
    public VoxelShape getCollisionShape(CollisionContext context) {
        return state.getCollisionShape(level(), pos(), context);
    }
}
