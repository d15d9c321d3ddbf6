// Stand-in for Applied Energistics 2's ICraftingPlan: only what this mod calls.
package appeng.api.networking.crafting;

public interface ICraftingPlan {
    /** True when items are missing, so the plan cannot be submitted. */
    boolean simulation();
}
