/*
 * Opens the QR scanner screen and renders text as a QR code bitmap. The form-taking requestQr
 * overload records the form in MainActivity.da before launching ActivityQrScan. Because the
 * activity is started with startActivity, every request code travels only as the "requestcode"
 * extra. generateBitmap draws a size-by-size black and white bitmap with ZXing.
 */
package com.selnerix.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.selnerix.dialog.ActivityQrScan;
import com.selnerix.statusandroid.Formulars;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.Tools;

public class QRCode {

    public static void requestQr(int requestCode, Formulars.Form form ) {
        MainActivity.da.barcodeSelectedForm = form;
        requestQr(requestCode);
    }

    public static void requestDelticketQr() { requestQr(5575);  }

    private static void requestQr(int requestCode)
    {
        Intent intent = new Intent(MainActivity.mainActivity, ActivityQrScan.class);
        intent.putExtra("requestcode", requestCode);
        MainActivity.mainActivity.startActivity(intent);
    }


    /**
     * Returns null if ZXing cannot encode the content, after passing the exception to
     * Tools.handleException. Dark modules become exactly Color.BLACK, which Printer's banded
     * raster encoders print without their luminance test.
     */
    public static Bitmap generateBitmap(String content, int size) {
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            BitMatrix bitMatrix = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, size, size);
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception ex) {
            Tools.handleException(ex);
            return null;
        }
    }
}
