package lu.zendarix.matter_manipulator.datagen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataGenerator;
import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import net.neoforged.neoforge.data.event.GatherDataEvent;

/** Adds the mod's data providers to a data run: block tags and recipes on the server, item models and the lang file on the client. */
public final class MMDataGenerators {
    private MMDataGenerators() {
    }

    public static void gatherData(GatherDataEvent event) {
        DataGenerator generator = event.getGenerator();
        PackOutput output = generator.getPackOutput();
        CompletableFuture<HolderLookup.Provider> lookupProvider = event.getLookupProvider();
        ExistingFileHelper existingFileHelper = event.getExistingFileHelper();

        generator.addProvider(event.includeServer(), new MMBlockTags(output, lookupProvider, existingFileHelper));
        generator.addProvider(event.includeServer(), new MMRecipes(output, lookupProvider));
        generator.addProvider(event.includeClient(), new MMItemModels(output, existingFileHelper));
        generator.addProvider(event.includeClient(), new MMLanguage(output));
    }
}
