/*
 * Scans either a QR code or a CODE_39 barcode from live camera frames and returns the decoded text
 * to the calling activity. The intent action, read in onCreate, picks the decode format, a sample
 * image drawn as an overlay, and the scan mode that onPreviewFrame later uses to choose frame
 * rotation and result shape. Each preview frame becomes a luminance source and is decoded; the
 * first success sets the result and finishes. The camera is released and the activity finished in
 * onPause, so leaving the screen ends the scan.
 */
package com.zenbetix.android.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.zenbetix.android.R;
import com.zenbetix.android.model.UserData;
import com.zenbetix.android.view.CameraPreview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;

/**
 * Scans a QR code or a CODE_39 barcode from the camera preview.
 * 
 */
public class ScanQrBarcodeActivity extends StampoBaseActivity implements
		Camera.PreviewCallback {
	private static final String TAG = ScanQrBarcodeActivity.class
			.getSimpleName();
	private FrameLayout previewContainer;
	private Camera camera;
	private CameraPreview previewView;
	private Rect scanArea;
	/**
	 * Luminance source for the current frame, written by createLuminanceSource and set to null in
	 * onPreviewFrame after a failed decode.
	 */
	private PlanarYUVLuminanceSource barcodeResult = null;

	/**
	 * Restricted in onCreate to the single format chosen by the action, then reused for every
	 * frame.
	 */
	private MultiFormatReader reader;

	/**
	 * 60 for the QR action, 50 for the CODE_39 action. It selects the portrait rotation and the
	 * result code (RESULT_OK or 51).
	 */
	private int scanMode;
	/**
	 * Set only for the CODE_39 action, from the "userdata" extra. It supplies the prompt and
	 * sample text and carries the decoded value back.
	 */
	private UserData userData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		// Both known actions load the same layout; any other action loads none.
		if (getIntent() != null) {
			String action2 = getIntent().getAction();
			if ("ACTION_QR_SCAN".equals(action2)) {
				setContentView(R.layout.activity_qr_barcode_scan);
			} else if ("ACTION_BARCODE_CODE_39".equals(action2)) {
				setContentView(R.layout.activity_qr_barcode_scan);
			}
		} else {
			throw new UnsupportedOperationException(
					"ScanQrBarcodeActivity should have an action");
		}

		previewContainer = (FrameLayout) findViewById(R.id.camera_preview);

		reader = new MultiFormatReader();
		EnumMap<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
				DecodeHintType.class);
		Collection<BarcodeFormat> decodeFormats = new HashSet<BarcodeFormat>();

		String action = getIntent().getAction();
		if ("ACTION_QR_SCAN".equals(action)) {
			scanMode = 60;
			decodeFormats.add(BarcodeFormat.QR_CODE);
		} else if ("ACTION_BARCODE_CODE_39".equals(action)) {
			userData = getIntent().getParcelableExtra("userdata");
			scanMode = 50;
			decodeFormats.add(BarcodeFormat.CODE_39);
		}
		
		ImageView artworkView = (ImageView) findViewById(R.id.barcode_image);
		TextView helperView = (TextView) findViewById(R.id.scan_message);

		// The hints limit decoding to one format, so a QR code is not reported during a CODE_39
		// scan, and the reverse.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		reader.setHints(hints);
		camera = CameraPreview.getCameraInstance();
		
		// Portrait rotates the preview 90 degrees to match the screen; landscape uses the sensor
		// orientation unchanged.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			camera.setDisplayOrientation(90);
		} else {
			camera.setDisplayOrientation(0);
		}
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		MultiFormatWriter writer = new MultiFormatWriter();
		// The sample is 300 by 50 density-independent pixels converted to pixels, e.g. 600 by 100
		// at a density of 2.
		int width = (int) (300 * outMetrics.density);
		int height = (int) (50 * outMetrics.density);
		try {
			String message;
			BitMatrix bm = null;
			if ("ACTION_BARCODE_CODE_39".equals(action)) {
	            // Relies on userData from the extra; the CODE_39 sample encodes its sampleData.
	            helperView.setText(userData.scanMessage);
	            message = userData.sampleData;
	            bm = writer.encode(message, BarcodeFormat.CODE_39, width, height);
	        } else {
	            helperView.setText(R.string.qrscan_prompt_message);
	            message = "Hello, You found me!";
	            bm = writer.encode(message, BarcodeFormat.QR_CODE, width, height);
			}

			Bitmap bmp = Bitmap
					.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			// Copies the matrix into the bitmap. Set modules become white at alpha 100.
			// Color.alpha(255) evaluates to 0, so all other pixels are fully transparent and the
			// preview shows through.
			for (int h = 0; h < width; h++) {
				for (int t = 0; t < height; t++) {
					if (bm.get(h, t)) {
						bmp.setPixel(h, t, Color.argb(100, 255, 255, 255));
					} else {
						bmp.setPixel(h, t, Color.alpha(255));
					}
				}
			}
			artworkView.setImageBitmap(bmp);
			// Only the QR sample is scaled up, four times on each axis; the barcode sample keeps
			// its encoded size.
			if ("ACTION_QR_SCAN".equals(action)) {
				artworkView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				artworkView.setScaleX(4);
				artworkView.setScaleY(4);
			}
		} catch (WriterException e) {
		}

		// Passing this as the preview callback routes every camera frame to onPreviewFrame.
		previewView = new CameraPreview(this, camera, this);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		previewView.setLayoutParams(params);
		// Index 0 places the preview below the container's other children, so the sample overlay
		// stays on top.
		previewContainer.addView(previewView, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A tap on the preview requests autofocus when CameraPreview has it enabled; failures are
		// ignored and the touch is consumed. Otherwise the touch is left to other handlers.
		previewContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (previewView.autoFocusEnabled) {
					try {
						previewView.autoFocus();
					} catch (Exception e) {
					}
					return true;
				}
				return false;
			}
		});

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// onPause released the camera, so a fresh instance is obtained and its orientation is set
		// again here.
		camera = CameraPreview.getCameraInstance();

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			camera.setDisplayOrientation(90);
		} else {
			camera.setDisplayOrientation(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// Frames are detached before the preview stops and the camera is released, so
			// onPreviewFrame gets no call on a released camera. Removing the surface callback
			// keeps CameraPreview from touching the camera afterwards.
			camera.setPreviewCallback(null);
			previewView.getHolder().removeCallback(previewView);
			camera.stopPreview();
			camera.release();
		}

		finish(); // close the current activity context since it's no longer
					// visible
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Pairs with onStart, so the touch listener is only attached while the activity is
		// started.
		previewContainer.setOnTouchListener(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The camera parameter shadows the field. Missing or empty frames are skipped.
		if (camera != null && data != null && data.length > 0) {
			Camera.Parameters parameters = camera.getParameters();
			// The preview size is read on every frame, so the dimensions used below match the
			// buffer.
			Camera.Size size = parameters.getPreviewSize();
			int previewHeight = size.height;
			int previewWidth = size.width;

			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// only barcodes need this rotation
				if (scanMode == 50) {
					// Rotates the luminance plane 90 degrees clockwise: source (x, y) goes to row
					// x, column H-1-y of a frame H wide. With W 4 and H 2, (0,0) lands at index 1
					// and (3,1) at index 6. Only the first W*H bytes are filled; the chroma part
					// stays zero.
					byte[] rotatedData = new byte[data.length];
					for (int y = 0; y < previewHeight; y++) {
						for (int x = 0; x < previewWidth; x++) {
							rotatedData[x * previewHeight + previewHeight - y
									- 1] = data[x + y * previewWidth];
						}
					}

					// Width and height swap, so the luminance source reads the rotated frame with
					// its new row length.
					int tmp = previewHeight;
					previewHeight = previewWidth;
					previewWidth = tmp;
					data = rotatedData;
					barcodeResult = createLuminanceSource(data, previewWidth,
							previewHeight);
				} else {
					barcodeResult = createLuminanceSource(data, previewWidth,
							previewHeight);
				}

			} else {
				barcodeResult = createLuminanceSource(data, previewWidth,
						previewHeight);
			}

			// Null when building the source threw, so this frame is skipped.
			if (barcodeResult != null) {
				BinaryBitmap binaryBitmap = new BinaryBitmap(
						new com.google.zxing.common.HybridBinarizer(barcodeResult));

				try {
					// Decodes with the format hints set in onCreate.
					com.google.zxing.Result result = reader.decodeWithState(binaryBitmap);
					Intent intent = new Intent();
					
					if (scanMode == 50) {
						userData.data = result.getText();
						intent.putExtra("user_data", userData);
						userData.format = 3;
						// CODE_39 returns code 51 with UserData carrying the decoded text; QR
						// returns RESULT_OK with the text, its format and a JPEG of the frame.
						setResult(51, intent);
					} else if (scanMode == 60) {
						ByteArrayOutputStream byteArrayOutputStream = null;
						try {
							// The crop is the whole frame, and the JPEG quality is 70 on the 0 to
							// 100 scale.
							Rect rect = new Rect(0, 0, previewWidth, previewHeight);
							// Built from the frame as passed to the decoder. If compression fails,
							// the intent still carries "SCAN_RESULT" but no "IMAGE".
							YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
							byteArrayOutputStream = new ByteArrayOutputStream();
							yuvImage.compressToJpeg(rect, 70, byteArrayOutputStream);
							intent.putExtra("IMAGE", byteArrayOutputStream.toByteArray());
	                    } catch (Exception e) {
	                    } finally {
	                        // The stream is closed whether or not compression succeeded.
	                        if (byteArrayOutputStream != null) {
	                            try {
	                                byteArrayOutputStream.close();
	                            } catch (IOException e) {
	                            }
	                        }
	                    }
	                    intent.putExtra("SCAN_RESULT", result.getText());
	                    intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
						setResult(RESULT_OK, intent);
					}
					
					finish(); // close the activity and move back to parent
								// activity if exists
				} catch (ReaderException | NullPointerException re) {
					barcodeResult = null;// do not put the error logs here
				} finally {
					// Clears reader state after every attempt, successful or not, so the next
					// frame is decoded from scratch.
					reader.reset();
				}
			}
		}
	}

	/**
	 * Wraps the whole frame as a luminance source, with no crop and no mirroring, stores it in
	 * barcodeResult and returns it. If construction throws, the field is returned as it was.
	 */
	public PlanarYUVLuminanceSource createLuminanceSource(byte[] data,
			int previewWidth, int previewHeight) {
		// scanArea is computed once from the first frame: the middle half of the height across the
		// full width, e.g. rows 120 to 360 for a height of 480.
		if (scanArea == null) {
			scanArea = new Rect(0, previewHeight / 2 - (previewHeight / 4),
					previewWidth, previewHeight / 2 + (previewHeight / 4));
		}

		try {
			barcodeResult = new PlanarYUVLuminanceSource(data, previewWidth,
					previewHeight, 0, 0, previewWidth, previewHeight, false);
		} catch (Exception e) {
		}
		return barcodeResult;
	}

}
