/*
 * Runs ML Kit's Chinese-script text recognizer on a bitmap and delivers the full recognized text,
 * or the error, to the callback asynchronously.
 */
package com.pos.standalone.ocr;

import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public class MlKitOcrEngine implements OcrEngine {
    /**
     * Created once per engine and reused by every recognize call until close.
     */
    private final TextRecognizer recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());

    @Override
    public void recognize(Bitmap bitmap, Callback callback) {
        // Rotation 0: the bitmap is treated as upright.
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        recognizer.process(image)
                .addOnSuccessListener(text -> callback.onSuccess(text.getText()))
                .addOnFailureListener(callback::onFailure);
    }

    @Override
    public void close() {
        recognizer.close();
    }
}
