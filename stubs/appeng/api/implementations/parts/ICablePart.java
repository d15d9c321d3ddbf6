// Stand-in for Applied Energistics 2's ICablePart: only what this mod calls.
package appeng.api.implementations.parts;

import appeng.api.parts.IPart;
import appeng.api.util.AECableType;
import appeng.api.util.AEColor;

import net.minecraft.core.Direction;

public interface ICablePart extends IPart {
    AECableType getCableConnectionType();

    AEColor getCableColor();

    boolean isConnected(Direction side);
}
