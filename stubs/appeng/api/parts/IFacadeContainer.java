// Stand-in for Applied Energistics 2's IFacadeContainer: only what this mod and the stand-ins call.
package appeng.api.parts;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IFacadeContainer {
    /** Returns false when the side already has a facade. */
    boolean addFacade(IFacadePart facade);

    void removeFacade(Direction side);

    @Nullable
    IFacadePart getFacade(Direction side);
}
