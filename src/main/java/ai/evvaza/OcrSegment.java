/*
 * Holds one recognized word with its confidence and box; equality covers all six fields.
 */
package ai.evvaza;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The generated constructor takes the fields in declaration order (text, confidence, top, height,
 * width, left), which is how EvvazaOCR passes them, so reordering fields changes what callers set.
 */
@EqualsAndHashCode
@AllArgsConstructor
public final class OcrSegment {

    @Getter
    private String text;

    @Getter
    private Float confidence;

    private Integer top;

    private Integer height;

    private Integer width;

    private Integer left;

    @Override
    public String toString() {
        return "Segment(text=" + getText() + ", confidence=" + confidence + ", top=" + top + ", height=" + height
                + ", width=" + width + ", left=" + left + ")";
    }
}
