/*
 * Checks the order in which next() cycles the modes and the fallback of byName.
 */
package lu.zendarix.matter_manipulator.common.manipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ManipulatorModeTest {
    @Test
    void nextCyclesThroughTheDisplayOrderAndWraps() {
        List<ManipulatorMode> seen = new ArrayList<>();
        ManipulatorMode mode = ManipulatorMode.COPY;
        // Seven steps are taken, so the seventh entry shows next() wrapping from GEOMETRY back to
        // COPY.
        for (int i = 0; i < 7; i++) {
            seen.add(mode);
            mode = mode.next();
        }
        assertEquals(List.of(ManipulatorMode.COPY, ManipulatorMode.BLUEPRINT, ManipulatorMode.CABLE, ManipulatorMode.MOVE,
                ManipulatorMode.EXCHANGE, ManipulatorMode.GEOMETRY, ManipulatorMode.COPY), seen);
        // A name that matches no mode gives GEOMETRY.
        assertEquals(ManipulatorMode.GEOMETRY, ManipulatorMode.byName("unknown"));
    }
}
