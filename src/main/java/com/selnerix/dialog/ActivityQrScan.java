package com.selnerix.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code or barcode: takes a picture with the system camera and decodes it with ZXing.
 * Started by QRCode.requestQr with the int extra "requestcode"; the text goes to
 * MainActivity.handleQrCode(text, requestcode). A cancelled picture reports nothing.
 */
public class ActivityQrScan extends Activity {

	public static final String EXTRA_REQUESTCODE = "requestcode";

	private static final int REQUEST_PICTURE = 1;
	/** Longest side the picture is scaled down to before decoding. */
	private static final int MAX_DECODE_SIZE = 1600;

	private int requestCode = -1;
	private File pictureFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrscan);
		requestCode = getIntent().getIntExtra(EXTRA_REQUESTCODE, -1);
		pictureFile = new File(getCacheDir(), "qrscan.jpg");
		// After a recreation the camera is already running.
		if (savedInstanceState == null)
			startCamera();
	}

	private void startCamera() {
		Intent cInt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// Full-size picture into a file of our own; without it the camera returns only a
			// thumbnail in the "data" extra.
			pictureFile.delete();
			Uri uri = FileProvider.getUriForFile(this, "com.selnerix.statusandroid.fileprovider", pictureFile);
			cInt.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			cInt.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} catch (Exception e) {
			Tools.handleException(e);
		}
		try {
			startActivityForResult(cInt, REQUEST_PICTURE);
		} catch (ActivityNotFoundException | SecurityException e) {
			// No camera app, or the camera permission is not granted.
			Tools.showToast(getString(R.string.notavailable), Toast.LENGTH_SHORT);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (reqCode != REQUEST_PICTURE)
			return;
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		final Bitmap thumbnail = getThumbnail(data);
		// Decoding a full camera picture takes a moment: off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String text = null;
				try {
					Bitmap bmp = loadPicture(pictureFile, MAX_DECODE_SIZE);
					if (bmp == null)
						bmp = thumbnail;
					if (bmp != null)
						text = decode(bmp);
				} catch (Throwable e) {
					Tools.handleException(new Exception(e));
				}
				final String result = text;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						deliver(result);
					}
				});
			}
		}, "QrDecode").start();
	}

	private void deliver(String text) {
		try {
			if (text == null) {
				Tools.showToast(getString(R.string.qrscan_nocode), Toast.LENGTH_SHORT);
			} else if (MainActivity.mainActivity != null) {
				MainActivity.mainActivity.handleQrCode(text, requestCode);
			}
		} catch (Exception e) {
			Tools.handleException(e);
		}
		pictureFile.delete();
		finish();
	}

	private static Bitmap getThumbnail(Intent data) {
		if (data == null || data.getExtras() == null)
			return null;
		Object o = data.getExtras().get("data");
		return (o instanceof Bitmap) ? (Bitmap) o : null;
	}

	/**
	 * The picture the camera wrote, scaled down by a power of two so that its longer side is at
	 * most maxSize. Null when the camera wrote no file.
	 */
	public static Bitmap loadPicture(File f, int maxSize) {
		if (f == null || !f.exists() || f.length() == 0)
			return null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		decodeFile(f, opt);
		int longest = Math.max(opt.outWidth, opt.outHeight);
		int sample = 1;
		while (longest / sample > maxSize)
			sample *= 2;
		opt = new BitmapFactory.Options();
		opt.inSampleSize = sample;
		return decodeFile(f, opt);
	}

	private static Bitmap decodeFile(File f, BitmapFactory.Options opt) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			return BitmapFactory.decodeStream(in, null, opt);
		} catch (Exception e) {
			Tools.handleException(e);
			return null;
		} finally {
			if (in != null)
				try { in.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Text of the first QR code or barcode found in the picture, or null. A barcode must lie
	 * roughly horizontally, so a picture without result is tried once more turned by 90 degrees.
	 */
	public static String decode(Bitmap bmp) {
		String text = decodeOnce(bmp);
		if (text == null) {
			Matrix m = new Matrix();
			m.postRotate(90);
			Bitmap turned = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			text = decodeOnce(turned);
		}
		return text;
	}

	private static boolean hasHalfwidthKatakana(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '\uff61' && c <= '\uff9f')
				return true;
		}
		return false;
	}

	private static String decodeOnce(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		RGBLuminanceSource source = new RGBLuminanceSource(w, h, pixels);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		MultiFormatReader reader = new MultiFormatReader();
		try {
			BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(source));
			String text = reader.decode(image, hints).getText();
			// Without an ECI ZXing guesses the charset of byte data and takes a short Latin-1
			// text with a few high bytes (the section-sign separators of concrete-ticket codes)
			// for Shift_JIS half-width katakana. Such a code is read again as ISO-8859-1, the QR
			// default.
			if (hasHalfwidthKatakana(text)) {
				hints.put(DecodeHintType.CHARACTER_SET, "ISO-8859-1");
				text = reader.decode(image, hints).getText();
			}
			return text;
		} catch (NotFoundException e) {
			return null;
		} finally {
			reader.reset();
		}
	}
}
