package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/**
 * Stand-in for ML Kit's TextRecognition: gives a recognizer that hands on to Tesseract.
 */
public class TextRecognition
{
    public static TextRecognizer getClient(TextRecognizerOptions options)
    {
        // options is ignored, where ML Kit picks its script model from it.
        return new TextRecognizer();
    }
}
