// Stand-in for Minecraft's RegistryFriendlyByteBuf: a FriendlyByteBuf that also carries the registries.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** Wraps bytes already written, ready to be read. */
    public RegistryFriendlyByteBuf(byte[] bytes, RegistryAccess registryAccess) {
        this(bytes, bytes.length, registryAccess);
    }

    /** Wraps the first length bytes, ready to be read. */
    public RegistryFriendlyByteBuf(byte[] bytes, int length, RegistryAccess registryAccess) {
        super(bytes, length);
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
