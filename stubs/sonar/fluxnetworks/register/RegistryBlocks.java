// Stand-in for Flux Networks' RegistryBlocks: only what this mod calls.
package sonar.fluxnetworks.register;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.common.block.FluxConnectorBlock;
import sonar.fluxnetworks.common.block.FluxDeviceBlock;

public class RegistryBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "fluxnetworks");

    /**
     * Plugs and points are plain FluxConnectorBlocks here, told apart only by device type; Flux
     * Networks gives each its own block class.
     */
    public static final DeferredHolder<Block, FluxConnectorBlock> FLUX_PLUG =
            BLOCKS.register("flux_plug", () -> new FluxConnectorBlock(FluxDeviceType.PLUG));
    public static final DeferredHolder<Block, FluxConnectorBlock> FLUX_POINT =
            BLOCKS.register("flux_point", () -> new FluxConnectorBlock(FluxDeviceType.POINT));
    public static final DeferredHolder<Block, FluxDeviceBlock> FLUX_CONTROLLER =
            BLOCKS.register("flux_controller", () -> new FluxDeviceBlock(FluxDeviceType.CONTROLLER));
    public static final DeferredHolder<Block, FluxDeviceBlock> BASIC_FLUX_STORAGE =
            BLOCKS.register("basic_flux_storage", () -> new FluxDeviceBlock(FluxDeviceType.STORAGE));
    public static final DeferredHolder<Block, FluxDeviceBlock> HERCULEAN_FLUX_STORAGE =
            BLOCKS.register("herculean_flux_storage", () -> new FluxDeviceBlock(FluxDeviceType.STORAGE));
    public static final DeferredHolder<Block, FluxDeviceBlock> GARGANTUAN_FLUX_STORAGE =
            BLOCKS.register("gargantuan_flux_storage", () -> new FluxDeviceBlock(FluxDeviceType.STORAGE));
}
