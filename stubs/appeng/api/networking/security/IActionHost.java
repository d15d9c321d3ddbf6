// Stand-in for Applied Energistics 2's IActionHost: a machine that acts on a network.
package appeng.api.networking.security;

public interface IActionHost {
}
