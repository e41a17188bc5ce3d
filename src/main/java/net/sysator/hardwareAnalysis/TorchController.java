package net.sysator.hardwareAnalysis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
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

                // The first camera with a flash unit; setTorchMode refuses a camera without one.
                for (String id : ids) {
                    if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        cameraManager.setTorchMode(id, switchState);
                        return;
                    }
                }
            }
            catch (CameraAccessException e)
            {
                e.printStackTrace();
            }
    }

    /**
     * Reports whether any flash exists; setTorch switches the first camera that has one.
     */
    static public boolean torchSupported()
    {
        return QtNative.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
