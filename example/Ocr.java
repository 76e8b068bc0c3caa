/*
 * Reads the image file named by the first argument, picks the Language constant named by the
 * second, and prints the recognised text, using an optional third argument as the minimum word
 * confidence.
 */
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import ai.evvaza.EvvazaOCR;
import ai.evvaza.Language;

/**
 * Prints the text of an image. Usage: java -cp target/evvaza-ocr-1.0.jar example/Ocr.java IMAGE LANGUAGE [MIN_CONFIDENCE]
 */
public class Ocr {
    public static void main(String[] args) throws Exception {
        try (ImageInputStream image = ImageIO.createImageInputStream(new File(args[0]))) {
            // valueOf needs the exact constant name, such as ENGLISH, and throws
            // IllegalArgumentException otherwise.
            Language language = Language.valueOf(args[1]);
            System.out.println(args.length > 2
                    ? EvvazaOCR.process(image, language, Float.valueOf(args[2]))
                    : EvvazaOCR.process(image, language));
        }
    }
}
