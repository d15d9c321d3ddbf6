// Stand-in for Minecraft's Util: only what this mod and its stand-ins call.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class Util {
    private Util() {
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        return OS.HOST;
    }

    /** "type.namespace.path" with slashes turned into dots; "type.unregistered_sadface" without an id. */
    public static String makeDescriptionId(String type, @Nullable ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public enum OS {
        HOST;

        private final List<File> opened = Collections.synchronizedList(new ArrayList<>());

        /** No desktop here: the file is only recorded, so a run can see what would have opened. */
        public void openFile(File file) {
            opened.add(file);
        }

        public List<File> openedFiles() {
            return List.copyOf(opened);
        }
    }
}
