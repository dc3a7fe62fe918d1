/*
 * Screen that starts a rental from a bike's QR code. onResume opens the camera, attaches it to the
 * preview surface and decodes every preview frame until one yields text. stopCamera runs on
 * success and again in onPause; it detaches the callback and releases the camera. The decoded text
 * goes to findBike under the key "label".
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * New rental by the QR code on the bike: camera preview frames are decoded until one holds a
 * QR code, whose text is the bike's number.
 */
public class QrScanActivity extends MyFragment {

    Camera camera;
    SurfaceView preview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        View view = inflater.inflate(R.layout.activity_qrscan, container, false);
        preview = view.findViewById(R.id.qr_preview);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On failure the preview never starts; a camera that opened before the failure stays in
        // the field and is released by stopCamera in onPause.
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(preview.getHolder());
        } catch (Exception e) {
            alert(R.string.code_scan_qr, R.string.code_camera_unavailable);
            return;
        }
        // Every frame is decoded with the width and height read here, once, before the preview
        // starts.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                String number = decode(data, size.width, size.height);
                if (number != null) {
                    // Stopping first keeps later frames from decoding the same code again and
                    // calling findBike a second time.
                    stopCamera();
                    findBike("label", number);
                }
            }
        });
        camera.startPreview();
    }

    /**
     * The text of the QR code in an NV21 frame, or null when the frame holds none.
     */
    static String decode(byte[] nv21, int width, int height) {
        try {
            // The crop is the whole frame, unmirrored; PlanarYUVLuminanceSource reads only the
            // leading luminance bytes of NV21, so colour data is ignored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText().trim();
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        }
    }

    void stopCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so no frame reaches a released camera;
            // nulling the field makes a second call, as on success followed by onPause, do
            // nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPause() {
        stopCamera();
        super.onPause();
    }
}
