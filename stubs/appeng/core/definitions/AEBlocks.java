// Stand-in for Applied Energistics 2's AEBlocks: the blocks (and their items) the stand-ins need, registered when the class loads.
package appeng.core.definitions;

import appeng.block.crafting.PatternProviderBlock;
import appeng.block.misc.InterfaceBlock;
import appeng.block.networking.CableBusBlock;
import appeng.block.networking.WirelessAccessPointBlock;
import appeng.block.storage.DriveBlock;
import appeng.core.AppEng;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AEBlocks {
    /** No item: a cable bus is placed through its part items. */
    public static final CableBusBlock CABLE_BUS = block("cable_bus", new CableBusBlock(BlockBehaviour.Properties.of()), false);
    public static final PatternProviderBlock PATTERN_PROVIDER =
            block("pattern_provider", new PatternProviderBlock(BlockBehaviour.Properties.of()), true);
    public static final DriveBlock DRIVE = block("drive", new DriveBlock(BlockBehaviour.Properties.of()), true);
    public static final InterfaceBlock INTERFACE = block("interface", new InterfaceBlock(BlockBehaviour.Properties.of()), true);
    public static final WirelessAccessPointBlock WIRELESS_ACCESS_POINT =
            block("wireless_access_point", new WirelessAccessPointBlock(BlockBehaviour.Properties.of()), true);

    private AEBlocks() {
    }

    private static <T extends Block> T block(String name, T block, boolean withItem) {
        var id = AppEng.makeId(name);
        // Each block here has default properties and goes straight into the built-in registry; AE2
        // gives its blocks hardness, sounds and similar settings and registers them through
        // deferred registers.
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        if (withItem) Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        return block;
    }
}
