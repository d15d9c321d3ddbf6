// Stand-in for NeoForge's NetworkRegistry: the registered payloads, and the one connection between the host's
// client and server. Sending encodes the payload through its codec, decodes it on the other side and calls the
// handler there; work a handler enqueues runs when the host drains that side's queue.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public final class NetworkRegistry {
    public enum Flow {
        TO_SERVER,
        TO_CLIENT
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Flow flow, String version) {
    }

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();
    private static final Queue<Runnable> SERVER_WORK = new ArrayDeque<>();
    private static final Queue<Runnable> CLIENT_WORK = new ArrayDeque<>();
    private static @Nullable ServerPlayer serverPlayer;
    private static @Nullable Player clientPlayer;

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Flow flow, String version) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration<>(type, codec, handler, flow, version)) != null)
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
    }

    public static Map<ResourceLocation, Registration<?>> payloads() {
        return Collections.unmodifiableMap(PAYLOADS);
    }

    /** Joins the host's client player to its server player; null for either ends the connection. */
    public static void connect(@Nullable ServerPlayer server, @Nullable Player client) {
        serverPlayer = server;
        clientPlayer = client;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        if (serverPlayer != null) deliver(payload, Flow.TO_SERVER, serverPlayer, SERVER_WORK);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (player == serverPlayer && clientPlayer != null) deliver(payload, Flow.TO_CLIENT, clientPlayer, CLIENT_WORK);
    }

    /** Runs the work handlers enqueued on the server side, in order. */
    public static void runServerWork() {
        drain(SERVER_WORK);
    }

    /** Runs the work handlers enqueued on the client side, in order. */
    public static void runClientWork() {
        drain(CLIENT_WORK);
    }

    private static void drain(Queue<Runnable> queue) {
        Runnable work;
        while ((work = queue.poll()) != null) work.run();
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload, Flow flow, Player receiver, Queue<Runnable> work) {
        Registration<T> registration = (Registration<T>) PAYLOADS.get(payload.type().id());
        if (registration == null || registration.flow() != flow)
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go " + flow);
        RegistryAccess access = ServerLifecycleHooks.getCurrentServer().registryAccess();
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(access);
        registration.codec().encode(out, payload);
        RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(out.toByteArray(), access);
        T received = registration.codec().decode(in);
        if (in.readableBytes() > 0)
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + in.readableBytes() + " bytes unread");
        // The handler runs at once on the sender's thread, inside the send call, whereas NeoForge
        // by default runs payload handlers on the receiving side's main thread.
        registration.handler().handle(received, new Context(receiver, work));
    }

    private record Context(Player player, Queue<Runnable> work) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> result = new CompletableFuture<>();
            work.add(() -> {
                task.run();
                result.complete(null);
            });
            return result;
        }
    }
}
