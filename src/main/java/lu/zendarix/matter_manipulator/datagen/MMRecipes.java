/*
 * Generates the crafting recipes for the manipulator tiers and the blueprint. Each shaped tier
 * recipe after the prototype uses the previous tier as its centre ingredient, so a player must
 * craft PROTOTYPE, then MKI, MKII and MKIII in order. Each recipe is unlocked by owning its
 * gateway item. The recipes are saved under ids taken from their result items.
 */
package lu.zendarix.matter_manipulator.datagen;

import java.util.concurrent.CompletableFuture;

import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.RecipeProvider;
import net.minecraft.data.recipes.ShapedRecipeBuilder;
import net.minecraft.data.recipes.ShapelessRecipeBuilder;
import net.minecraft.world.item.Items;

public class MMRecipes extends RecipeProvider {

	public MMRecipes(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
		super(output, registries);
	}

	@Override
	protected void buildRecipes(RecipeOutput recipeOutput) {
		// Every letter in the pattern must be given an item with define, or the builder rejects
		// the recipe. Save also needs at least one unlockedBy criterion.
		ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, ModItems.PROTOTYPE.get())
				.pattern("IGI")
				.pattern("RTR")
				.pattern("IBI")
				.define('I', Items.IRON_INGOT)
				.define('G', Items.GLASS_PANE)
				.define('R', Items.REDSTONE)
				.define('T', Items.REDSTONE_TORCH)
				.define('B', Items.IRON_BLOCK)
				.unlockedBy("has_redstone", has(Items.REDSTONE))
				.save(recipeOutput);

		// The centre P consumes the prototype, so its existing crafting cost carries into MKI, and
		// the recipe unlocks once the player holds one.
		ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, ModItems.MKI.get())
				.pattern("GDG")
				.pattern("RPR")
				.pattern("GDG")
				.define('G', Items.GOLD_INGOT)
				.define('D', Items.DIAMOND)
				.define('R', Items.REDSTONE_BLOCK)
				.define('P', ModItems.PROTOTYPE.get())
				.unlockedBy("has_prototype", has(ModItems.PROTOTYPE.get()))
				.save(recipeOutput);

		// Same upgrade shape as MKI: the previous tier in the centre, ringed by diamond blocks and
		// eyes of ender, with a netherite ingot at the bottom.
		ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, ModItems.MKII.get())
				.pattern("EDE")
				.pattern("DMD")
				.pattern("ENE")
				.define('E', Items.ENDER_EYE)
				.define('D', Items.DIAMOND_BLOCK)
				.define('M', ModItems.MKI.get())
				.define('N', Items.NETHERITE_INGOT)
				.unlockedBy("has_mki", has(ModItems.MKI.get()))
				.save(recipeOutput);

		// Top tier: it consumes MKII, and the recipe is unlocked by owning MKII.
		ShapedRecipeBuilder.shaped(RecipeCategory.TOOLS, ModItems.MKIII.get())
				.pattern("NSN")
				.pattern("HMH")
				.pattern("NCN")
				.define('N', Items.NETHERITE_INGOT)
				.define('S', Items.NETHER_STAR)
				.define('H', Items.SHULKER_SHELL)
				.define('M', ModItems.MKII.get())
				.define('C', Items.END_CRYSTAL)
				.unlockedBy("has_mkii", has(ModItems.MKII.get()))
				.save(recipeOutput);

		// The blueprint is shapeless, so paper and lapis in any two grid slots craft it.
		ShapelessRecipeBuilder.shapeless(RecipeCategory.MISC, ModItems.BLUEPRINT.get())
				.requires(Items.PAPER)
				.requires(Items.LAPIS_LAZULI)
				.unlockedBy("has_paper", has(Items.PAPER))
				.save(recipeOutput);
	}
}
