/*
 * Tests TesseractInstaller against throwaway folders. installDependencies returns the executable
 * first and the tessdata folder second. It reuses an intact install and reinstalls when that
 * folder is emptied. It also finishes an extraction that was cut short and removes older installs
 * whose names have the same length. configureEnvironment sets the loader variables for the bundled
 * libraries.
 */
package ai.evvaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TesseractInstallerTest {

    /**
     * Files.walk lists each folder before its contents; sorting in reverse puts children first, so
     * every folder is already empty when it is deleted.
     */
    private static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    @Test
    void installsOnceThenReusesAndReinstallsAnEmptiedFolder(@TempDir Path dir) throws IOException {
        List<Path> installed = TesseractInstaller.installDependencies(dir);
        assertTrue(Files.isExecutable(installed.get(0)));
        assertTrue(Files.isRegularFile(installed.get(1).resolve("configs/tsv")));

        // The marker surviving the second call shows the install was reused rather than extracted
        // again over the old one.
        Path marker = Files.createFile(installed.get(1).resolve("marker"));
        assertEquals(installed, TesseractInstaller.installDependencies(dir));
        assertTrue(Files.exists(marker));

        deleteTree(installed.get(1));
        // Recreating the folder empty shows that the folder existing is not enough; its missing
        // contents force a reinstall.
        Files.createDirectory(installed.get(1));
        assertEquals(installed, TesseractInstaller.installDependencies(dir));
        assertTrue(Files.isRegularFile(installed.get(1).resolve("configs/tsv")));
    }

    @Test
    void installCompletesAfterAnInterruptedExtraction(@TempDir Path dir) throws IOException {
        // Reads the archive's hash from the build output, so resources must already be copied into
        // target/classes.
        String hash = Files.readString(Path.of("target/classes/deps/tessdata.zip.sha1"));
        // A staging folder with an empty tsv file mimics an extraction that stopped partway; the
        // install must still end with a non-empty file.
        Path staging = Files.createDirectories(dir.resolve("Ddococr____" + hash).resolve("configs"));
        Files.createFile(staging.resolve("tsv"));

        Path tessdata = TesseractInstaller.installDependencies(dir).get(1);
        assertTrue(Files.size(tessdata.resolve("configs/tsv")) > 0);
    }

    @Test
    void freshInstallRemovesOlderInstallsOfTheSameNameLength() throws IOException {
        // A relative folder, as a caller may pass one.
        Path dir = Path.of("target", "relcache");
        // This folder outlives the test run, so leftovers from an earlier run are cleared first.
        if (Files.exists(dir)) {
            deleteTree(dir);
        }
        // Forty characters matches a SHA-1 hex digest, the same length as the current install's
        // suffix; "keep" differs in length and must survive.
        Path older = Files.createDirectories(dir.resolve("dococr____" + "1".repeat(40)));
        Files.createFile(older.resolve("tesseract"));
        Path otherLength = Files.createDirectories(dir.resolve("dococr____keep"));

        TesseractInstaller.installDependencies(dir);
        assertFalse(Files.exists(older));
        assertTrue(Files.exists(otherLength));
    }

    @Test
    void configureEnvironmentPointsTheLoaderAtTheBundledLibraries() {
        Path cli = Path.of("/opt/ocr/tesseract");
        Map<String, String> env = new HashMap<>();
        TesseractInstaller.configureEnvironment(cli, env);
        assertEquals("1", env.get("OMP_THREAD_LIMIT"));
        // The library path is the .libs folder beside the executable; an existing value stays
        // first and the bundled folder is appended after a colon.
        assertEquals("/opt/ocr/.libs", env.get("LD_LIBRARY_PATH"));

        env.put("LD_LIBRARY_PATH", "/usr/local/lib");
        TesseractInstaller.configureEnvironment(cli, env);
        assertEquals("/usr/local/lib:/opt/ocr/.libs", env.get("LD_LIBRARY_PATH"));
    }
}
