// Stand-in for Minecraft's ClientLevel: the client's copy of a level, built by the host with the server's registries.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.model.data.ModelDataManager;

public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;
    private final FeatureFlagSet enabledFeatures;
    private final ModelDataManager modelDataManager = new ModelDataManager(this);

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, FeatureFlagSet enabledFeatures) {
        super(dimension, true);
        this.registryAccess = registryAccess;
        this.enabledFeatures = enabledFeatures;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }

    /** The client's clock, advanced once a tick as the game's client level does. */
    public void tickTime() {
        gameTime++;
    }

    public ModelDataManager getModelDataManager() {
        return modelDataManager;
    }
}
