/*
 * Checks that ImageFileWriter.saveImage copies a stream's bytes unchanged into a file in the given
 * folder. The file's extension is the detected format name: "png" for a PNG, and the literal text
 * "null" when no ImageIO reader recognises the bytes.
 */
package ai.evvaza;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageFileWriterTest {

    @Test
    void savesTheBytesUnderTheFormatNameOrNull(@TempDir Path dir) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4×4 image is enough, since only format detection and the byte-for-byte copy are
        // checked.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Path saved = ImageFileWriter.saveImage(dir, ImageIO.createImageInputStream(new ByteArrayInputStream(png.toByteArray())));
        assertTrue(saved.getFileName().toString().endsWith(".png"));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(saved));

        // Plain text bytes give no format name, and the file is still written with those exact
        // bytes.
        byte[] unknown = "no reader knows these bytes".getBytes();
        saved = ImageFileWriter.saveImage(dir, ImageIO.createImageInputStream(new ByteArrayInputStream(unknown)));
        assertTrue(saved.getFileName().toString().endsWith(".null"));
        assertArrayEquals(unknown, Files.readAllBytes(saved));
    }
}
