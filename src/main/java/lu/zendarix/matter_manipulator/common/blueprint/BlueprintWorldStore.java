package lu.zendarix.matter_manipulator.common.blueprint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.config.MMConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The blueprints stored in the world folder under {@code matter_manipulator/blueprints}.
 *
 * <p>
 * Every entry gets its own file keyed by hash and dimensions.
 */
public final class BlueprintWorldStore {
	/// where the blueprint files live
	private static final LevelResource FOLDER = new LevelResource("matter_manipulator/blueprints");

	private BlueprintWorldStore() {}

	/// Stores the blueprint unless its file already holds it, using the configured limits.
	public static void put(MinecraftServer server, Blueprint blueprint) throws IOException {
		Blueprint.Header header = blueprint.header();
		Path file = path(server, new BlueprintRef(header.hash(), header.name(), header.size()));
		// This overload is never dropped.
		put(file, blueprint, MMConfig.maxBlueprintBytes(), MMConfig.MAX_REGION_VOLUME.get(), () -> false);
	}

	/// Stores the blueprint at the given path unless the file already holds it.
	/// `dropped` is checked right before writing; a dropped store writes nothing.
	public static void put(Path file, Blueprint blueprint, int maxBytes, long maxVolume, BooleanSupplier dropped) throws IOException {
		Blueprint.Header header = blueprint.header();
		// An existing file is kept only when it decodes within the limits and holds the same hash
		// and size. Otherwise it is overwritten.
		if (Files.exists(file)) {
			try {
				read(file, new BlueprintRef(header.hash(), header.name(), header.size()), maxBytes, maxVolume);
				return;
			} catch (IOException exception) {
				// Corrupted or changed, replaced below.
				MatterManipulator.LOGGER.warn("Replacing {}, which does not hold its blueprint", file, exception);
			}
		}
		// This is checked after the comparison read, which may take a while.
		if (dropped.getAsBoolean()) return;
		BlueprintFiles.write(file, blueprint.stream());
	}

	/// the stored blueprint, in its file format for transfer to a client
	public static byte[] read(MinecraftServer server, BlueprintRef ref) throws IOException {
		return read(path(server, ref), ref, MMConfig.maxBlueprintBytes(), MMConfig.MAX_REGION_VOLUME.get());
	}

	/// reads the blueprint at the given path and checks that the file holds the referenced one
	/// The blueprint is fully decoded, so the limits are checked as well as the hash and size.
	public static byte[] read(Path file, BlueprintRef ref, int maxBytes, long maxVolume) throws IOException {
		Blueprint blueprint = Blueprint.decode(BlueprintFiles.read(file, maxBytes), maxBytes, maxVolume);
		Blueprint.Header stored = blueprint.header();
		// Only hash and size are compared, so a stored blueprint under a different name still
		// matches.
		if (!stored.hash().equals(ref.hash()) || !stored.size().equals(ref.size())) throw new IOException("The file for blueprint " + ref.hash().substring(0, 8) + " " + size(ref.size()) + " holds blueprint " + stored.hash().substring(0, 8) + " " + size(stored.size()));
		return blueprint.stream();
	}

	/// where the blueprints are kept
	public static Path folder(MinecraftServer server) {
		return server.getWorldPath(FOLDER);
	}

	/// the stored blueprint's file, named after its hash and dimensions
	public static Path path(MinecraftServer server, BlueprintRef ref) {
		BlockPos size = ref.size();
		// Only a valid hash and positive dimensions give a file name. Anything else throws instead
		// of resolving a path.
		if (!BlueprintRef.isHash(ref.hash()) || size.getX() <= 0 || size.getY() <= 0 || size.getZ() <= 0) throw new IllegalArgumentException("Not a stored blueprint: " + ref.hash() + " " + size(size));
		return folder(server).resolve(ref.hash() + "-" + size(size) + ".mmbp");
	}

	/// the file name part identifying a blueprint's dimensions
	private static String size(BlockPos size) {
		// A 3 by 4 by 5 blueprint gives 3x4x5, so its file is named after the hash plus
		// -3x4x5.mmbp.
		return size.getX() + "x" + size.getY() + "x" + size.getZ();
	}
}
