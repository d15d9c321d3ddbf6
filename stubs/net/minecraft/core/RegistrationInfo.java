// Stand-in for Minecraft's RegistrationInfo: where an entry came from (always built in here).
package net.minecraft.core;

public final class RegistrationInfo {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo();

    private RegistrationInfo() {
    }
}
