package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's BarcodeScanning: gives a scanner that reads every format ZXing knows.
 */
public class BarcodeScanning
{
    /**
     * Only the no-argument form; ML Kit also has one taking BarcodeScannerOptions.
     */
    public static BarcodeScanner getClient()
    {
        return new BarcodeScanner();
    }
}
