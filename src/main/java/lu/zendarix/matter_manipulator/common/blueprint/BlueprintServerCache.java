package lu.zendarix.matter_manipulator.common.blueprint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.network.BlueprintRequestPacket;
import lu.zendarix.matter_manipulator.common.network.BlueprintUploadPacket;
import lu.zendarix.matter_manipulator.common.network.NetworkUtil;
import lu.zendarix.matter_manipulator.common.network.ToolStateSyncPacket;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.matter_manipulator.common.util.ChatUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the server's per-player blueprint state and moves blueprint work off the game thread.
 *
 * <p>
 * Completed work is handed back as a {@linkplain Runnable} and applied on the game thread, so the caches below need no locks. A player
 * can have only one blueprint job in flight at once.
 */
public final class BlueprintServerCache {
	/// time between accepted blueprint requests, in game ticks
	static final int REQUEST_INTERVAL_TICKS = 100;

	/// ticks after a finished or failed upload before a new one may start
	static final int UPLOAD_INTERVAL_TICKS = 20;

	/// ticks a partially received upload survives without another chunk
	static final int UPLOAD_TIMEOUT_TICKS = 200;

	/// ticks between remote item actions
	static final int ITEM_USE_INTERVAL_TICKS = 20;

	/// the blueprint each player has loaded on their server-side manipulator
	private static final Map<UUID, Blueprint> LOADED = new HashMap<>();

	/// the upload each player is currently sending
	private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

	/// the tick of each player's last accepted blueprint request
	private static final Map<UUID, Long> REQUESTED = new HashMap<>();

	/// the tick an upload last finished or failed
	private static final Map<UUID, Long> COMPLETED = new HashMap<>();

	/// the tick of each player's last finished remote item action
	private static final Map<UUID, Long> ITEM_USES = new HashMap<>();

	/// the single worker thread for server blueprint work
	private static final Executor WORKER = Executors.newSingleThreadExecutor(task -> {
		// The thread is a daemon, so a queued or running blueprint job cannot keep the JVM from
		// exiting.
		Thread thread = new Thread(task, "Matter Manipulator server blueprints");
		thread.setDaemon(true);
		return thread;
	});

	private static final Queue<Runnable> RESULTS = new ConcurrentLinkedQueue<>();
	/**
	 * The game-thread executor only queues results, and tick drains that queue, so outcomes always
	 * run on the game thread.
	 */
	static BlueprintServerTasks tasks = new BlueprintServerTasks(WORKER, RESULTS::add);

	private BlueprintServerCache() {}

	/// true while the player's transfer is still in flight
	public static boolean busy(UUID player) {
		return tasks.busy(player);
	}

	/// runs off the game thread and applies its result on the game thread
	public static void submit(ServerPlayer player, String kind, BlueprintServerTasks.Work work, BiConsumer<ServerPlayer, IOException> failed) {
		tasks.submit(player, kind, work, failed);
	}

	/// the loaded blueprint if it is the requested one, else null
	@Nullable
	public static Blueprint get(UUID player, String hash, BlockPos size) {
		Blueprint blueprint = LOADED.get(player);
		// A loaded blueprint with a different hash or size counts as absent, so a stale one is
		// never returned.
		return blueprint != null && blueprint.header().matches(hash, size) ? blueprint : null;
	}

	/// the loaded blueprint, or null after asking the client for it
	/// Requests are rate limited per player.
	public static @Nullable Blueprint require(ServerPlayer player, String hash, BlockPos size) {
		Blueprint blueprint = get(player.getUUID(), hash, size);
		if (blueprint != null) return blueprint;

		// already streaming or reading this player's blueprint, or request under cool down
		if (busy(player.getUUID())) return null;
		long now = player.server.getTickCount();
		Long last = REQUESTED.get(player.getUUID());
		// A stored tick later than now counts as expired, so a tick counter that went backwards
		// cannot block requests for good.
		if (last == null || now - last >= REQUEST_INTERVAL_TICKS || now < last) {
			REQUESTED.put(player.getUUID(), now);
			PacketDistributor.sendToPlayer(player, new BlueprintRequestPacket(hash, size));
		}
		return null;
	}

