package lu.zendarix.matter_manipulator.common.blueprint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Blueprint files ({@code .mmbp}): a blueprint's file stream, gzipped. The clipboard carries the same zipped bytes.
 */
public final class BlueprintFiles {
	/// the longest file name stem made from a blueprint name
	private static final int MAX_STEM = 64;

	private BlueprintFiles() {}

	/// Unzipped data over its cap.
	public static final class TooLargeException extends IOException {
		public TooLargeException(int maxBytes) {
			super(String.format(Locale.ROOT, "it unpacks to more than %,d bytes", maxBytes));
		}
	}

	/// the file stream a file holds, refused past {@code maxBytes} once unzipped
	public static byte[] read(Path path, int maxBytes) throws IOException {
		try (InputStream in = new GZIPInputStream(Files.newInputStream(path))) {
			return readCapped(in, maxBytes);
		}
	}

	/// the header alone, read from the start of the file
	public static Blueprint.Header readHeader(Path path) throws IOException {
		try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(path)))) {
			return Blueprint.readHeader(in);
		}
	}

	/// Writes the file whole or not at all: a temporary file beside it is moved over it.
	public static void write(Path path, byte[] stream) throws IOException {
		Path folder = path.toAbsolutePath().getParent();
		Files.createDirectories(folder);
		Path temporary = Files.createTempFile(folder, ".mmbp", ".tmp");
		try {
			Files.write(temporary, zip(stream));
			Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	public static byte[] zip(byte[] stream) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(stream.length / 4 + 64);
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(stream);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	public static byte[] unzip(byte[] zipped, int maxBytes) throws IOException {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
			return readCapped(in, maxBytes);
		}
	}

	/// A file name stem for a blueprint name: characters a file system may refuse become '_'.
	public static String fileName(String name) {
		String stem = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
		// Leading dots would hide the file; trailing ones are dropped by some systems.
		stem = stem.replaceAll("^\\.+|\\.+$", "");
		if (stem.length() > MAX_STEM) stem = stem.substring(0, MAX_STEM).strip();
		return stem.isEmpty() ? "blueprint" : stem;
	}

	private static byte[] readCapped(InputStream in, int maxBytes) throws IOException {
		byte[] data = in.readNBytes(maxBytes);
		if (in.read() != -1) throw new TooLargeException(maxBytes);
		return data;
	}
}
