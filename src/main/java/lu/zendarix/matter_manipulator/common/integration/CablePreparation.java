/*
 * Carries a captured cable template and its apply timing; integration data counts only when the
 * capture is non-null and reports compat data.
 */
package lu.zendarix.matter_manipulator.common.integration;

import lu.zendarix.matter_manipulator.api.CableIntegration;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

public record CablePreparation(CapturedBlock captured, CableIntegration.ApplyTiming applyTiming) {
	public boolean hasIntegrationData() {
		return this.captured != null && this.captured.hasCompat();
	}
}
