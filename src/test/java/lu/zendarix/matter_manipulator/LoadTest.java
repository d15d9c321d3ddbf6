/*
 * Boots the game once through the shared test host and checks what mod loading leaves behind: the
 * mod's items and their order, the creative tab, the configs, the network payloads and their
 * directions, block integration lookup, and the client key mappings and GUI layers. The host
 * supplies both the server's registry access, needed to fill the tab, and the client-side key
 * mappings and layers, so every check runs against one loaded game.
 */
package lu.zendarix.matter_manipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import appeng.core.definitions.AEBlocks;

import host.Host;

import lu.zendarix.matter_manipulator.client.ClientEvents;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.registry.ModCreativeTabs;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class LoadTest {
    @Test
    void loadingRegistersItemsTabConfigsPayloadsIntegrationsAndClientWiring() {
        Host host = TestGame.host();

        // Only ids in the mod's namespace count, and the list keeps registry order, so the
        // comparison also checks the order in which items were registered.
        List<String> items = BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> id.getNamespace().equals(MatterManipulator.MOD_ID)).map(ResourceLocation::getPath).toList();
        assertEquals(List.of("prototype_matter_manipulator", "matter_manipulator_mki", "matter_manipulator_mkii",
                "matter_manipulator_mkiii", "blueprint"), items);
        assertEquals("Matter Manipulator MKII", ModItems.MKII.get().getName(new ItemStack(ModItems.MKII.get())).getString());

        CreativeModeTab tab = ModCreativeTabs.MAIN.get();
        // The tab's display items are only filled by building its contents, which needs registry
        // access from the running server; no feature flags are enabled and operator items are left
        // out.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.of(), false, host.server().registryAccess()));
        assertEquals(List.of(ModItems.PROTOTYPE.get(), ModItems.MKI.get(), ModItems.MKII.get(), ModItems.MKIII.get(), ModItems.BLUEPRINT.get()),
                tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
        assertEquals("Matter Manipulator", tab.getDisplayName().getString());

        List<ModConfig.Type> configs = ModList.get().getModContainerById(MatterManipulator.MOD_ID).orElseThrow()
                .getConfigs().stream().map(ModConfig::type).toList();
        assertEquals(List.of(ModConfig.Type.CLIENT, ModConfig.Type.SERVER), configs);

        // Collectors.toMap throws on a duplicate path, so two payloads under one path would fail
        // here before the count of 12 is checked.
        Map<String, NetworkRegistry.Flow> payloads = NetworkRegistry.payloads().values().stream()
                .filter(payload -> payload.type().id().getNamespace().equals(MatterManipulator.MOD_ID))
                .collect(Collectors.toMap(payload -> payload.type().id().getPath(), NetworkRegistry.Registration::flow));
        assertEquals(12, payloads.size());
        assertEquals(NetworkRegistry.Flow.TO_SERVER, payloads.get("save_blueprint"));
        assertEquals(NetworkRegistry.Flow.TO_CLIENT, payloads.get("blueprint_request"));

        // Stone is the vanilla case that must report no integration, so a lookup that always
        // answers true would fail.
        assertTrue(IntegrationDispatcher.hasBlockIntegration(AEBlocks.CABLE_BUS.defaultBlockState()));
        assertFalse(IntegrationDispatcher.hasBlockIntegration(Blocks.STONE.defaultBlockState()));

        assertTrue(host.keyMappings().containsAll(List.of(ClientEvents.OPEN_MENU, ClientEvents.PASTE)));
        // The expected list fixes the order in which the layers were registered, not just that
        // they are present.
        assertEquals(List.of("paste_anchor", "scroll_edit", "pending_selection"),
                host.guiLayers().stream().map(layer -> layer.id().getPath()).toList());
    }
}
