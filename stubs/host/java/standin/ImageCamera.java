package standin;

import android.os.Handler;
import android.os.Looper;

import es.valnolix.eleaopenentr.Activities.ScannerActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stands in for the device camera that ScannerActivity reads: while the scanner previews, it
 * hands it a preview frame every 100 ms, in the camera's NV21 format, made from the picture in an
 * image file the run supplies (what the camera would be pointed at).
 */
public class ImageCamera implements ScannerActivity.FrameSource {

    private static final long FRAME_INTERVAL_MS = 100;

    private final File picture;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable nextFrame;

    public ImageCamera(File picture) {
        this.picture = picture;
    }

    @Override
    public void start(boolean autoFocus, final ScannerActivity.FrameListener listener) {
        BufferedImage image;
        try {
            image = ImageIO.read(picture);
        } catch (IOException e) {
            throw new IllegalStateException("camera picture not readable: " + picture, e);
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        final byte[] frame = toNv21(image);
        stop();
        nextFrame = new Runnable() {
            @Override
            public void run() {
                listener.onFrame(frame, width, height);
                if (nextFrame == this) {
                    main.postDelayed(this, FRAME_INTERVAL_MS);
                }
            }
        };
        main.post(nextFrame);
    }

    @Override
    public void stop() {
        if (nextFrame != null) {
            main.removeCallbacks(nextFrame);
            nextFrame = null;
        }
    }

    /**
     * NV21: the luma plane (BT.601, 16..235) followed by the interleaved V/U plane at half
     * resolution, here grey (128), since a QR reader reads the luma only.
     */
    private static byte[] toNv21(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int chroma = 2 * ((width + 1) / 2) * ((height + 1) / 2);
        byte[] frame = new byte[width * height + chroma];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                frame[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }
        }
        for (int i = width * height; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        return frame;
    }
}
