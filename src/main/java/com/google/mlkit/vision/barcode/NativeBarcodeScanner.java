/*
 * Runs ML Kit barcode scanning on an image and reports the outcome to native code. The scanner
 * client is created once per instance and reused by each process call. process returns
 * immediately, and the result arrives later through a task listener: onSuccess receives the list
 * of detected barcodes and onFailure receives the exception.
 */
package com.google.mlkit.vision.barcode;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class NativeBarcodeScanner {
    private long nativeHandle;
    private BarcodeScanner scanner;

    public NativeBarcodeScanner() {
        scanner = BarcodeScanning.getClient();
    }

    public void process(InputImage image) {
       scanner.process(image)
            .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                public void onSuccess(List<Barcode> barcodes) {
                    NativeBarcodeScanner.this.onSuccess(barcodes);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                public void onFailure(@NonNull Exception e) {
                    NativeBarcodeScanner.this.onFailure(e);
                }
            });
    }

    public native void onSuccess(List<Barcode> barcodes);
    public native void onFailure(Exception e);
}
