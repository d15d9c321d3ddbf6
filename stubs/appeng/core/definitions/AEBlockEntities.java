// Stand-in for Applied Energistics 2's AEBlockEntities: the block entity types of the stand-in blocks, registered when the class loads.
package appeng.core.definitions;

import java.util.concurrent.atomic.AtomicReference;

import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.blockentity.misc.InterfaceBlockEntity;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.blockentity.networking.WirelessAccessPointBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.AppEng;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class AEBlockEntities {
    public static final BlockEntityType<CableBusBlockEntity> CABLE_BUS =
            type("cable_bus", CableBusBlockEntity::new, AEBlocks.CABLE_BUS);
    public static final BlockEntityType<PatternProviderBlockEntity> PATTERN_PROVIDER =
            type("pattern_provider", PatternProviderBlockEntity::new, AEBlocks.PATTERN_PROVIDER);
    public static final BlockEntityType<DriveBlockEntity> DRIVE = type("drive", DriveBlockEntity::new, AEBlocks.DRIVE);
    public static final BlockEntityType<InterfaceBlockEntity> INTERFACE =
            type("interface", InterfaceBlockEntity::new, AEBlocks.INTERFACE);
    public static final BlockEntityType<WirelessAccessPointBlockEntity> WIRELESS_ACCESS_POINT =
            type("wireless_access_point", WirelessAccessPointBlockEntity::new, AEBlocks.WIRELESS_ACCESS_POINT);

    private AEBlockEntities() {
    }

    private interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<T> type, BlockPos pos, BlockState state);
    }

    private static <T extends BlockEntity> BlockEntityType<T> type(String name, Factory<T> factory, Block block) {
        var holder = new AtomicReference<BlockEntityType<T>>();
        var type = BlockEntityType.Builder.<T>of((pos, state) -> factory.create(holder.get(), pos, state), block).build(null);
        holder.set(type);
        // The type goes straight into the built-in registry, which vanilla allows only while that
        // registry is unfrozen; AE2 registers its types through deferred registers instead.
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, AppEng.makeId(name), type);
        return type;
    }
}
