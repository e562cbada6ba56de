// Stand-in for ML Kit's com.google.mlkit.vision.text.Text (not served by Maven Central): only the
// member ocr/MlKitOcrEngine calls.
package com.google.mlkit.vision.text;

public final class Text {
    private final String text;

    public Text(String text) { this.text = text; }

    public String getText() { return text; }
}
