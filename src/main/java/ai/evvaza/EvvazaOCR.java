/*
 * Turns one image into a single line of recognized words. process stores the language and
 * confidence cutoff in static fields, has TesseractInstaller unpack the CLI and its language data
 * under the temp directory, writes the image there, and runs the CLI with TSV output.
 * executeTesseract reads that TSV file back as lines, and extractSegments parses each word row
 * into an OcrSegment, trims and filters it. The surviving texts are joined with spaces, and the
 * helpers read the static fields, so their values belong to the call that set them.
 */
package ai.evvaza;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.stream.ImageInputStream;

/**
 * Runs the bundled Tesseract CLI on one image and returns its recognized words. Settings live in
 * static fields, so process is synchronized and every helper reads what the running call stored.
 */
public class EvvazaOCR {

    /**
     * Language of the current call; it supplies the -l code and decides whether word edges are
     * trimmed.
     */
    private static Language lang;

    /**
     * Set on every call from installDependencies: the unpacked language data directory.
     */
    private static Path tessdata;

    /**
     * Set on every call from installDependencies: the CLI executable inside the unpacked platform
     * archive.
     */
    private static Path tesseract;

    /**
     * Minimum word confidence for the current call; null keeps every word row that passes the
     * other checks.
     */
    private static Float confidence;

    /**
     * Shared working directory for the installs, the saved image and the TSV output, read from the
     * JVM's java.io.tmpdir property.
     */
    private static Path tmpDir = Path.of(System.getProperty("java.io.tmpdir"));

    /**
     * Passes null as the cutoff, so no word is dropped for low confidence.
     */
    public static StringBuffer process(ImageInputStream rawStream, Language lang) throws IOException {
        return process(rawStream, lang, null);
    }

    /**
     * @param rawStream an image stream
     * @param lang OCR language
     * @param minimumWordConfidence minimum word confidence, null means no filter
     * @return extracted text
     */
    public static synchronized StringBuffer process(ImageInputStream rawStream, Language lang, Float minimumWordConfidence) throws IOException {
        StringBuffer text = null;
        Path imagePath = null;
        try {
            EvvazaOCR.lang = lang;
            EvvazaOCR.confidence = minimumWordConfidence;

            // The first path is the CLI and the second the data directory, in the order
            // installDependencies returns them.
            List<Path> dependencies = TesseractInstaller.installDependencies(tmpDir);
            EvvazaOCR.tesseract = dependencies.get(0);
            EvvazaOCR.tessdata = dependencies.get(1);

            imagePath = ImageFileWriter.saveImage(tmpDir, rawStream);

            text = new StringBuffer();
            // Page segmentation mode 6 asks Tesseract to treat the image as one uniform block of
            // text.
            List<String> rawSegments = executeTesseract(imagePath, 6);
            text.append(extractSegments(rawSegments).stream().map(OcrSegment::getText).collect(Collectors.joining(" ")));
        } catch (Exception e) {
            // A failure is only printed. The return is then null if it came before the buffer was
            // created, otherwise an empty buffer, since the append is the last step.
            e.printStackTrace(System.err);
        } finally {
            // The saved image is removed on every path, but only once saveImage has returned a
            // path.
            if (imagePath != null) {
                Files.deleteIfExists(imagePath);
            }
        }
        return text;
    }

    private static List<String> executeTesseract(Path image, Integer psm) {
        try {
            // Example: image /tmp/ab.png gives output base /tmp/ab.png, and the trailing tsv
            // config makes Tesseract write /tmp/ab.png.tsv, the file read below. --oem 1 selects
            // the LSTM engine.
            List<String> run = Arrays.asList(tesseract.toString(), "--tessdata-dir", tessdata.toString(), image.toString(),
                    tmpDir.resolve(image.getFileName()).toString(), "-l", lang.getTesseractLang(), "--psm", psm.toString(), "--oem", "1", "tsv");

            ProcessBuilder builder = new ProcessBuilder(run);
            TesseractInstaller.configureEnvironment(tesseract, builder.environment());

            Process process = builder.start();
            // Only a positive exit status counts as failure, and its stderr text becomes the
            // message.
            if (process.waitFor() > 0) {
                throw new Exception(new String(process.getErrorStream().readAllBytes()));
            }

            FileReader fileReader = new FileReader(tmpDir.resolve(image.getFileName() + ".tsv").toFile());
            BufferedReader readResult = new BufferedReader(fileReader);
            List<String> segments = readResult.lines().collect(Collectors.toList());
            fileReader.close();
            readResult.close();
            Files.delete(tmpDir.resolve(image.getFileName() + ".tsv"));

            return segments;
        } catch (Throwable t) {
            // Rethrows the original Throwable unwrapped; process catches it when it is an
            // Exception.
            throw sneakyThrow(t);
        }
    }

    /**
     * Lets a checked Throwable leave a method that does not declare it: the cast to T is erased,
     * so t is thrown as is, and callers write throw sneakyThrow(t) so the compiler sees no return
     * path.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Columns 6 to 11 of a Tesseract TSV row are left, top, width, height, conf and text.
     */
    private static OcrSegment createSegmentFromRawSegColumns(String[] raw) {
        int left = Integer.parseInt(raw[6]);
        int top = Integer.parseInt(raw[7]);
        int width = Integer.parseInt(raw[8]);
        int height = Integer.parseInt(raw[9]);
        Float confidence = Float.parseFloat(raw[10]);

        String text = raw[11];
        if (lang.isLatinAlphabet()) {
            // Strips leading and trailing characters outside ASCII letters, digits and U+00C0 to
            // U+00FA. For example, "(Año)," becomes "Año", and "--" becomes empty, which
            // extractSegments then drops.
            text = text.replaceAll("^[^A-Za-z\u00C0-\u00FA0-9]+|[^A-Za-z\u00C0-\u00FA0-9]+$", "");
        }
        return new OcrSegment(text, confidence, top, height, width, left);
    }

    private static List<OcrSegment> extractSegments(List<String> rawSegments) {
        return extractSegments(rawSegments, false);
    }

    @SuppressWarnings("unused")
    private static List<OcrSegment> extractSegments(List<String> rawSegments, Boolean sort) {
        List<OcrSegment> segments = new ArrayList<>();
        // The first TSV line is the column header, so parsing starts at the second.
        for (String rawSegment : rawSegments.subList(1, rawSegments.size())) {
            String[] items = rawSegment.split("\t");
            OcrSegment current;
            // A row is kept only if its conf exceeds -1 (the value Tesseract gives non-word rows),
            // its trimmed text is non-empty, and it meets the cutoff. With a cutoff of 80, conf 80
            // is kept and 79.5 dropped. The short-circuit keeps non-word rows away from
            // createSegmentFromRawSegColumns.
            if (Float.parseFloat(items[10]) > -1 && (current = createSegmentFromRawSegColumns(items)).getText().length() > 0 &&
                    (confidence == null || current.getConfidence() >= confidence)) {
                segments.add(current);
            }
        }
        return segments;
    }
}
