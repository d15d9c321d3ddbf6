package lu.zendarix.matter_manipulator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import host.Host;

import lu.zendarix.matter_manipulator.common.localization.MMKey;

import net.minecraft.client.KeyMapping;

import lu.zendarix.matter_manipulator.api.SignalAddon;

/**
 * The one game of a test run. NeoForge's buses, the registries and the client are global, so the mod is loaded
 * once, with every integrated mod and another mod using the integration API, and the tests share it.
 */
public final class TestGame {
    private static Host host;

    private TestGame() {
    }

    public static synchronized Host host() {
        if (host == null) {
            try {
                Host.ADDONS.put(SignalAddon.ID, SignalAddon::new);
                host = Host.start(Files.createTempDirectory("matter_manipulator"), Host.INTEGRATED_MODS.keySet().toArray(String[]::new));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return host;
    }

    /** The mod's key mapping for this key. */
    public static KeyMapping key(MMKey id) {
        return host().keyMappings().stream().filter(key -> key.getName().equals(id.getTranslationKey())).findFirst().orElseThrow();
    }
}
