package net.sysator.hardwareAnalysis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import org.qtproject.qt5.android.QtNative;

public class TorchController {

    public TorchController() { }

    /** script manages the state of an available torch.*/
    public void setTorch(boolean switchState) {

            CameraManager cameraManager = (CameraManager)QtNative.getContext().getSystemService(Context.CAMERA_SERVICE);
            try
            {
                String[] ids = cameraManager.getCameraIdList();
                if (ids.length == 0)
                    return;

                cameraManager.setTorchMode(ids[0], switchState);
            }
            catch (CameraAccessException e)
            {
                e.printStackTrace();
            }
    }

    /**
     * Reports whether any flash exists, not whether the first camera has one.
     */
    static public boolean torchSupported()
    {
        return QtNative.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
