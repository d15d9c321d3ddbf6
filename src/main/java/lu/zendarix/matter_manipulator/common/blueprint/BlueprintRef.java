package lu.zendarix.matter_manipulator.common.blueprint;

import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Names a blueprint by the hash and size of its content, with the name it was saved under; what a tool or a
 * blueprint item stores.
 */
public record BlueprintRef(String hash, String name, BlockPos size) {
	private static final String TAG_HASH = "hash";
	private static final String TAG_NAME = "name";
	private static final String TAG_SIZE = "size";
	/// a SHA-256 digest in lower-case hex, as Blueprint writes it
	private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");

	/// whether the text is a blueprint hash, and so safe in a file name
	public static boolean isHash(String hash) {
		return hash != null && HASH.matcher(hash).matches();
	}

	/// Empty for an empty tag, or one missing its hash or size.
	public static Optional<BlueprintRef> fromTag(CompoundTag tag) {
		if (!tag.contains(TAG_HASH, Tag.TAG_STRING) || !tag.contains(TAG_SIZE, Tag.TAG_INT_ARRAY)) return Optional.empty();
		int[] size = tag.getIntArray(TAG_SIZE);
		if (size.length != 3) return Optional.empty();
		return Optional.of(new BlueprintRef(tag.getString(TAG_HASH), tag.getString(TAG_NAME), new BlockPos(size[0], size[1], size[2])));
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putString(TAG_HASH, hash);
		tag.putString(TAG_NAME, name);
		tag.putIntArray(TAG_SIZE, new int[]{size.getX(), size.getY(), size.getZ()});
		return tag;
	}
}
