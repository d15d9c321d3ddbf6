// Stand-in for FML's ModConfig: a spec registered under a config type by a mod.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public record ModConfig(Type type, ModConfigSpec spec, String modId) {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}
