package lu.zendarix.matter_manipulator.common.blueprint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.jetbrains.annotations.Nullable;

/**
 * A captured region: a header, a palette of {@link CapturedBlock} and one palette index per cell.
 *
 * <p>
 * The stream is the body alone: the magic, the header (name, size, data version, mods, hash), the palette as
 * length-prefixed NBT, then one var-int per cell, 0 for an empty cell and palette index + 1 otherwise. Cells run x
 * fastest, then y, then z. A file may carry a preview section after the body; it plays no part in the hash.
 */
public final class Blueprint {
	private static final int MAGIC = 0x4D4D4250; // "MMBP"
	private static final int FORMAT = 1;
	private static final int PREVIEW_MAGIC = 0x4D4D5056; // "MMPV"

	/// decode cost per cell (its palette index in memory), in bytes
	private static final long CELL_COST = 4;
	/// decode cost per byte of palette NBT
	private static final long PALETTE_BYTE_COST = 16;

	private final Header header;
	private final int dataVersion;
	/// index 0 stands for empty cells; an entry that could not be read is null as well
	private final List<CapturedBlock> palette;
	private final int[] cells;
	private final byte[] body;
	private final byte @Nullable [] preview;

	private Blueprint(Header header, int dataVersion, List<CapturedBlock> palette, int[] cells, byte[] body, byte @Nullable [] preview) {
		this.header = header;
		this.dataVersion = dataVersion;
		this.palette = palette;
		this.cells = cells;
		this.body = body;
		this.preview = preview;
	}

	/// What names a blueprint: the hash covers the size, palette and cells, not the name.
	public record Header(String name, BlockPos size, String hash, List<String> mods) {
		public boolean matches(String hash, BlockPos size) {
			return this.hash.equals(hash) && this.size.equals(size);
		}
	}

	/// Builds a blueprint from cells indexed x fastest, then y, then z. Null and air cells are empty.
	public static Blueprint encode(String name, BlockPos size, CapturedBlock[] dense) {
		List<CapturedBlock> palette = new ArrayList<>();
		palette.add(null);
		Map<CapturedBlock, Integer> indices = new HashMap<>();
		int[] cells = new int[dense.length];
		for (int i = 0; i < dense.length; i++) {
			CapturedBlock block = dense[i];
			if (block == null || block.state().isAir()) continue;
			cells[i] = indices.computeIfAbsent(block, b -> {
				palette.add(b);
				return palette.size() - 1;
			});
		}
		int dataVersion = SharedConstants.getCurrentVersion().getDataVersion().getVersion();
		byte[] paletteBytes = paletteBytes(palette);
		byte[] cellBytes = cellBytes(cells);
		Header header = new Header(name, size, hash(size, paletteBytes, cellBytes), mods(palette));
		return new Blueprint(header, dataVersion, Collections.unmodifiableList(palette), cells,
				body(header, dataVersion, paletteBytes, cellBytes), null);
	}

	/// Reads a stream or a whole file with no decode quota.
	public static Blueprint decode(byte[] data, int maxBytes, long maxVolume) throws IOException {
		return decode(data, maxBytes, maxVolume, Long.MAX_VALUE);
	}

