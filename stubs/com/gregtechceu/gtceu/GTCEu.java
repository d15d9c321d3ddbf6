// Stand-in for GTCEu's main class: the mod id and, registered on the mod bus by init, the content this mod's integration handles.
package com.gregtechceu.gtceu;

import com.gregtechceu.gtceu.api.block.MetaMachineBlock;
import com.gregtechceu.gtceu.api.block.PipeBlock;
import com.gregtechceu.gtceu.api.blockentity.MetaMachineBlockEntity;
import com.gregtechceu.gtceu.api.cover.CoverDefinition;
import com.gregtechceu.gtceu.api.machine.MetaMachine;
import com.gregtechceu.gtceu.api.machine.RotationState;
import com.gregtechceu.gtceu.api.machine.SimpleTieredMachine;
import com.gregtechceu.gtceu.api.machine.steam.SteamWorkableMachine;
import com.gregtechceu.gtceu.api.registry.GTRegistries;
import com.gregtechceu.gtceu.common.cover.MachineControllerCover;
import com.gregtechceu.gtceu.common.machine.multiblock.part.MaintenanceHatchPartMachine;
import com.gregtechceu.gtceu.common.pipelike.cable.Insulation;
import com.gregtechceu.gtceu.common.pipelike.fluidpipe.FluidPipeType;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GTCEu {
    public static final String MOD_ID = "gtceu";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BE_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    // Pipes of two pipe types: a pipe joins only neighbours of its own type.
    public static final DeferredHolder<Block, Block> TIN_SINGLE_CABLE = pipe("tin_single_cable", () -> new PipeBlock<Insulation, Object, Object>(BlockBehaviour.Properties.of(), Insulation.CABLE_SINGLE));
    public static final DeferredHolder<Block, Block> BRONZE_FLUID_PIPE = pipe("bronze_normal_fluid_pipe", () -> new PipeBlock<FluidPipeType, Object, Object>(BlockBehaviour.Properties.of(), FluidPipeType.NORMAL));

    // Machines: a tiered machine (front, outputs, circuit, muffler, paint), a steam machine (steam output), a controller
    // (front and upwards facing), and the maintenance hatches.
    public static final DeferredHolder<Block, Block> LV_ELECTRIC_FURNACE = machine("lv_electric_furnace", RotationState.NON_Y_AXIS, false, SimpleTieredMachine::new);
    public static final DeferredHolder<Block, Block> LP_STEAM_FURNACE = machine("lp_steam_furnace", RotationState.NON_Y_AXIS, false, SteamWorkableMachine::new);
    /**
     * Here this is a plain MetaMachine with no multiblock structure or recipe logic, unlike
     * GTCEu's electric blast furnace, which is a working multiblock controller.
     */
    public static final DeferredHolder<Block, Block> ELECTRIC_BLAST_FURNACE = machine("electric_blast_furnace", RotationState.ALL, true, MetaMachine::new);
    public static final DeferredHolder<Block, Block> MAINTENANCE_HATCH = machine("maintenance_hatch", RotationState.ALL, false, holder -> new MaintenanceHatchPartMachine(holder, false));
    public static final DeferredHolder<Block, Block> CONFIGURABLE_MAINTENANCE_HATCH = machine("configurable_maintenance_hatch", RotationState.ALL, false, holder -> new MaintenanceHatchPartMachine(holder, true));

    /**
     * These are plain items with no behaviour: unlike GTCEu's, this programmed circuit holds no
     * circuit number, and this controller cover item places no cover when used.
     */
    public static final DeferredItem<Item> PROGRAMMED_CIRCUIT = ITEMS.register("programmed_circuit", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> DUCT_TAPE = ITEMS.register("duct_tape", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> COVER_MACHINE_CONTROLLER = ITEMS.register("machine_controller_cover", () -> new Item(new Item.Properties()));

    public static final CoverDefinition MACHINE_CONTROLLER = GTRegistries.COVERS.register(id("machine_controller"),
        new CoverDefinition(id("machine_controller"), MachineControllerCover::new));

    private GTCEu() {
    }

    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BE_TYPES.register(modBus);
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /** A pipe block, its item and its block entity type, all under one name. */
    private static DeferredHolder<Block, Block> pipe(String name, Supplier<PipeBlock<?, ?, ?>> factory) {
        // Properties.of() leaves hardness at zero, so every pipe and machine block from this stub
        // breaks instantly, unlike GTCEu's, which take time to mine.
        DeferredHolder<Block, Block> block = BLOCKS.register(name, factory);
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        BE_TYPES.register(name, () -> ((PipeBlock<?, ?, ?>) block.get()).getBlockEntityType());
        return block;
    }

    /** A machine block, its item and its block entity type, all under one name. */
    private static DeferredHolder<Block, Block> machine(String name, RotationState rotation, boolean extendedFacing,
        Function<MetaMachineBlockEntity, MetaMachine> factory) {
        DeferredHolder<Block, Block> block = BLOCKS.register(name, () -> new MetaMachineBlock(BlockBehaviour.Properties.of(), rotation, extendedFacing, factory));
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        BE_TYPES.register(name, () -> ((MetaMachineBlock) block.get()).getBlockEntityType());
        return block;
    }
}
