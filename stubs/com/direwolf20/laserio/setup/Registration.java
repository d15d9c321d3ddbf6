// Stand-in for LaserIO's Registration: only what this mod calls.
package com.direwolf20.laserio.setup;

import com.direwolf20.laserio.common.blockentities.LaserConnectorAdvBE;
import com.direwolf20.laserio.common.blockentities.LaserConnectorBE;
import com.direwolf20.laserio.common.blockentities.LaserNodeBE;
import com.direwolf20.laserio.common.blocks.LaserConnector;
import com.direwolf20.laserio.common.blocks.LaserConnectorAdv;
import com.direwolf20.laserio.common.blocks.LaserNode;
import com.direwolf20.laserio.common.items.cards.CardEnergy;
import com.direwolf20.laserio.common.items.cards.CardFluid;
import com.direwolf20.laserio.common.items.cards.CardItem;
import com.direwolf20.laserio.common.items.filters.BaseFilter;
import com.direwolf20.laserio.common.items.upgrades.OverclockerCard;
import com.direwolf20.laserio.common.items.upgrades.OverclockerNode;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class Registration {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "laserio");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "laserio");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "laserio");

    public static final DeferredHolder<Block, LaserNode> LaserNode = BLOCKS.register("laser_node", LaserNode::new);
    public static final DeferredHolder<Block, LaserConnector> LaserConnector = BLOCKS.register("laser_connector", LaserConnector::new);
    public static final DeferredHolder<Block, LaserConnectorAdv> LaserConnectorAdv = BLOCKS.register("laser_connector_advanced", LaserConnectorAdv::new);

    public static final DeferredHolder<Item, BlockItem> LaserNode_ITEM = ITEMS.register("laser_node", () -> new BlockItem(LaserNode.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> LaserConnector_ITEM = ITEMS.register("laser_connector", () -> new BlockItem(LaserConnector.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> LaserConnectorAdv_ITEM = ITEMS.register("laser_connector_advanced", () -> new BlockItem(LaserConnectorAdv.get(), new Item.Properties()));
    public static final DeferredHolder<Item, CardItem> Card_Item = ITEMS.register("card_item", () -> new CardItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, CardFluid> Card_Fluid = ITEMS.register("card_fluid", () -> new CardFluid(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, CardEnergy> Card_Energy = ITEMS.register("card_energy", () -> new CardEnergy(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, BaseFilter> Filter_Basic = ITEMS.register("filter_basic", () -> new BaseFilter(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, OverclockerCard> Overclocker_Card = ITEMS.register("overclocker_card", () -> new OverclockerCard(new Item.Properties()));
    public static final DeferredHolder<Item, OverclockerNode> Overclocker_Node = ITEMS.register("overclocker_node", () -> new OverclockerNode(new Item.Properties()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LaserNodeBE>> LaserNode_BE = BLOCK_ENTITIES.register("laser_node",
            () -> BlockEntityType.Builder.of(LaserNodeBE::new, LaserNode.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LaserConnectorBE>> LaserConnector_BE = BLOCK_ENTITIES.register("laser_connector",
            () -> BlockEntityType.Builder.of(LaserConnectorBE::new, LaserConnector.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LaserConnectorAdvBE>> LaserConnectorAdv_BE = BLOCK_ENTITIES.register("laser_connector_advanced",
            () -> BlockEntityType.Builder.of(LaserConnectorAdvBE::new, LaserConnectorAdv.get()).build(null));

    /** Hooks every LaserIO register to the mod bus, as the mod's constructor does. */
    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        LaserIODataComponents.COMPONENTS.register(modBus);
    }
}
