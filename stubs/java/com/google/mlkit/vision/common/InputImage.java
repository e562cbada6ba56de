// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (not served by Maven Central):
// only the member ocr/MlKitOcrEngine calls. The recogniser stand-in never looks at the picture.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    private InputImage() { }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(); }
}
