/*
 * Decodes a binary signature-pad record into line segments and draws them on a white bitmap. Init
 * must run first, because GetImage iterates the points list that Init fills. The record holds a
 * version byte, then 8 header bytes read as a big-endian long, then 8-byte records of four
 * big-endian 16-bit values each. GetImage finds the bounding box of the points, scales it to fit
 * any requested size, and draws a line to each point flagged for drawing from the point before it.
 */
package com.selnerix.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.selnerix.statusandroid.Formulars;
import com.selnerix.statusandroid.Tools;

import java.util.ArrayList;

public class SignaturePainter {
    public byte[] SignatureBin = new byte[0];
    public String error = "";
    private PadHeader header;

    private ArrayList<Formulars.PathPoint> points;

    /**
     * Passing -1 for both sizes keeps zoom at 1 and the bitmap at the bounding-box size.
     */
    public Bitmap GetImage() {
        return GetImage(-1, -1);
    }

    /**
     * Example: x from 10 to 49 and y from 20 to 39 give width 40 and height 20. With a 200x200
     * request, zoomx is 5 and zoomy is 10, so zoom is 5. That gives width 201 and height 101, and
     * the padding below raises the height to 200.
     */
    public Bitmap GetImage(int maxWidth, int maxHeight) {
        Paint pen = new Paint();
        pen.setColor(Color.BLACK);
        pen.setStrokeWidth(3);
        short minX = -1;
        short minY = -1;
        int maxX = 1;
        int maxY = 1;
        for (Formulars.PathPoint point : points) {
            if (minX < 0 || minX > point.getX())
                minX = point.getX();
            if (minY < 0 || minY > point.getY())
                minY = point.getY();
            if (point.getX() + 1 > maxX)
                maxX = point.getX() + 1;
            if (point.getY() + 1 > maxY)
                maxY = point.getY() + 1;
        }
        double zoom = 1;
        int width = maxX - minX;
        int height = maxY - minY;
        if (maxWidth > 0 && maxHeight > 0) {
            double zoomx = ((1.0 * maxWidth) / ((1.0 * width)));
            double zoomy = ((1.0 * maxHeight) / ((1.0 * height)));
            zoom = zoomx < zoomy ? zoomx : zoomy;

            width = ((int) (width * zoom + 1));
            height = ((int) (height * zoom + 1));
        }
        // Raises the bitmap to at least the requested size; with -1 these checks never apply.
        if (height < maxHeight)
            height = maxHeight;
        if (width < maxWidth)
            width = maxWidth;
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmp);
        Paint background = new Paint();
        background.setColor(Color.WHITE);
        // A corner-to-corner line with a stroke as wide as the diagonal paints the whole bitmap
        // white.
        float maxDiag = ((float) Math.sqrt(width * width + height * height));
        background.setStrokeWidth(maxDiag);
        c.drawLine(0, 0, width, height, background);
        // The first segment runs from a default-constructed point, and only points whose
        // drawLine() is true get a segment.
        Formulars.PathPoint lastP = new Formulars.PathPoint();
        for (Formulars.PathPoint p : points) {
            if (p.drawLine()) {
                float x0 = (float) ((p.getX() - minX) * zoom);
                float y0 = (float) ((p.getY() - minY) * zoom);
                float x1 = (float) ((lastP.getX() - minX) * zoom);
                float y1 = (float) ((lastP.getY() - minY) * zoom);
                c.drawLine(x0, y0, x1, y1, pen);
            }
            lastP = p;
        }
        return bmp;
    }

    /**
     * Null or empty input makes the header null and throws here. A version byte outside 1..255
     * throws inside PadHeader.
     */
    public void Init(byte[] signatureBin) throws Exception {
        this.SignatureBin = signatureBin;
        this.header = PadHeader.FromByteArray(signatureBin);
        if (header == null) {
            throw new Exception("Head is undefined");
        }
        if (SignatureBin.length < 5) {
            throw new Exception("To less data");
        }
        points = new ArrayList<>();
        byte[] toProcess = new byte[0];
        // Any other version leaves toProcess empty, so Init ends with no points.
        if (header.version == 1) {
            toProcess = new byte[SignatureBin.length];
            System.arraycopy(SignatureBin, 0, toProcess, 0, toProcess.length);
        } else if (header.version == 2) {
            // version 2 carries 16 trailing bytes that are not point data
            int len = SignatureBin.length - 16;
            toProcess = new byte[len];
            System.arraycopy(SignatureBin, 0, toProcess, 0, toProcess.length);
        }
        // Point records start after the version byte and the 8 header bytes. Each pass reads 8
        // bytes, so the data after offset 9 must be a multiple of 8 long; otherwise a read goes
        // past the end and throws.
        int i = 9;
        while (i < toProcess.length) {
            boolean nextLift = false;
            //next X0
            short x0 = (short) (toProcess[i++] << 8);
            x0 |= (short) (toProcess[i++] & 0xFF);
            //next isLift
            if (x0 < 0) {
                nextLift = true;
                x0 = (short) Math.abs(x0);
            }
            //next Y0
            short y0 = (short) (toProcess[i++] << 8);
            y0 |= (short) (toProcess[i++] & 0xFF);

            //next X1
            short x1 = (short) (toProcess[i++] << 8);
            x1 |= (short) (toProcess[i++] & 0xFF);

            //next Y1
            short y1 = (short) (toProcess[i++] << 8);
            y1 |= (short) (toProcess[i++] & 0xFF);
            points.add(new Formulars.PathPoint(x0, y0, x1, y1, nextLift));
        }

    }


    private static class PadHeader {
        private static final long mindate = 1000;
        public short version = 0;

        public PadHeader(short version, long date) throws Exception {
            if (version < 1 || version > 255)
                throw new Exception("Version can not be smaller than 1 or bigger than 255");
            this.version = version;
        }

        public static PadHeader FromByteArray(byte[] data) throws Exception {
            if (data == null || data.length == 0)
                return null;
            // The byte is signed, so values 0x80 to 0xFF arrive negative and fail the version
            // range check.
            short version = data[0];
            long date = Tools.getLongFromBytesMSB(data, 1, 8);
            return new PadHeader(version, date);
        }
    }
}
