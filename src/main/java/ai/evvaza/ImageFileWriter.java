/*
 * Copies an image stream into a uniquely named file under the given directory, taking the
 * extension from the first ImageIO reader that recognises the format.
 */
package ai.evvaza;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Helper to write an image stream to disk.
 */
public final class ImageFileWriter {

    public static Path saveImage(Path tmpDir, ImageInputStream stream) throws IOException {
        Iterator<ImageReader> itr = ImageIO.getImageReaders(stream);
        String formatName = null;
        // Stops at the first reader; with no reader at all, formatName stays null and the file
        // name ends in ".null".
        while (itr.hasNext() && formatName == null) {
            formatName = itr.next().getFormatName();
        }
        File target = tmpDir.resolve(UUID.randomUUID() + "." + formatName).toFile();
        byte[] buffer = new byte[1024];
        int read;
        FileOutputStream outputStream = new FileOutputStream(target);
        // Copies in 1024-byte chunks until read returns 0 or -1; the caller deletes the file.
        while ((read = stream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, read);
        }
        outputStream.close();
        return target.toPath();
    }
}
