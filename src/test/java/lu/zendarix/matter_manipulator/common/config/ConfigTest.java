/*
 * Starts the test game and checks that the server and client config specs are loaded and report
 * their default values. It then sets the GUI theme colours, the opacity and an over-large queue
 * limit and reads them back. The finally block resets the theme and puts the opacity and queue
 * limit back, so tests that run later see the values checked at the start.
 */
package lu.zendarix.matter_manipulator.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;

import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void serverAndClientValuesReadTheirDefaultsAndTheThemeReadsBack() {
        // Called only for its side effect of starting the game, which has to happen before the
        // specs can report loaded.
        TestGame.host();
        assertTrue(MMConfig.SERVER_SPEC.isLoaded());
        assertTrue(MMConfig.CLIENT_SPEC.isLoaded());
        assertEquals(131_072, MMConfig.maxQueuedBlocks());
        assertEquals(8_388_608, MMConfig.maxBlueprintBytes());
        assertEquals(262_144, MMConfig.MAX_REGION_VOLUME.get());
        assertEquals(250, ManipulatorTier.MKI.fePerBlock());
        assertEquals(0x3C8527, MMConfig.guiAccentColor());

        try {
            MMConfig.setGuiThemeColors(0x112233, 0x445566, 0x778899);
            MMConfig.setGuiOpacity(40);
            // The accent is stored as a "#rrggbb" string, while guiButtonColor() returns the
            // parsed int.
            assertEquals("#112233", MMConfig.GUI_ACCENT_COLOR.get());
            assertEquals(0x445566, MMConfig.guiButtonColor());
            assertEquals(40, MMConfig.guiOpacity());
            // A value past the queue ceiling is clamped to it.
            MMConfig.MAX_QUEUED_BLOCKS.set(5_000_000);
            // 5,000,000 is stored as set, but the getter returns the ceiling; the stored value
            // stays in place until the reset in finally.
            assertEquals(MMConfig.SYNCHRONOUS_PLAN_CEILING, MMConfig.maxQueuedBlocks());
        } finally {
            MMConfig.resetGuiThemeColors();
            MMConfig.setGuiOpacity(100);
            MMConfig.MAX_QUEUED_BLOCKS.set(MMConfig.MAX_QUEUED_BLOCKS.getDefault());
        }
    }
}
