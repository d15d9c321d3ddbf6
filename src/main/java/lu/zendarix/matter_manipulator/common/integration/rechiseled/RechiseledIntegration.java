/*
 * Widens the item cost of placing a Rechiseled block, slab or stair so that other items from the
 * same chiseling recipe can pay for it. The registered predicate limits the hook to those three
 * block classes. For each matching placement, placementRequirements takes the block's normal item
 * cost. It then looks up each required item's chiseling recipe and asks interchangeable for
 * siblings that have the same shape and worth. Any requirement with siblings becomes an any-of
 * choice; if none change, the default requirements are returned.
 */
package lu.zendarix.matter_manipulator.common.integration.rechiseled;

import com.supermartijn642.rechiseled.api.chiseling.ChiselingBlockShape;
import com.supermartijn642.rechiseled.api.chiseling.ChiselingEntry;
import com.supermartijn642.rechiseled.api.chiseling.ChiselingRecipe;
import com.supermartijn642.rechiseled.api.chiseling.ChiselingRecipeManager;
import com.supermartijn642.rechiseled.api.chiseling.ItemWithWorth;
import com.supermartijn642.rechiseled.blocks.RechiseledBlock;
import com.supermartijn642.rechiseled.blocks.RechiseledSlabBlock;
import com.supermartijn642.rechiseled.blocks.RechiseledStairBlock;

import java.util.ArrayList;
import java.util.List;

import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.api.IntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.api.PlacementRequirements;
import lu.zendarix.matter_manipulator.common.build.BlockCost;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Compatibility for Rechiseled: the item cost of placing a Rechiseled block is widened so that any
 * variant of the same chiseling recipe, with the same shape and worth, may pay for it.
 */
public final class RechiseledIntegration {
    /**
     * Identifier under which the cost hook is registered with the registrar.
     */
    public static final ResourceLocation VARIANTS_ID = ResourceLocation.fromNamespaceAndPath(
        "rechiseled",
        "variants"
    );

    private RechiseledIntegration() {
    }

    /**
     * The predicate is checked against the block state, so placementRequirements is reached only
     * for blocks whose class is one of the three Rechiseled types.
     */
    public static void register(IntegrationRegistrar registrar) {
        registrar.placementCost(
            VARIANTS_ID,
            RechiseledIntegration::placementRequirements,
            state -> state.getBlock() instanceof RechiseledBlock
                || state.getBlock() instanceof RechiseledSlabBlock
                || state.getBlock() instanceof RechiseledStairBlock
        );
    }

    private static PlacementRequirements placementRequirements(IntegrationContext.Placement context) {
        // Only an item-list cost can be widened; any other kind of BlockCost falls back to the
        // default requirements.
        BlockCost cost = BlockCost.of(context.target());
        if (!(cost instanceof BlockCost.Items items)) {
            return PlacementRequirements.defaults();
        }
        // The recipe manager is fetched once per call and reused for every requirement in the
        // loop.
        ChiselingRecipeManager recipes = ChiselingRecipeManager.get(false);
        List<ItemRequirement> widened = new ArrayList<>();
        boolean changed = false;
        for (ItemRequirement requirement : items.requirements()) {
            ItemStack exact = requirement.exact();
            ChiselingRecipe recipe = recipes.getRecipeForItem(exact.getItem());
            List<Item> alternatives = recipe == null
                ? List.of()
                : interchangeable(recipe, exact.getItem());
            // A requirement stays as it is when its item has no chiseling recipe or no equal-worth
            // sibling in that recipe.
            if (alternatives.isEmpty()) {
                widened.add(requirement);
                continue;
            }
            // The exact stack stays first, and each alternative copies its count; for example, a
            // requirement of 2 with two siblings becomes three options of 2 each.
            List<ItemStack> options = new ArrayList<>();
            options.add(exact);
            alternatives.forEach(item -> options.add(new ItemStack(item, exact.getCount())));
            widened.add(ItemRequirement.anyOf(options));
                changed = true;
            }
        // When nothing was widened, the defaults are returned instead of an identical copied list.
        if (!changed) {
            return PlacementRequirements.defaults();
        }
        return new PlacementRequirements(false, widened, null);
    }

    /**
     * Finds the shape and worth of the given item in the recipe and returns the other items of the
     * recipe with that shape and the same worth.
     */
    private static List<Item> interchangeable(ChiselingRecipe recipe, Item target) {
        // The first slot holding the target decides shape and worth: entries in recipe order,
        // shapes in enum order, the regular item before the connecting item.
        for (ChiselingEntry entry : recipe.entries())
            for (ChiselingBlockShape shape : ChiselingBlockShape.values())
                for (ItemWithWorth candidate : new ItemWithWorth[]{
                    entry.getRegularItem(shape),
                    entry.getConnectingItem(shape)
                })
                    if (candidate != null && candidate.item() == target)
                        return interchangeable(recipe, shape, candidate);
        // Reached when the target sits in no slot of any entry, which leaves the requirement
        // unwidened.
        return List.of();
                    }

    /**
     * Collects items of the same shape whose worth equals the match's, from both regular and
     * connecting slots. The target item is excluded, and repeats are dropped. For example, if the
     * shape holds A and B at worth 1 and C at worth 2, matching A yields just B.
     */
    private static List<Item> interchangeable(ChiselingRecipe recipe, ChiselingBlockShape shape, ItemWithWorth match) {
        List<Item> out = new ArrayList<>();
        for (ChiselingEntry entry : recipe.entries())
            for (ItemWithWorth candidate : new ItemWithWorth[]{
                entry.getRegularItem(shape),
                entry.getConnectingItem(shape)
            })
                if (candidate != null
                    && candidate.item() != match.item()
                    && candidate.worth() == match.worth()
                    && !out.contains(candidate.item()))
                    out.add(candidate.item());
        // The result follows entry order, so the options offered keep the recipe's order.
        return out;
    }
}