	/// records one chunk of a streamed upload, parsing the blueprint on the worker thread
	/// once the last chunk is in place. Uploads over the cap, against a tool not in hand or malformed parts never reach the cache.
	public static void receive(ServerPlayer player, BlueprintUploadPacket packet) {
		UUID id = player.getUUID();
		InteractionHand hand = packet.hand();

		// The upload only counts while a manipulator is held
		ItemStack tool = hand == null
				? NetworkUtil.heldManipulator(player)
				: player.getItemInHand(hand);
		// A missing or swapped tool abandons any partial upload, which then has to restart from
		// chunk zero.
		if (!(tool.getItem() instanceof ManipulatorItem)) {
			UPLOADS.remove(id);
			return;
		}

		long now = player.server.getTickCount();
		int maxBytes = MMConfig.maxBlueprintBytes();
		if (packet.index() == 0) {
			// A restarted upload replaces the old one.
			UPLOADS.remove(id);

			// A client spamming the upload button may never waste the parser.
			Long last = COMPLETED.get(id);
			// Any job in flight, or an upload finished within the last 20 ticks, refuses the
			// start. A completion tick in the future is ignored.
			if (busy(id) || last != null && now - last < UPLOAD_INTERVAL_TICKS && now >= last) {
				reject(player, MMMessage.BLUEPRINT_UPLOAD_TOO_SOON.text());
				return;
			}

			// The claimed chunk count must fit the byte cap
			if (packet.count() < 1 || packet.count() > maxChunks(maxBytes)) {
				reject(player, MMMessage.BLUEPRINT_UPLOAD_TOO_LARGE.text(count(maxBytes)));
				return;
			}

			// Only chunk zero creates an upload. Every later chunk must match its transfer id,
			// count and hand.
			UPLOADS.put(id, new Upload(packet.transferId(), packet.count(), hand));
		}

		Upload upload = UPLOADS.get(id);
		// A mismatch discards the whole upload rather than one chunk. The count of received chunks
		// must equal the index, which keeps the bytes in order.
		if (upload == null || upload.transferId != packet.transferId()
				|| upload.count != packet.count() || upload.hand != hand || upload.received != packet.index()) {
			// Chunks without a consistent start, from a restart or a dropped/reordered packet
			UPLOADS.remove(id);
			return;
		}

		// The chunk size and the running byte count are capped before the buffer grows.
		byte[] chunk = packet.chunk();
		// The 30000-byte chunk limit is the same chunk size that maxChunks divides by.
		if (chunk.length > BlueprintUploadPacket.CHUNK_BYTES || upload.bytes.size() + chunk.length > maxBytes) {
			UPLOADS.remove(id);
			reject(player, MMMessage.BLUEPRINT_UPLOAD_TOO_LARGE.text(count(maxBytes)));
			return;
		}

		upload.bytes.writeBytes(chunk);
		upload.lastTick = now;
		// received counts this chunk now, and the upload completes when it reaches count.
		if (++upload.received < upload.count) return;
		UPLOADS.remove(id);

		// Another job may have started while the chunks arrived, and a player may only have one
		// job.
		if (busy(id)) {
			reject(player, MMMessage.BLUEPRINT_UPLOAD_TOO_SOON.text());
			return;
		}
		// The buffer is copied and the volume limit read here, on the game thread, before the
		// worker starts.
		byte[] bytes = upload.bytes.toByteArray();
		Integer maxVolume = MMConfig.MAX_REGION_VOLUME.get();
		tasks.submit(player, "upload", dropped -> {
			// The server keeps no preview of uploaded blueprints
			Blueprint blueprint = Blueprint.decode(bytes, maxBytes, maxVolume)
					.withPreview(null);
			MatterManipulator.LOGGER.debug("Blueprint upload \"{}\" from {}: {} bytes", blueprint.header().name(), player.getGameProfile().getName(), bytes.length);
			return target -> {
				// The next upload is timed from here
				COMPLETED.put(id, (long) player.server.getTickCount());
				LOADED.put(id, blueprint);
				// Only bind the blueprint to the tool if the same tool is still held
				if (hand != null && target == player && player.getItemInHand(hand) == tool && tool.getItem() instanceof ManipulatorItem item && item.tier().canUse(ManipulatorMode.BLUEPRINT)) {
					Blueprint.Header header = blueprint.header();
					ToolState state = ToolState.get(tool);
					state.setBlueprintRef(new BlueprintRef(header.hash(), header.name(), header.size()));
					state.clearCoord("C"); // origin referred to the last blueprint
					ToolStateSyncPacket.send(player, hand);

					ChatUtil.info(player, MMMessage.BLUEPRINT_LOADED.text(header.name()));
				}
			};
		}, (target, failure) -> {
			// Failed uploads restart no faster than successful ones
			COMPLETED.put(id, (long) player.server.getTickCount());
			// String.valueOf turns a failure without a message into text instead of passing null.
			reject(target, Component.literal(String.valueOf(failure.getMessage())));
		});
	}

