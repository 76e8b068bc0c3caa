/*
 * Unpacks two zip archives bundled under deps/ on the classpath, the platform CLI and the language
 * data, into directories named from each archive's bundled .sha1 resource, so an unchanged archive
 * is reused and a changed one gets a new directory. Each archive is copied into a staging
 * directory, extracted there, and moved to its final name. After any fresh install, older
 * directories with the same prefix are deleted. installDependencies and extractZip share the
 * static installDir, which the synchronized installDependencies sets before each extraction.
 */
package ai.evvaza;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs the Tesseract dependencies into a directory on disk.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class TesseractInstaller {

    /**
     * Directory being filled or returned; extractZip resolves both the zip and its entries against
     * it.
     */
    private static Path installDir;

    /**
     * Only dococr____ directories whose names have exactly this length count as old installs.
     */
    private static final Integer INSTALL_DIR_NAME_LENGTH = 50;

    private static String getOsName() {
        return System.getProperty("os.name").toLowerCase();
    }

    /**
     * Returns the CLI inside the first install (tesseract.exe on Windows, tesseract elsewhere),
     * then the data directory.
     */
    public static synchronized List<Path> installDependencies(Path destinationDir) throws IOException {
        Boolean isFreshInstall = false;

        String archiveName = "";
        String osName = getOsName();
        // Example: os.name "Windows 10" with os.arch "amd64" selects windows_x64.zip, and "Linux"
        // selects linux.zip.
        if (osName.contains("windows")) {
            archiveName = "windows";
            if (System.getProperty("os.arch").contains("64")) {
                archiveName += "_x64";
            } else {
                archiveName += "_x86";
            }
        } else if (osName.contains("linux")) {
            archiveName = "linux";
        } else if (osName.contains("mac os")) {
            archiveName = "macos";
        }

        List<Path> result = new ArrayList<>();
        List<String> archives = new ArrayList<>();
        archives.add(archiveName + ".zip");
        archives.add("tessdata.zip");
        for (String archive : archives) {
            //Directory name is derived from the bundled checksum of the archive
            String installDirName;
            try (InputStream sha1 = TesseractInstaller.class.getClassLoader().getResourceAsStream("deps/" + archive + ".sha1")) {
                installDirName = "dococr____" + new String(sha1.readAllBytes());
            }
            // Reinstalls when the directory is missing or containsFile finds no file in it.
            if (Files.notExists(destinationDir.resolve(installDirName)) || !containsFile(destinationDir.resolve(installDirName))) {
                isFreshInstall = true;

                //Extract into a "D"-prefixed directory first, then move it into place
                installDir = Files.createDirectories(destinationDir.resolve("D" + installDirName));
                try (InputStream zip = TesseractInstaller.class.getClassLoader().getResourceAsStream("deps/" + archive)) {
                    if (zip == null) {
                        throw new IOException("Missing dependency " + archive);
                    }
                    // The archive is copied out of the classpath first because extractZip reads it
                    // from disk inside installDir.
                    copyStream(new File(installDir.resolve(archive).toString()), zip);
                }
                extractZip(archive);
                Files.delete(installDir.resolve(archive));
                // installDir now points at the final directory, which is what result records.
                installDir = Files.move(installDir, destinationDir.resolve(installDirName), StandardCopyOption.REPLACE_EXISTING);
            } else {
                installDir = destinationDir.resolve(installDirName);
            }
            result.add(installDir);
        }
        //Delete previous versions
        if (isFreshInstall) {
            // Never removes the two directories just recorded in result.
            removeStaleInstalls(destinationDir, result);
        }

        return Arrays.asList(
        result.get(0).resolve(getOsName().contains("windows") ? "tesseract.exe" : "tesseract"),
        result.get(1));
    }

    private static void removeStaleInstalls(Path destinationDir, List<Path> keep) throws IOException {
        List<String> names = keep.stream().map(x ->x.getFileName().toString()).collect(Collectors.toList());

        // Matches direct children of destinationDir by prefix and exact name length, skipping the
        // names being kept.
        List<Path> olderVersion = Arrays.stream(new File(destinationDir.toString()).listFiles())
            .filter(x -> x.getName().startsWith("dococr____") && x.getName().length() == INSTALL_DIR_NAME_LENGTH && !names.contains(x.getName()))
            .map(File::toPath).collect(Collectors.toList());
        for (Path source : olderVersion) {
            List<Path> acc;
            try (Stream<Path> walk = Files.walk(source)) {
                // Reverse path order lists each child before its parent, so every directory is
                // already empty when it is deleted.
                acc = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
            for (Path path : acc) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Follows only the first entry listFiles returns at each level. It gives true as soon as that
     * entry is a file, and false on an empty or unlistable directory. Example: if b comes first in
     * a and b is empty, the result is false even when a also holds a file.
     */
    private static boolean containsFile(Path dir) {
        File[] files = dir.toFile().listFiles();
        while (files != null && files.length > 0) {
            if (files[0].isFile()) {
                return true;
            } else {
                dir = files[0].toPath();
                files = dir.toFile().listFiles();
            }
        }
        return false;
    }

    /**
     * Extracts the named zip inside installDir into installDir, creating directories as entries or
     * parent paths need them.
     */
    private static void extractZip(String source) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(installDir.resolve(source).toString()))) {
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                if (zipEntry.isDirectory()) {
                    File newDir = new File(installDir.toFile(), zipEntry.getName());
                    if (!newDir.isDirectory() && !newDir.mkdirs()) {
                        throw new IOException("Failed to create directory " + newDir);
                    }
                } else {
                    // An entry left by an interrupted install is overwritten by copyStream.
                    File newFile = installDir.resolve(zipEntry.getName()).toFile();
                    File parent = newFile.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Failed to create directory " + parent);
                    }
                    newFile.createNewFile();
                    // Each extracted file is made readable and executable for all users, so the
                    // CLI and its libraries can run.
                    newFile.setReadable(true, false);
                    newFile.setExecutable(true, false);
                    copyStream(newFile, zis);
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        }
    }

    /**
     * Linux only: adds the .libs folder beside the CLI to the child's LD_LIBRARY_PATH, after any
     * existing value. For example, /tmp/dococr____X/tesseract gives /tmp/dococr____X/.libs. Other
     * systems leave the map unchanged.
     */
    public static void configureEnvironment(Path tesseractCli, Map<String, String> envs) {
        if (getOsName().contains("linux")) {
            //Limit OpenMP to a single thread
            envs.put("OMP_THREAD_LIMIT", "1");
            if (envs.get("LD_LIBRARY_PATH") == null) {
                envs.put("LD_LIBRARY_PATH", tesseractCli.getParent().resolve(".libs").toString());
            } else {
                envs.put("LD_LIBRARY_PATH", envs.get("LD_LIBRARY_PATH") + ":" + tesseractCli.getParent().resolve(".libs"));
            }
        }
    }

    /**
     * Truncates the file and copies until read returns 0 or -1. The input stream is left open, so
     * a ZipInputStream can move on to its next entry.
     */
    private static void copyStream(File destination, InputStream is) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(destination)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        }
    }
}
