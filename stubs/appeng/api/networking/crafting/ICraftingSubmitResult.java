// Stand-in for Applied Energistics 2's ICraftingSubmitResult: only what this mod calls.
package appeng.api.networking.crafting;

import org.jetbrains.annotations.Nullable;

public interface ICraftingSubmitResult {
    default boolean successful() {
        return errorCode() == null;
    }

    @Nullable
    CraftingSubmitErrorCode errorCode();

    @Nullable
    Object errorDetail();
}
