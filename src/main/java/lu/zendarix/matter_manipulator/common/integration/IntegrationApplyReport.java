/*
 * Records how applying captured payloads to one block turned out, as four immutable sets of
 * integration IDs plus an optional rejection reason and warnings; callers then ask for overall
 * success under a placement purpose, or whether everything was rejected.
 */
package lu.zendarix.matter_manipulator.common.integration;

import java.util.List;
import java.util.Set;

import lu.zendarix.matter_manipulator.api.PlacementPurpose;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Result of applying the captured integration payloads for one block. Each category contains the
 * IDs of the corresponding integrations.
 */
public record IntegrationApplyReport(
		Set<ResourceLocation> applied,
		Set<ResourceLocation> rejectedUnchanged,
		Set<ResourceLocation> partial,
		Set<ResourceLocation> uncertain,
		@Nullable Component rejectionReason,
		List<String> warnings) {

	/**
	 * The empty report is successful for every purpose and is never rejected entirely.
	 */
	public static final IntegrationApplyReport NONE = new IntegrationApplyReport(
			Set.of(), Set.of(), Set.of(), Set.of(), null, List.of());

	/**
	 * Set.copyOf and List.copyOf make the record immutable and throw on null collections or null
	 * elements.
	 */
	public IntegrationApplyReport {
		applied = Set.copyOf(applied);
		rejectedUnchanged = Set.copyOf(rejectedUnchanged);
		partial = Set.copyOf(partial);
		uncertain = Set.copyOf(uncertain);
		warnings = List.copyOf(warnings);
	}

	/**
	 * Any rejection or uncertain outcome fails. A partial result passes only when the purpose
	 * consumes items: partial = {x} with every other set empty succeeds only for such a purpose.
	 */
	public boolean successfulFor(PlacementPurpose purpose) {
		return this.rejectedUnchanged.isEmpty()
				&& this.uncertain.isEmpty()
				&& (purpose.consumesItems() || this.partial.isEmpty());
	}

	/**
	 * True only when something was rejected and nothing was applied, partly applied or left
	 * uncertain.
	 */
	public boolean rejectedEntirely() {
		return !this.rejectedUnchanged.isEmpty()
				&& this.applied.isEmpty()
				&& this.partial.isEmpty()
				&& this.uncertain.isEmpty();
	}

	public @Nullable Component rejectionReason() {
		return this.rejectionReason;
	}
}
