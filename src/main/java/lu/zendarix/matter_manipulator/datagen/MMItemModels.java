/*
 * Writes the item model JSON for the blueprint and the four manipulator tiers, all built on the
 * vanilla item/generated parent. The blueprint gets one texture layer. Each manipulator stacks a
 * shared frame texture with a base and an overlay texture chosen by its tier index.
 */
package lu.zendarix.matter_manipulator.datagen;

import java.util.List;

import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.data.PackOutput;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.client.model.generators.ItemModelProvider;
import net.neoforged.neoforge.client.model.generators.ModelFile;
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import net.neoforged.neoforge.registries.DeferredItem;

public class MMItemModels extends ItemModelProvider {
	public MMItemModels(PackOutput output, ExistingFileHelper existingFileHelper) {
		super(output, "matter_manipulator", existingFileHelper);
	}

	@Override
	protected void registerModels() {
		// blueprint item model
		this.singleTexture(ModItems.BLUEPRINT.getId().getPath(),
				mcLoc("item/generated"),
				"layer0", modLoc("item/blueprint")
		);

		// mki etc item models
		List<DeferredItem<Item>> manipulators = List.of(ModItems.PROTOTYPE, ModItems.MKI, ModItems.MKII, ModItems.MKIII);
		// The loop index picks the texture names, so the list order fixes the textures: PROTOTYPE
		// uses matter_manipulator_0_base and MKII uses matter_manipulator_2_base and
		// matter_manipulator_2_overlay. Reordering the list swaps the textures between tiers.
		for (int i = 0; i < manipulators.size(); i++) {
			// Layers draw in order, so the frame (layer0) sits under the base, and the overlay
			// (layer2) sits on top.
			this.getBuilder(manipulators.get(i).getId().getPath())
					.parent(new ModelFile.UncheckedModelFile(this.mcLoc("item/generated")))
					.texture("layer0", modLoc("item/matter_manipulator_frame"))
					.texture("layer1", modLoc("item/matter_manipulator_" + i + "_base"))
					.texture("layer2", modLoc("item/matter_manipulator_" + i + "_overlay"));
		}
	}
}
