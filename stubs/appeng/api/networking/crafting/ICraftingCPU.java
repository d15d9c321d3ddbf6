// Stand-in for Applied Energistics 2's ICraftingCPU: whether it is running a job.
package appeng.api.networking.crafting;

public interface ICraftingCPU {
    boolean isBusy();
}
