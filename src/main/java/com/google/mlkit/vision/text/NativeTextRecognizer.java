/*
 * Runs ML Kit Latin-script text recognition on an image and reports the outcome to native code.
 * The recognizer is created once and reused. process starts the task and returns at once. On
 * success, the Text result goes to onSuccess, which is typed as Object at the native boundary; on
 * failure, the exception goes to onFailure.
 */
package com.google.mlkit.vision.text;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class NativeTextRecognizer {
    private long nativeHandle;
    private TextRecognizer recognizer;

    public NativeTextRecognizer() {
        recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    public void process(InputImage image) {
       recognizer.process(image)
            .addOnSuccessListener(new OnSuccessListener<Text>() {
                public void onSuccess(Text result) {
                    NativeTextRecognizer.this.onSuccess(result);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                public void onFailure(@NonNull Exception e) {
                    NativeTextRecognizer.this.onFailure(e);
                }
            });
    }

    public native void onSuccess(Object result);
    public native void onFailure(Exception e);
}
