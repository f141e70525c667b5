/*
 * Joins a frame source, a ZXing QR reader and the screen. onResume starts the source while no code
 * is held, and each frame goes through frameListener into decode. The first successful decode
 * fills barcode, stops the source, shows the text and enables Accept. onPause always stops the
 * source, and onResume restarts it only while barcode is null, so a value that has been read stays
 * on screen across pauses.
 */
package es.valnolix.eleaopenentr.Activities;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.EleaApp;
import es.valnolix.eleaopenentr.R;

import java.io.IOException;

/**
 * Reads a QR code from the camera's preview frames and shows its value. Accept returns it as the
 * "Barcode" extra; cancel returns nothing.
 */
public class ScannerActivity extends AppCompatActivity {

    private static final String TAG = ScannerActivity.class.getSimpleName();

    /**
     * Boolean extra of the starting intent; when it is absent the value is false, so autofocus
     * stays off unless a caller asks for it.
     */
    public static final String AUTO_FOCUS = "AutoFocus";
    public static final String BARCODE = "Barcode";

    /**
     * Gives the scanner the camera's preview frames (NV21, as the camera hands them out).
     */
    public interface FrameSource {
        /**
         * Called from onResume; stop is called from onPause and after a read, so an implementation
         * must accept two stops in a row, or a stop after a start that opened nothing.
         */
        void start(boolean autoFocus, FrameListener listener);

        void stop();
    }

    public interface FrameListener {
        void onFrame(byte[] data, int width, int height);
    }

    /**
     * The camera the scanner reads; the device's back camera unless a run puts another one here.
     */
    public static FrameSource camera = new DeviceCamera();

    @BindView(R.id.acceptButton) Button accept;
    @BindView(R.id.cancelButton) Button cancel;
    @BindView(R.id.barCodeValue) TextView codeBarValue;

    private boolean autoFocus;
    /**
     * Null until the first code is read; after that it blocks further decoding and keeps onResume
     * from reopening the camera.
     */
    private Barcode barcode;
    private final QRCodeReader reader = new QRCodeReader();

    private final FrameListener frameListener = new FrameListener() {
        @Override
        public void onFrame(byte[] data, int width, int height) {
            // Once barcode is set, later frames are ignored, so the first code read is the one
            // kept even if the source goes on delivering.
            if (barcode == null) {
                decode(data, width, height);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        ButterKnife.bind(this);
        EleaApp.setCurrentActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        autoFocus = getIntent().getBooleanExtra(AUTO_FOCUS, false);

        // Nothing to accept until a code has been read.
        accept.setEnabled(false);
        // Accept can only be pressed after decode has enabled it, so the barcode it returns is
        // never null.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.putExtra(BARCODE, barcode);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        TypefaceHelper.typeface(this);
    }

    /**
     * Looks for a QR code in the frame's luminance (its first width x height bytes); a frame
     * without one is skipped. The first code read stops the camera.
     */
    private void decode(byte[] data, int width, int height) {
        // Only the luminance plane is used: for a 640 x 480 frame that is the first 307,200 bytes,
        // cropped at 0,0 to the whole frame and not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result;
        try {
            // A frame with no readable QR code throws a ReaderException and ends the method early,
            // leaving barcode null so the next frame is tried.
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            // Runs on success and on failure, so no state from one frame's attempt carries over to
            // the next.
            reader.reset();
        }

        // Filled by hand with the decoded text as both raw and display value, and marked as a text
        // QR code whatever the content is.
        barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.valueFormat = Barcode.TEXT;
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        Log.d(TAG, "code read: " + barcode.rawValue);

        // The camera is released as soon as a code is held; onPause calls stop again later, which
        // DeviceCamera treats as a no-op.
        camera.stop();
        codeBarValue.setText(barcode.displayValue);
        accept.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EleaApp.setCurrentActivity(this);
        if (barcode == null) {
            camera.start(autoFocus, frameListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The device's back camera, previewing into an off-screen texture (the screen shows the value,
     * not the picture), with continuous focus when asked for and the device has it.
     */
    static class DeviceCamera implements FrameSource {
        private Camera device;
        private SurfaceTexture texture;

        @Override
        public void start(boolean autoFocus, final FrameListener listener) {
            try {
                // Camera.open gives the first back-facing camera or null when there is none, and
                // it throws when it cannot connect; either way start returns without frames.
                device = Camera.open();
            } catch (RuntimeException e) {
                Log.e(TAG, "camera not available", e);
                device = null;
            }
            if (device == null) {
                return;
            }

            Camera.Parameters parameters = device.getParameters();
            // Continuous picture focus is set only when it is asked for and listed by the camera;
            // otherwise the camera keeps its default focus.
            if (autoFocus && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                device.setParameters(parameters);
            }
            // Read once and captured, so every frame is reported with these dimensions.
            final Camera.Size size = parameters.getPreviewSize();
            device.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    listener.onFrame(data, size.width, size.height);
                }
            });
            try {
                // The preview needs a target before startPreview; an off-screen SurfaceTexture
                // serves, and a failure to attach it is only logged.
                texture = new SurfaceTexture(0);
                device.setPreviewTexture(texture);
            } catch (IOException e) {
                Log.e(TAG, "camera preview not available", e);
            }
            device.startPreview();
        }

        @Override
        public void stop() {
            if (device != null) {
                // The callback is cleared before the preview stops, so no frame reaches the
                // listener during teardown; setting device to null makes a second stop do nothing.
                device.setPreviewCallback(null);
                device.stopPreview();
                device.release();
                device = null;
            }
            if (texture != null) {
                texture.release();
                texture = null;
            }
        }
    }
}
