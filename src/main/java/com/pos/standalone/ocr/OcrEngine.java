/*
 * Contract for asynchronous text recognition: results arrive through Callback, and close releases
 * the engine.
 */
package com.pos.standalone.ocr;

import android.graphics.Bitmap;

public interface OcrEngine {
    void recognize(Bitmap bitmap, Callback callback);
    void close();

    interface Callback {
        void onSuccess(String text);
        void onFailure(Exception error);
    }
}
