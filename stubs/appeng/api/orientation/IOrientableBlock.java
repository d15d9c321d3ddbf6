// Stand-in for Applied Energistics 2's IOrientableBlock: a block that says how its state stores orientation.
package appeng.api.orientation;

public interface IOrientableBlock {
    IOrientationStrategy getOrientationStrategy();
}
