// Stand-in for Applied Energistics 2's ICraftingService: only what this mod calls.
package appeng.api.networking.crafting;

import java.util.concurrent.Future;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface ICraftingService {
    Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester simRequester,
                                                   AEKey craftWhat, long amount, CalculationStrategy strategy);

    ICraftingSubmitResult submitJob(ICraftingPlan job, @Nullable ICraftingRequester requestingMachine,
                                    @Nullable ICraftingCPU target, boolean prioritizePower, IActionSource src);
}