	/// Reads a stream or a whole file. The body may hold at most {@code maxBytes} bytes and {@code maxVolume} cells,
	/// and decoding it may cost at most {@code quota} bytes of memory (4 per cell, 16 per byte of palette), which
	/// is never more than 16 times the body's length.
	public static Blueprint decode(byte[] data, int maxBytes, long maxVolume, long quota) throws IOException {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			Header stored = readHeader(in);
			int dataVersion = in.readInt();
			BlockPos size = stored.size();
			long volume = (long) size.getX() * size.getY() * size.getZ();
			if (volume > maxVolume)
				throw new IOException(String.format(Locale.ROOT, "it holds %,d blocks, more than the %,d allowed", volume, maxVolume));
			int paletteLength = in.readInt();
			if (paletteLength < 0 || paletteLength > data.length) throw new IOException("its palette is damaged");
			long cost = CELL_COST * volume + PALETTE_BYTE_COST * paletteLength;
			if (cost > quota)
				throw new IOException(String.format(Locale.ROOT, "reading it needs %,d bytes, more than the %,d allowed", cost, quota));
			byte[] paletteBytes = in.readNBytes(paletteLength);
			if (paletteBytes.length < paletteLength) throw new EOFException("it ends inside its palette");
			List<CapturedBlock> palette = readPalette(paletteBytes, dataVersion);

			int cellStart = data.length - in.available();
			int[] cells = new int[(int) volume];
			for (int i = 0; i < cells.length; i++) {
				int index = readVarInt(in);
				if (index < 0 || index >= palette.size())
					throw new IOException("cell " + i + " names palette entry " + index + " of " + palette.size());
				cells[i] = index;
			}
			int bodyLength = data.length - in.available();
			if (bodyLength > maxBytes)
				throw new IOException(String.format(Locale.ROOT, "it is %,d bytes, more than the %,d allowed", bodyLength, maxBytes));
			byte[] cellBytes = Arrays.copyOfRange(data, cellStart, bodyLength);
			if (!hash(size, paletteBytes, cellBytes).equals(stored.hash())) throw new IOException("its content does not match its hash");

			byte[] preview = null;
			if (in.available() > 0) {
				preview = Arrays.copyOfRange(data, bodyLength, data.length);
				if (in.readInt() != PREVIEW_MAGIC || in.readInt() != in.available())
					throw new IOException("it has trailing data that is not a preview");
			}
			return new Blueprint(stored, dataVersion, Collections.unmodifiableList(palette), cells,
					Arrays.copyOf(data, bodyLength), preview);
		} catch (EOFException e) {
			throw new IOException("it ends too early", e);
		}
	}

	/// The same stream under another name; the hash stays, as it does not cover the name.
	public static byte[] renamed(byte[] stream, String name) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream));
		checkMagic(in);
		in.readUTF();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(stream.length);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(MAGIC);
		out.writeByte(FORMAT);
		out.writeUTF(name);
		in.transferTo(out);
		return bytes.toByteArray();
	}

	/// The preview section a file carries after the body.
	public static byte[] previewSection(CompoundTag preview) {
		byte[] nbt = bytes(out -> NbtIo.write(preview, out));
		return bytes(out -> {
			out.writeInt(PREVIEW_MAGIC);
			out.writeInt(nbt.length);
			out.write(nbt);
		});
	}

	/// The same blueprint with this preview section, or with none for null.
	public Blueprint withPreview(byte @Nullable [] section) {
		return new Blueprint(header, dataVersion, palette, cells, body, section);
	}

	/// the body, without any preview
	public byte[] stream() {
		return body.clone();
	}

	/// the whole file: the body followed by the preview section, when there is one
	public byte[] fileStream() {
		if (preview == null) return stream();
		byte[] file = Arrays.copyOf(body, body.length + preview.length);
		System.arraycopy(preview, 0, file, body.length, preview.length);
		return file;
	}

	public Header header() {
		return header;
	}

	public int volume() {
		return cells.length;
	}

	/// every palette entry; the first stands for empty cells and is null
	public List<CapturedBlock> palette() {
		return palette;
	}

	public boolean isEmpty(int index) {
		return cells[index] == 0;
	}

	@Nullable
	public CapturedBlock at(int index) {
		return palette.get(cells[index]);
	}

	/// Reads the header at the start of a stream, leaving the rest unread.
	static Header readHeader(DataInput in) throws IOException {
		checkMagic(in);
		String name = in.readUTF();
		BlockPos size = new BlockPos(in.readInt(), in.readInt(), in.readInt());
		if (size.getX() <= 0 || size.getY() <= 0 || size.getZ() <= 0)
			throw new IOException("its size " + size.getX() + "x" + size.getY() + "x" + size.getZ() + " is not positive");
		String hash = in.readUTF();
		int modCount = in.readUnsignedShort();
		List<String> mods = new ArrayList<>(modCount);
		for (int i = 0; i < modCount; i++) mods.add(in.readUTF());
		return new Header(name, size, hash, List.copyOf(mods));
	}

	private static void checkMagic(DataInput in) throws IOException {
		if (in.readInt() != MAGIC) throw new IOException("it is not a blueprint");
		int format = in.readUnsignedByte();
		if (format != FORMAT) throw new IOException("its format " + format + " is not supported");
	}

	private static byte[] body(Header header, int dataVersion, byte[] paletteBytes, byte[] cellBytes) {
		return bytes(out -> {
			out.writeInt(MAGIC);
			out.writeByte(FORMAT);
			out.writeUTF(header.name());
			out.writeInt(header.size().getX());
			out.writeInt(header.size().getY());
			out.writeInt(header.size().getZ());
			out.writeUTF(header.hash());
			out.writeShort(header.mods().size());
			for (String mod : header.mods()) out.writeUTF(mod);
			out.writeInt(dataVersion);
			out.writeInt(paletteBytes.length);
			out.write(paletteBytes);
			out.write(cellBytes);
		});
	}

	/// The palette after the empty entry: a count, then each entry's NBT with its length.
	private static byte[] paletteBytes(List<CapturedBlock> palette) {
		return bytes(out -> {
			out.writeInt(palette.size() - 1);
			for (CapturedBlock entry : palette.subList(1, palette.size())) {
				byte[] nbt = bytes(nbtOut -> NbtIo.write(entry.save(), nbtOut));
				out.writeInt(nbt.length);
				out.write(nbt);
			}
		});
	}

	/// Entries whose block was saved by an older game are upgraded; entries that cannot be read stay null.
	private static List<CapturedBlock> readPalette(byte[] paletteBytes, int dataVersion) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(paletteBytes));
		int count = in.readInt();
		if (count < 0 || count > paletteBytes.length) throw new IOException("its palette is damaged");
		List<CapturedBlock> palette = new ArrayList<>(count + 1);
		palette.add(null);
		int current = SharedConstants.getCurrentVersion().getDataVersion().getVersion();
		for (int i = 0; i < count; i++) {
			int length = in.readInt();
			if (length < 0 || length > in.available()) throw new IOException("its palette is damaged");
			byte[] nbt = in.readNBytes(length);
			CompoundTag tag = NbtIo.read(new DataInputStream(new ByteArrayInputStream(nbt)), NbtAccounter.unlimitedHeap());
			CapturedBlock entry = CapturedBlock.fromTag(tag).orElse(null);
			if (entry != null && dataVersion < current)
				entry = new CapturedBlock(entry.state().upgraded(dataVersion), entry.blockEntity(), entry.compat());
			palette.add(entry);
		}
		return palette;
	}

	private static byte[] cellBytes(int[] cells) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(cells.length);
		for (int cell : cells) {
			while ((cell & ~0x7F) != 0) {
				bytes.write((cell & 0x7F) | 0x80);
				cell >>>= 7;
			}
			bytes.write(cell);
		}
		return bytes.toByteArray();
	}

	private static int readVarInt(DataInput in) throws IOException {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			byte b = in.readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return value;
		}
		throw new IOException("a cell index is too long");
	}

	private interface Writer {
		void write(DataOutputStream out) throws IOException;
	}

	/// What the writer writes, as bytes; writing to memory cannot fail.
	private static byte[] bytes(Writer writer) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writer.write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	/// The mods other than Minecraft whose blocks the palette holds, sorted.
	private static List<String> mods(List<CapturedBlock> palette) {
		TreeSet<String> mods = new TreeSet<>();
		for (CapturedBlock entry : palette) {
			if (entry != null) mods.add(entry.state().blockId().getNamespace());
		}
		mods.remove("minecraft");
		return List.copyOf(mods);
	}

	private static String hash(BlockPos size, byte[] paletteBytes, byte[] cellBytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update((size.getX() + "x" + size.getY() + "x" + size.getZ()).getBytes(StandardCharsets.US_ASCII));
			digest.update(paletteBytes);
			digest.update(cellBytes);
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
