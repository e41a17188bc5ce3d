package com.google.mlkit.vision.text.latin;

/**
 * Stand-in for ML Kit's Latin-script options: Tesseract's default language reads Latin script.
 */
public class TextRecognizerOptions
{
    /**
     * No Builder here, unlike ML Kit's options, so an executor can't be set.
     */
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
