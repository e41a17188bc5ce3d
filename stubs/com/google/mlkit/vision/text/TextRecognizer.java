package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for ML Kit's TextRecognizer: hands the image on to Tesseract (Debian's tesseract-ocr),
 * off the main thread. The Task fails with the error when Tesseract can't run.
 */
public class TextRecognizer
{
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    public Task<Text> process(InputImage image)
    {
        return Tasks.call(EXECUTOR, () -> new Text(recognize(image)));
    }

    private static String recognize(InputImage image) throws IOException, InterruptedException
    {
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage png = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        png.setRGB(0, 0, width, height, image.getPixels(), 0, width);
        File file = File.createTempFile("text-recognition", ".png");
        try {
            ImageIO.write(png, "png", file);
            // Needs a tesseract executable on the PATH; without it start throws IOException and
            // the Task fails, where ML Kit recognizes on the device.
            Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (tesseract.waitFor() != 0)
                throw new IOException("tesseract exited with " + tesseract.exitValue());
            return text;
        } finally {
            file.delete();
        }
    }
}
