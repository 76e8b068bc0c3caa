/*
 * Tests EvvazaOCR.process by drawing text into in-memory PNG streams and checking the text it
 * returns. Punctuation is dropped from English words but kept for Russian. A confidence threshold
 * filters words, and two concurrent calls each keep their own threshold. Bytes that are not an
 * image give empty text, and a failure before recognition starts gives null.
 */
package ai.evvaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

class EvvazaOCRTest {

    /**
     * Draws black 48-point text at (20, 80) on a white 900×120 canvas and encodes it as PNG in
     * memory, so every test gets a fresh, unread stream without touching disk.
     */
    private static ImageInputStream drawText(String text) throws IOException {
        BufferedImage image = new BufferedImage(900, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font("DejaVu Sans", Font.PLAIN, 48));
        graphics.drawString(text, 20, 80);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return ImageIO.createImageInputStream(new ByteArrayInputStream(png.toByteArray()));
    }

    @Test
    void latinWordsAreTrimmedAndOtherScriptsKeepTheirRawWords() throws IOException {
        // "Hello, world!" comes back as "Hello world", while the Cyrillic line keeps its comma and
        // exclamation mark unchanged.
        assertEquals("Hello world", EvvazaOCR.process(drawText("Hello, world!"), Language.ENGLISH).toString());
        assertEquals("Привет, мир!", EvvazaOCR.process(drawText("Привет, мир!"), Language.RUSSIAN).toString());
    }

    @Test
    void minimumConfidenceKeepsOnlyTheWordsThatReachIt() throws IOException {
        // A threshold of 101 is expected to exceed every word's confidence, so nothing is kept; 0
        // keeps every word.
        assertEquals("", EvvazaOCR.process(drawText("Hello, world!"), Language.ENGLISH, 101f).toString());
        assertEquals("Hello world", EvvazaOCR.process(drawText("Hello, world!"), Language.ENGLISH, 0f).toString());
    }

    @Test
    void concurrentCallsKeepTheirOwnConfidenceFilter() throws Exception {
        ImageInputStream strict = drawText("Hello, world!");
        ImageInputStream open = drawText("Hello, world!");
        // With two parties, neither task calls process until both have reached await, so the
        // strict and open calls overlap in time; any shared threshold would leak from one call
        // into the other.
        CyclicBarrier start = new CyclicBarrier(2);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<StringBuffer> none = pool.submit(() -> {
            start.await();
            return EvvazaOCR.process(strict, Language.ENGLISH, 101f);
        });
        Future<StringBuffer> all = pool.submit(() -> {
            start.await();
            return EvvazaOCR.process(open, Language.ENGLISH, 0f);
        });
        // get blocks until each task finishes and rethrows anything it threw, wrapped in an
        // ExecutionException.
        assertEquals("", none.get().toString());
        assertEquals("Hello world", all.get().toString());
        pool.shutdown();
    }

    @Test
    void streamThatIsNotAnImageGivesAnEmptyText() throws IOException {
        byte[] notAnImage = "not an image".getBytes();
        // No ImageIO reader recognises these bytes, and the expected result is an empty buffer
        // rather than null or an exception.
        assertEquals("", EvvazaOCR.process(ImageIO.createImageInputStream(new ByteArrayInputStream(notAnImage)), Language.ENGLISH).toString());
    }

    @Test
    void failureBeforeTheOcrStartsGivesNull() throws IOException {
        // No macOS archive is bundled, so installDependencies fails there.
        ImageInputStream image = drawText("Hello");
        String osName = System.getProperty("os.name");
        // os.name is a JVM-wide property, so the installer sees a macOS host during this one call.
        System.setProperty("os.name", "Mac OS X");
        try {
            assertNull(EvvazaOCR.process(image, Language.ENGLISH));
        } finally {
            // Restoring the property in finally lets later tests in the same JVM see the real OS
            // even if the assertion fails.
            System.setProperty("os.name", osName);
        }
    }
}
