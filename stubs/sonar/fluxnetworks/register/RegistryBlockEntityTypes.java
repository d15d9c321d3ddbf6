// Stand-in for Flux Networks' RegistryBlockEntityTypes: one type serves every device here.
package sonar.fluxnetworks.register;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import sonar.fluxnetworks.common.device.TileFluxDevice;

public class RegistryBlockEntityTypes {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fluxnetworks");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TileFluxDevice>> FLUX_DEVICE =
            BLOCK_ENTITY_TYPES.register("flux_device", () -> BlockEntityType.Builder.of(TileFluxDevice::new,
                    RegistryBlocks.FLUX_PLUG.get(),
                    RegistryBlocks.FLUX_POINT.get(),
                    RegistryBlocks.FLUX_CONTROLLER.get(),
                    RegistryBlocks.BASIC_FLUX_STORAGE.get(),
                    RegistryBlocks.HERCULEAN_FLUX_STORAGE.get(),
                    RegistryBlocks.GARGANTUAN_FLUX_STORAGE.get()).build(null));
}
