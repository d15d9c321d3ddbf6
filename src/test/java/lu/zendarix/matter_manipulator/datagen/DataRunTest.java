/*
 * Runs data generation into a temporary folder. It checks that the run writes exactly the JSON
 * files shipped in src/main/resources, byte for byte. It also checks that the generated English
 * lang file holds the English text of every localization enum constant found among the mod's
 * compiled classes, plus six other entries.
 */
package lu.zendarix.matter_manipulator.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.common.localization.LocalizationEnum;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataRunTest {
    /**
     * Lists the .json files under root as sorted relative paths, skipping META-INF and any name
     * ending in mixins.json, so the generated and shipped trees compare as equal lists.
     */
    private static List<Path> jsonFiles(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(path -> path.toString().endsWith(".json") && !path.startsWith(root.resolve("META-INF")))
                    .map(root::relativize).filter(path -> !path.toString().endsWith("mixins.json")).sorted().toList();
        }
    }

    @Test
    void dataRunWritesWhatShipsWithEveryLocalizationKey(@TempDir Path output) throws Exception {
        TestGame.host().runData(output);

        // Lang file, item models, recipes and the block tag: the same files, byte for byte, as the resources hold.
        Path resources = Path.of("src/main/resources");
        List<Path> written = jsonFiles(output);
        assertEquals(jsonFiles(resources), written);
        // The count is pinned, so a file missing from both trees would still fail.
        assertEquals(12, written.size());
        for (Path file : written) assertEquals(Files.readString(resources.resolve(file)), Files.readString(output.resolve(file)), file.toString());

        // Every key of every localization enum of the mod, found among its classes, has its English text.
        JsonObject lang = JsonParser.parseString(Files.readString(output.resolve("assets/matter_manipulator/lang/en_us.json"))).getAsJsonObject();
        // This is the folder the mod's compiled classes were loaded from; Path.of on this URI
        // needs them as a directory, not a jar.
        Path classes = Path.of(MatterManipulator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        int keys = 0;
        try (Stream<Path> files = Files.walk(classes.resolve("lu"))) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(file).toString().replace('/', '.').replace(".class", "");
                // Classes are loaded without initializing, so no static initializer runs just so a
                // class can be inspected.
                Class<?> type = Class.forName(name, false, DataRunTest.class.getClassLoader());
                if (!type.isEnum() || !LocalizationEnum.class.isAssignableFrom(type)) continue;
                for (Object constant : type.getEnumConstants()) {
                    LocalizationEnum entry = (LocalizationEnum) constant;
                    // A key missing from the lang file reads as null, so the failure message names
                    // that key.
                    assertEquals(entry.getEnglishText(), lang.has(entry.getTranslationKey()) ? lang.get(entry.getTranslationKey()).getAsString() : null, entry.getTranslationKey());
                    keys++;
                }
            }
        }
        assertEquals("Matter Manipulator MKIII", lang.get("item.matter_manipulator.matter_manipulator_mkiii").getAsString());
        assertEquals(keys + 6, lang.size(), "the enums, five item names and the creative tab");
    }
}
