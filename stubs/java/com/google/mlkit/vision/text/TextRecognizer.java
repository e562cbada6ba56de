// Stand-in for ML Kit's on-device text recogniser (com.google.mlkit.vision.text.TextRecognizer, not
// served by Maven Central): only the members ocr/MlKitOcrEngine calls. No model is here, so it
// recognises no text: every picture gives an empty Text. The Task is the real one from
// play-services-tasks, so the listeners are called on the main thread, as ML Kit does.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

public final class TextRecognizer {
    TextRecognizer() { }

    public Task<Text> process(InputImage image) { return Tasks.forResult(new Text("")); }

    public void close() { }
}
