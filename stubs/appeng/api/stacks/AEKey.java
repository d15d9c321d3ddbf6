// Stand-in for Applied Energistics 2's AEKey: only what this mod and the stand-ins call.
package appeng.api.stacks;

public abstract class AEKey {
    /** The part of the key that fuzzy matching compares (the item, for item keys). */
    public abstract Object getPrimaryKey();
}
