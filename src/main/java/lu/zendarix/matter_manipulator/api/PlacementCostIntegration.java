package lu.zendarix.matter_manipulator.api;

/**
 * Placement cost for matching blocks or states.
 */
@FunctionalInterface
public interface PlacementCostIntegration {
    /**
     * Unlike BlockIntegration.placementRequirements, this takes no payload, so the cost depends
     * only on the placement context.
     */
    PlacementRequirements placementRequirements(IntegrationContext.Placement context);
}
