// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition (not served by Maven
// Central): only the member ocr/MlKitOcrEngine calls.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() { }

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) { return new TextRecognizer(); }
}
