/*
 * Logs an integration failure once per pair of integration ID and operation, keeping the seen keys
 * in a concurrent set until clear resets it.
 */
package lu.zendarix.matter_manipulator.common.integration;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lu.zendarix.matter_manipulator.MatterManipulator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

final class IntegrationFailures {
	private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

	private IntegrationFailures() {}

	static void report(ResourceLocation id, String operation, BlockState state, Throwable exception) {
		String reportKey = id + ":" + operation;
		// add returns false for a key already seen, so repeats are dropped: the same ID failing in
		// the same operation on two different blocks logs only the first block.
		if (!REPORTED.add(reportKey)) return;

		String block = state == null ? "<none>" : BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
		// The exception is passed last, so the logger prints its stack trace rather than filling a
		// placeholder.
		MatterManipulator.LOGGER.error(
				"Integration {} failed during {} for {}; using fallback behavior",
				id, operation, block, exception);
	}

	static void clear() {
		REPORTED.clear();
	}

	static int reportedCount() {
		return REPORTED.size();
	}
}
