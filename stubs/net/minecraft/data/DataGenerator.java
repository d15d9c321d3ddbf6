// Stand-in for Minecraft's DataGenerator: the providers of a data run, run in order into one output folder.
package net.minecraft.data;

import java.util.ArrayList;
import java.util.List;

public class DataGenerator {
    private final PackOutput packOutput;
    private final List<DataProvider> providers = new ArrayList<>();

    public DataGenerator(PackOutput packOutput) {
        this.packOutput = packOutput;
    }

    public PackOutput getPackOutput() {
        return packOutput;
    }

    public <T extends DataProvider> T addProvider(boolean run, T provider) {
        if (run) providers.add(provider);
        return provider;
    }

    public List<DataProvider> getProviders() {
        return List.copyOf(providers);
    }

    /** Runs every added provider, waiting for each. */
    public void run() {
        for (DataProvider provider : providers) {
            provider.run(DataProvider.CachedOutput.NO_CACHE).join();
        }
    }
}
