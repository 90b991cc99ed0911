/*
 * The camera lives only between onResume and onPause and feeds preview frames to onPreviewFrame.
 * decode turns each frame into text or null, and handleDecode sets the result and finishes. The
 * delivered flag makes the first accepted text final, and the one MultiFormatReader, configured
 * once in onCreate, is reused for every frame.
 */
package com.jalsafen.zyt.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.util.CommonUtils;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a reader's serial number from its QR code or bar code with the back camera. Each preview
 * frame is decoded with ZXing; the first text found goes back to the caller (BindDevice, request
 * 90486) as the extra "result" with RESULT_OK. Back returns RESULT_CANCELED and no data.
 */
public class MipcaActivityCapture extends Activity implements Camera.PreviewCallback,
		SurfaceHolder.Callback, View.OnClickListener {
	private Camera camera;
	private SurfaceHolder holder;
	private TextView hintView;
	/**
	 * Set once a result is chosen, so frames that arrive before finish takes effect are ignored.
	 */
	private boolean delivered;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.scan_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		hintView = (TextView) findViewById(R.id.capture_hint);
		hintView.setText(R.string.scan_hint);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Only these four formats are tried, which limits the readers run on each frame.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE,
				BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		// The camera is released before super.onPause, so it is free for other apps while this
		// screen is hidden.
		closeCamera();
		super.onPause();
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		try {
			// Camera.open() gives the first back-facing camera, or null when there is none.
			camera = Camera.open();
			if (camera == null) {
				throw new RuntimeException("no back camera");
			}
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// Releases a camera that opened but failed a later step, so a later resume can try
			// again.
			closeCamera();
			hintView.setText(R.string.scan_camera_error);
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared first, so no frame is delivered to this activity after
			// release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (delivered || data == null || cam == null) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			handleDecode(text);
		}
	}

	/** The text of the code in an NV21 frame, or null when the frame holds none. */
	String decode(byte[] nv21, int width, int height) {
		// An NV21 frame holds a width*height luminance plane followed by half as many chroma
		// bytes. Only the luminance plane is read, so at 640x480 the first 307200 of the 460800
		// bytes must be present.
		if (nv21.length < width * height) {
			return null;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0,
				width, height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (NotFoundException e) {
			return null;
		} finally {
			// Reset in finally, so no state from this frame, found or not, carries into the next.
			reader.reset();
		}
	}

	/** An empty code is reported and scanning goes on; otherwise the text goes back to the caller. */
	private void handleDecode(String text) {
		// A code of only spaces counts as empty: a toast is shown and later frames are still
		// decoded.
		if (TextUtils.isEmpty(text.trim())) {
			CommonUtils.showToast(this, getString(R.string.scan_failed));
			return;
		}
		delivered = true;
		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("result", text.trim());
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// The camera is null when opening failed; otherwise its display is attached again now that
		// the surface exists.
		if (camera != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (Exception e) {
				hintView.setText(R.string.scan_camera_error);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}
}
