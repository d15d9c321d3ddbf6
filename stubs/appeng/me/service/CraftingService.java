// Stand-in for Applied Energistics 2's CraftingService: patterns, CPUs, calculations done a tick later, jobs that finish over ticks.
package appeng.me.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.crafting.UnsuitableCpus;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;
import appeng.me.storage.NetworkStorage;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Time is the server's tick count. A calculation completes on the first look at a later tick; a
 * submitted job takes its ingredients at once and puts its output into storage after one tick per
 * pattern run. Without a running server both happen at once.
 */
public class CraftingService implements ICraftingService {
    private static final IActionSource SELF = IActionSource.ofMachine(new IActionHost() {
    });
    private final NetworkStorage storage;
    private final List<Pattern> patterns = new ArrayList<>();
    private final List<Cpu> cpus = new ArrayList<>();
    private final List<Calculation> calculations = new ArrayList<>();

    public CraftingService(NetworkStorage storage) {
        this.storage = storage;
    }

    /** One run of the pattern turns the inputs into the output. */
    public record Pattern(GenericStack output, List<GenericStack> inputs) {
    }

    public void addPattern(GenericStack output, List<GenericStack> inputs) {
        patterns.add(new Pattern(output, List.copyOf(inputs)));
    }

    public Cpu addCpu(long storageBytes) {
        var cpu = new Cpu(storageBytes);
        cpus.add(cpu);
        return cpu;
    }

