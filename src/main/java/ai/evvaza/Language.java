/*
 * Maps each supported OCR language to the code passed to Tesseract's -l option.
 */
package ai.evvaza;

public enum Language {
    ENGLISH("eng"),
    SPANISH("spa"),
    RUSSIAN("rus"),
    ARABIC("ara"),
    CHINESE_SIMPLIFIED("chi_sim"),
    CHINESE_TRADITIONAL("chi_tra"),
    GERMAN("deu"),
    JAPANESE("jpn"),
    PORTUGUESE("por"),
    HINDI("hin");

    private final String tesseractLang;

    Language(String tesseractLang) {
        this.tesseractLang = tesseractLang;
    }

    public final String getTesseractLang() {
        return tesseractLang;
    }

    /**
     * Only these four languages get edge punctuation trimmed in EvvazaOCR.
     */
    public final boolean isLatinAlphabet() {
        return this == Language.SPANISH || this == Language.ENGLISH || this == Language.GERMAN || this == Language.PORTUGUESE;
    }
}