	public static boolean admitItemUse(ServerPlayer player) {
		// An item action never overlaps another blueprint job of the same player.
		if (busy(player.getUUID())) return false;
		long now = player.server.getTickCount();
		Long last = ITEM_USES.get(player.getUUID());
		return last == null || now - last >= ITEM_USE_INTERVAL_TICKS || now < last;
	}

	/// runs one remote item action and starts the player's item use cooldown afterwards
	/// the result remains cancellable until it is applied, and failures still consume the interval.
	public static void submitItemUse(ServerPlayer player, String kind, BlueprintServerTasks.Work work, BiConsumer<ServerPlayer, IOException> failed) {
		UUID id = player.getUUID();
		tasks.submit(player, kind, dropped -> {
			Consumer<ServerPlayer> result = work.run(dropped);
			return target -> {
				// The cooldown is stamped when the result is applied, so it runs from the end of
				// the action, not from its start.
				ITEM_USES.put(id, (long) player.server.getTickCount());
				result.accept(target);
			};
		}, (target, failure) -> {
			ITEM_USES.put(id, (long) player.server.getTickCount());
			failed.accept(target, failure);
		});
	}

	/// applies finished off-thread work, then expires abandoned uploads
	public static void tick(long now) {
		Runnable result;
		while ((result = RESULTS.poll()) != null) result.run();
		// An upload idle for over 200 ticks is dropped, and so is one whose last chunk tick lies
		// in the future.
		UPLOADS.values().removeIf(upload -> now - upload.lastTick > UPLOAD_TIMEOUT_TICKS || now < upload.lastTick);
	}

	/// drops a player's loaded blueprint and transfers
	public static void forget(UUID player) {
		LOADED.remove(player);
		UPLOADS.remove(player);
		REQUESTED.remove(player);
		COMPLETED.remove(player);
		ITEM_USES.remove(player);
		// Dropping the job turns any result already queued for this player into a no-op.
		tasks.forget(player);
	}

	/// drops every cache
	public static void clear() {
		LOADED.clear();
		UPLOADS.clear();
		REQUESTED.clear();
		COMPLETED.clear();
		ITEM_USES.clear();
		tasks.clear();
		// Results already queued are discarded after every job has been dropped.
		RESULTS.clear();
	}

	/// The chunk count a streamed blueprint may claim at most: enough 30000-byte chunks for the byte cap, plus one.
	static int maxChunks(int maxBytes) {
		// For example, a cap of 100000 bytes needs 4 chunks of 30000 bytes, so up to 5 may be
		// claimed.
		return (maxBytes + BlueprintUploadPacket.CHUNK_BYTES - 1) / BlueprintUploadPacket.CHUNK_BYTES + 1;
	}

	/// a byte count for player facing limit messages
	private static String count(long bytes) {
		// Locale.ROOT groups digits with commas, so 1048576 becomes 1,048,576.
		return String.format(Locale.ROOT, "%,d", bytes);
	}

	/// rejects an upload with a chat message
	private static void reject(ServerPlayer player, Component reason) {
		ChatUtil.error(player, MMMessage.BLUEPRINT_REJECTED.text(reason));
	}

	/// an in flight upload
	private static final class Upload {
		private final int transferId;
		private final int count;
		/// null when the upload names no hand
		private @Nullable final InteractionHand hand;
		/// the chunk bytes received so far
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private int received;
		private long lastTick;

		private Upload(int transferId, int count, @Nullable InteractionHand hand) {
			this.transferId = transferId;
			this.count = count;
			this.hand = hand;
		}
	}
}
