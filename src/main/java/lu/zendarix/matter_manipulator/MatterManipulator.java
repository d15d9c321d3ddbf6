package lu.zendarix.matter_manipulator;

import com.mojang.logging.LogUtils;

import lu.zendarix.matter_manipulator.client.ClientMatterManipulator;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.network.MMNetwork;
import lu.zendarix.matter_manipulator.common.registry.ModCreativeTabs;
import lu.zendarix.matter_manipulator.common.registry.ModItems;
import lu.zendarix.matter_manipulator.datagen.MMDataGenerators;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

// Top-level entry class for the mod.
// NeoForge constructs this class at load time.
@Mod(MatterManipulator.MOD_ID)
public class MatterManipulator {
    public static final String MOD_ID = "matter_manipulator";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * NeoForge supplies the mod event bus and container when it builds the mod. Every listener
     * here is added during construction, before the bus fires the events it listens for.
     */
    public MatterManipulator(IEventBus eventBus, ModContainer container) {
        ModItems.register(eventBus);
        eventBus.addListener(ModItems::registerCapabilities);

        ModCreativeTabs.register(eventBus);

        eventBus.addListener(IntegrationDispatcher::commonSetup);
        eventBus.addListener(MMDataGenerators::gatherData);

        MMConfig.register(container);
        eventBus.addListener(MMNetwork::register);

        // The client initializer is only called on the physical client, so a dedicated server
        // never runs it.
        if (FMLEnvironment.dist == Dist.CLIENT)
            ClientMatterManipulator.init(eventBus);
    }

    /**
     * Shorthand for an id in this mod's namespace: id("foo") gives matter_manipulator:foo.
     */
    public static ResourceLocation id(String path) {
        return id(MOD_ID, path);
    }

    /**
     * fromNamespaceAndPath throws if either part contains characters a resource location does not
     * allow.
     */
    public static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
