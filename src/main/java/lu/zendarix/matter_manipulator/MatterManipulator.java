/*
 * Wires the mod into NeoForge when it is constructed. Items, capabilities, creative tabs, config,
 * network payloads, common setup and data generation are registered on the mod bus. Server tick,
 * logout, server-stop and entity-join listeners go on the game bus. Each post-tick, deferred build
 * plans run before the build manager ticks, then pending integration work, integration crafting
 * and the blueprint cache advance. Logout drops one player's state by UUID and server stop clears
 * all of it, and client setup runs only on the physical client.
 */
package lu.zendarix.matter_manipulator;

import com.mojang.logging.LogUtils;

import lu.zendarix.matter_manipulator.client.ClientMatterManipulator;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintServerCache;
import lu.zendarix.matter_manipulator.common.build.BlockDropGuard;
import lu.zendarix.matter_manipulator.common.build.BuildManager;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.integration.DeferredIntegrationWork;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.network.MMNetwork;
import lu.zendarix.matter_manipulator.common.registry.ModCreativeTabs;
import lu.zendarix.matter_manipulator.common.registry.ModItems;
import lu.zendarix.matter_manipulator.datagen.MMDataGenerators;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

// Top-level entry class for the mod.
// NeoForge constructs this class at load time.
@Mod(MatterManipulator.MOD_ID)
public class MatterManipulator {
    public static final String MOD_ID = "matter_manipulator";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * eventBus is the mod's loading bus, separate from NeoForge.EVENT_BUS, which receives the
     * game-time listeners below.
     */
    public MatterManipulator(IEventBus eventBus, ModContainer container) {
        ModItems.register(eventBus);
        eventBus.addListener(ModItems::registerCapabilities);

        ModCreativeTabs.register(eventBus);

        eventBus.addListener(IntegrationDispatcher::commonSetup);
        eventBus.addListener(MMDataGenerators::gatherData);

        MMConfig.register(container);
        eventBus.addListener(MMNetwork::register);

        // Server work on the game bus: builds, compilation, blueprint jobs and integration work
        // advance after every server tick, and their state goes with a player or the server.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            // Runs on the Post phase, after the server's own tick work, and in this order:
            // deferred plans are handled before BuildManager.tick within the same server tick.
            BuildManager.runDeferredPlans(event.getServer());
            BuildManager.tick();
            DeferredIntegrationWork.runPending();
            IntegrationDispatcher.tickCrafting();
            // The server tick count is passed in, so the cache's timing is measured in server
            // ticks.
            BlueprintServerCache.tick(event.getServer().getTickCount());
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            // The same UUID goes to each subsystem, so a returning player starts without leftover
            // build, blueprint or integration state.
            BuildManager.forget(event.getEntity().getUUID());
            BlueprintServerCache.forget(event.getEntity().getUUID());
            IntegrationDispatcher.playerLoggedOut(event.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> {
            // The state cleared here is static, so clearing it keeps anything from carrying over
            // to a later server started in the same game process.
            BuildManager.clear();
            BlueprintServerCache.clear();
            DeferredIntegrationWork.clear();
            IntegrationDispatcher.clearServerState();
        });
        // Items dropped into the world while a drop guard covers their block are kept out of it.
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
            // Only item entities are checked; a true result from BlockDropGuard cancels the join,
            // so the item never enters the level.
            if (event.getEntity() instanceof ItemEntity item
                    && BlockDropGuard.intercept(event.getLevel().dimension(), item.blockPosition(), item.getItem()))
                event.setCanceled(true);
        });

        // FMLEnvironment.dist is the physical side, so dedicated servers never call the client
        // initializer.
        if (FMLEnvironment.dist == Dist.CLIENT)
            ClientMatterManipulator.init(eventBus);
    }

    public static ResourceLocation id(String path) {
        // Example: id("tool") yields matter_manipulator:tool.
        return id(MOD_ID, path);
    }

    public static ResourceLocation id(String namespace, String path) {
        // Throws ResourceLocationException if the namespace or path holds characters a resource
        // location does not allow.
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
