/*
 * Produces the mod's block tag data in the "matter_manipulator" namespace. Its only output is the
 * BlockPolicy.IMMOVABLE tag, which it creates with no block entries.
 */
package lu.zendarix.matter_manipulator.datagen;

import java.util.concurrent.CompletableFuture;

import lu.zendarix.matter_manipulator.common.build.BlockPolicy;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.common.data.BlockTagsProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public class MMBlockTags extends BlockTagsProvider {
    public MMBlockTags(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider, ExistingFileHelper existingFileHelper) {
        super(output, lookupProvider, "matter_manipulator", existingFileHelper);
    }

    @Override
    protected void addTags(HolderLookup.Provider lookupProvider) {
        // Calling tag without adding entries still creates the tag's builder, so an empty
        // IMMOVABLE tag file is written.
        this.tag(BlockPolicy.IMMOVABLE);
    }
}