    @Override
    public Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester simRequester,
                                                          AEKey craftWhat, long amount, CalculationStrategy strategy) {
        // The level, requester and strategy are ignored, so CRAFT_LESS never shrinks the plan as
        // it does in AE2, where the calculation also runs on a worker thread instead of on a later
        // look.
        var calculation = new Calculation(craftWhat, amount, now());
        calculations.add(calculation);
        return calculation;
    }

    @Override
    public ICraftingSubmitResult submitJob(ICraftingPlan job, @Nullable ICraftingRequester requestingMachine,
                                           @Nullable ICraftingCPU target, boolean prioritizePower, IActionSource src) {
        if (!(job instanceof CraftingPlan plan) || plan.simulation()) return new Result(CraftingSubmitErrorCode.INCOMPLETE_PLAN, null);
        update();
        Cpu cpu;
        if (target != null) {
            if (!(target instanceof Cpu chosen) || !cpus.contains(chosen)) return new Result(CraftingSubmitErrorCode.NO_CPU_FOUND, null);
            if (!chosen.online) return new Result(CraftingSubmitErrorCode.CPU_OFFLINE, null);
            if (chosen.isBusy()) return new Result(CraftingSubmitErrorCode.CPU_BUSY, null);
            if (chosen.bytes < plan.bytes()) return new Result(CraftingSubmitErrorCode.CPU_TOO_SMALL, null);
            cpu = chosen;
        } else {
            if (cpus.isEmpty()) return new Result(CraftingSubmitErrorCode.NO_CPU_FOUND, null);
            cpu = null;
            int offline = 0, busy = 0, tooSmall = 0;
            // The first suitable CPU in the order added is taken and prioritizePower is ignored,
            // while AE2 uses it to rank suitable CPUs; excluded CPUs always count as zero here.
            for (var candidate : cpus) {
                if (!candidate.online) offline++;
                else if (candidate.isBusy()) busy++;
                else if (candidate.bytes < plan.bytes()) tooSmall++;
                else if (cpu == null) cpu = candidate;
            }
            if (cpu == null) {
                return new Result(CraftingSubmitErrorCode.NO_SUITABLE_CPU_FOUND, new UnsuitableCpus(offline, busy, tooSmall, 0));
            }
        }
        for (var entry : plan.usedItems()) {
            long available = storage.extract(entry.getKey(), entry.getLongValue(), Actionable.SIMULATE, src);
            if (available < entry.getLongValue()) {
                return new Result(CraftingSubmitErrorCode.MISSING_INGREDIENT,
                        new GenericStack(entry.getKey(), entry.getLongValue() - available));
            }
        }
        for (var entry : plan.usedItems()) storage.extract(entry.getKey(), entry.getLongValue(), Actionable.MODULATE, src);
        long now = now();
        cpu.job = plan;
        // The output appears after one tick per pattern run with no machine involved; AE2 pushes
        // pattern inputs out to providers and waits for the results to come back.
        cpu.finishTick = now < 0 ? now : now + Math.max(1, plan.steps());
        update();
        return new Result(null, null);
    }

    /** Completes due calculations and delivers the output of finished jobs. */
    public void update() {
        long now = now();
        calculations.removeIf(calculation -> {
            if (calculation.isCancelled()) return true;
            if (now >= 0 && now <= calculation.startTick) return false;
            calculation.complete(calculate(calculation.what, calculation.amount));
            return true;
        });
        for (var cpu : cpus) {
            if (cpu.job == null || (now >= 0 && now < cpu.finishTick)) continue;
            var plan = cpu.job;
            cpu.job = null;
            // The output always goes to network storage; AE2 hands a job's output to the
            // requesting machine when one was given.
            storage.insert(plan.finalOutput().what(), plan.finalOutput().amount(), Actionable.MODULATE, SELF);
            for (var extra : plan.surplus()) storage.insert(extra.getKey(), extra.getLongValue(), Actionable.MODULATE, SELF);
        }
    }

    private static long now() {
        var server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? -1 : server.getTickCount();
    }

    /** Crafts the whole amount asked for; ingredients come from leftovers, then storage, then patterns. */
    private CraftingPlan calculate(AEKey what, long amount) {
        var work = new Work(storage.getAvailableStacks());
        work.craft(what, amount);
        long bytes = amount + work.steps;
        for (var entry : work.used) bytes += entry.getLongValue();
        return new CraftingPlan(new GenericStack(what, amount), bytes, !work.missing.isEmpty(), work.used, work.missing,
                work.surplus, work.steps);
    }

    private final class Work {
        final KeyCounter stored;
        final KeyCounter used = new KeyCounter();
        final KeyCounter missing = new KeyCounter();
        final KeyCounter surplus = new KeyCounter();
        final Set<AEKey> crafting = new HashSet<>();
        long steps;

        Work(KeyCounter stored) {
            this.stored = stored;
        }

        void craft(AEKey what, long amount) {
            var pattern = patterns.stream().filter(p -> p.output().what().equals(what)).findFirst().orElse(null);
            // A key without a pattern, or one already being crafted further up, is missing.
            if (pattern == null || !crafting.add(what)) {
                missing.add(what, amount);
                return;
            }
            long runs = (amount + pattern.output().amount() - 1) / pattern.output().amount();
            steps += runs;
            for (var input : pattern.inputs()) need(input.what(), Math.multiplyExact(input.amount(), runs));
            long extra = runs * pattern.output().amount() - amount;
            if (extra > 0) surplus.add(what, extra);
            crafting.remove(what);
        }

        void need(AEKey what, long amount) {
            long fromSurplus = Math.min(amount, surplus.get(what));
            surplus.remove(what, fromSurplus);
            amount -= fromSurplus;
            long fromStorage = Math.min(amount, stored.get(what));
            stored.remove(what, fromStorage);
            used.add(what, fromStorage);
            amount -= fromStorage;
            if (amount > 0) craft(what, amount);
        }
    }

    public static final class Cpu implements ICraftingCPU {
        private final long bytes;
        private boolean online = true;
        private @Nullable CraftingPlan job;
        private long finishTick;

        private Cpu(long bytes) {
            this.bytes = bytes;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        @Override
        public boolean isBusy() {
            return job != null;
        }
    }

    private record Result(@Nullable CraftingSubmitErrorCode errorCode, @Nullable Object errorDetail) implements ICraftingSubmitResult {
    }

    /** A calculation that is done once a later tick has begun; looking at it brings the service up to date. */
    private final class Calculation extends CompletableFuture<ICraftingPlan> {
        final AEKey what;
        final long amount;
        final long startTick;

        Calculation(AEKey what, long amount, long startTick) {
            this.what = what;
            this.amount = amount;
            this.startTick = startTick;
        }

        @Override
        public boolean isDone() {
            update();
            return super.isDone();
        }

        /** Never blocks: a calculation not yet due is done on the spot. */
        @Override
        public ICraftingPlan get() throws InterruptedException, ExecutionException {
            update();
            if (!super.isDone()) {
                calculations.remove(this);
                complete(calculate(what, amount));
            }
            return super.get();
        }
    }
}
