/*
 * A class here, where ML Kit's BarcodeScanner is an interface; process decodes with ZXing instead
 * of ML Kit's model.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's BarcodeScanner: hands the image's pixels on to ZXing, off the main
 * thread, and completes the Task with every barcode found (none: an empty list).
 */
public class BarcodeScanner
{
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    public Task<List<Barcode>> process(InputImage image)
    {
        return Tasks.call(EXECUTOR, () -> scan(image));
    }

    private static List<Barcode> scan(InputImage image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, image.getPixels())));
        List<Barcode> barcodes = new ArrayList<>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap))
                barcodes.add(new Barcode(result.getText(), format(result)));
        } catch (NotFoundException e) {
            // no barcode in the image
        }
        return barcodes;
    }

    private static int format(Result result)
    {
        switch (result.getBarcodeFormat()) {
            case CODE_128: return Barcode.FORMAT_CODE_128;
            case CODE_39: return Barcode.FORMAT_CODE_39;
            case CODE_93: return Barcode.FORMAT_CODE_93;
            case CODABAR: return Barcode.FORMAT_CODABAR;
            case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
            case EAN_13: return Barcode.FORMAT_EAN_13;
            case EAN_8: return Barcode.FORMAT_EAN_8;
            case ITF: return Barcode.FORMAT_ITF;
            case QR_CODE: return Barcode.FORMAT_QR_CODE;
            case UPC_A: return Barcode.FORMAT_UPC_A;
            case UPC_E: return Barcode.FORMAT_UPC_E;
            case PDF_417: return Barcode.FORMAT_PDF417;
            case AZTEC: return Barcode.FORMAT_AZTEC;
            // ZXing formats with no case above, such as MAXICODE or RSS_14, come back as
            // FORMAT_UNKNOWN (-1).
            default: return Barcode.FORMAT_UNKNOWN;
        }
    }
}
