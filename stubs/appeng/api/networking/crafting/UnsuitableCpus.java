// Stand-in for Applied Energistics 2's UnsuitableCpus: why each crafting CPU was passed over.
package appeng.api.networking.crafting;

public record UnsuitableCpus(int offline, int busy, int tooSmall, int excluded) {
}
