/*
 * Prints a bitmap on a paired Bluetooth printer chosen by name, turning pixels into dot rows and
 * sending them as ESC 'V' raster bands or ESC * column bands. print finds the bonded device and
 * dispatches on the profile's printer type to one encoder. All encoders share the static
 * outputStream. Each one tests the stream with an empty write, reconnects through
 * BluetoothConnector when it is missing or broken, and drops it after any exception so the next
 * call reconnects. Progress is published through printState and the outcome through state.
 * printerLeftBorder shifts the image right on the paper.
 */
package com.selnerix.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.SettingsManager;
import com.selnerix.statusandroid.Tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public class Printer {

    /**
     * Shared by every Printer instance and kept open between prints. The encoders reuse it when
     * the empty test write succeeds and set it back to null after any failure, so the next print
     * opens a new connection.
     */
    static OutputStream outputStream = null;
    InputStream inputStream;
    BluetoothServerSocket _serverSocket;
    BluetoothSocket socket;
    /**
     * Set to noprinterconn once a device is found, and changed to printsuccessfull only by an
     * encoder that finishes. A failed send therefore leaves noprinterconn, while printerNotFound
     * marks a missing device or an unmatched printer type.
     */
    public PrinterState state = PrinterState.Unset;
    /**
     * Progress text that is overwritten at each step, so after a failure it shows the last step
     * reached.
     */
    public String printState = "";
    public String ex = "";


    /**
     * Outcome reported through state, which stays Unset until print runs.
     */
    public enum PrinterState
    {
        printerNotFound,
        printsuccessfull,
        printError,
        Unset,
        noprinterconn
    }


    /**
     * Returns true only when the chosen encoder finishes. It returns false when no device matches,
     * when the printer type is not handled, or when an exception occurs, which is passed to
     * Tools.handleException.
     */
    public boolean print(SettingsManager.GlobalProfil ppProf, Bitmap bitmap, BluetoothAdapter blAd)
    {
        try
        {

            printState = "Select device ... ";

            Set<BluetoothDevice> pairedDevices = blAd.getBondedDevices();
            // go through list of paired devices
            BluetoothDevice device = null;
            // The first bonded device whose name matches printerName, ignoring case, is used.
            // Later devices with the same name are never tried.
            for (BluetoothDevice loopDevice : pairedDevices)
            {
                // check for device name
                if (loopDevice.getName().equalsIgnoreCase(ppProf.printerName))
                {
                    device = loopDevice;
                    break;
                }
            }

            final boolean devicefound = device != null;
            if (devicefound)
            {
                // The toast goes through runOnUiThread, so print can run on a background thread
                // while the encoders below block on socket writes and sleeps.
                MainActivity.mainActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Tools.showToast(MainActivity.mainActivity.getString(R.string.startprinting), Toast.LENGTH_LONG);
                    }
                });

                // Provisional value. A finished encoder replaces it with printsuccessfull, but the
                // encoders' catch blocks leave it alone, so a failed send reports noprinterconn.
                state = PrinterState.noprinterconn;

                // There are three encoder families: 24-dot column bands (stern), per-row raster
                // (V) and 50-row banded raster (VFast). Any type not listed falls out of the
                // switch and is reported as printerNotFound below.
                switch (ppProf.printerType)
                {
                    case SeikoDPU:
                    case star:
                    case DefaultPrint:
                        return printESC_stern(device, bitmap, blAd, ppProf); /// 24er
                    case pb51:
                        return printESC_V(device, bitmap, blAd, ppProf);
                    case pb51Fast:
                        return printESC_VFast(device, bitmap, blAd, ppProf);
                    case starfast:
                    case SeikoDPUFast:
                        return printESC_sternFAST(device, bitmap, blAd, ppProf); /// 24er
                }
            }

            // no matching device or unsupported printer type
            printState = "Printer Type not found: " + ppProf.printerName;
            state = PrinterState.printerNotFound;


        } catch (final Exception e) {
            // Exceptions from the device lookup or the toast post end here. The encoders catch
            // their own exceptions and return false.
            Tools.handleException(e);
        }
        return false;
    }

    /**
     * Reads 24 image rows at a time with getPixels, sets a bit only for pixels exactly
     * Color.BLACK, and sends each band as an ESC 'V' header with height 24 followed by the packed
     * bytes in 4096-byte blocks. Unlike printESC_V, it sends no blank feed rows before or after
     * the image.
     */
    protected boolean printESC_VFASTOLD(BluetoothDevice device, Bitmap bitmap, BluetoothAdapter bluetoothAdapter, SettingsManager.GlobalProfil ppProf)
    {


        try
        {
            // An empty write tests whether the stream kept from an earlier print still accepts
            // data. If it throws, the stream is dropped and reopened below.
            if (outputStream != null)
            {
                try { outputStream.write("".getBytes()); } catch (Exception xs) { outputStream = null; }
            }

            if (outputStream == null)
            {
                printState = "Open Bluetooth connector";
                // Any exception while connecting lands in the catch below, which clears the shared
                // stream and returns false.
                BluetoothConnector connector = new BluetoothConnector(device, true, bluetoothAdapter, null);
                Log.d("BlueConn", ">>Client connecting...");
                // Connect to the given device
                BluetoothConnector.BluetoothSocketWrapper bluesock = connector.connect();
                printState = "Bluetooth connected";
                outputStream = bluesock.getOutputStream();
            }
            printState = "Stream Open";
            Log.d("BlueConn", ">>Client connected");
            // Ok try to write to the printer

            int imageHeight = bitmap.getHeight();
            int imageWidth = bitmap.getWidth();
            int printerByteWidth = ppProf.printerType.width;

            printState = "Header sended";
            // The left border is negated, so the scan starts left of the image. With
            // printerLeftBorder 16 it starts at -16, the first 16 dots stay white, and image
            // column 0 lands on dot 16.
            int ppBorders = -ppProf.printerLeftBorder;
            for (int i = 0; i < imageHeight; i += 24)
            {
                int[] data = new int[24 * printerByteWidth];
                bitmap.getPixels(data, 0, imageWidth, 0, i, imageWidth, 24);
                byte[] line = new byte[(data.length / 8)];
                int bitIndex = 0;
                int slen = 0;
                for (int h = i; h < i + 24; h++)
                {
                    int bt = 0;
                    for (int wb = ppBorders; wb < ppProf.printerType.width + ppBorders; ) {
                        if (wb < 0 || h < 0 || wb >= imageWidth || h > i + 24) {
                            wb += 1;
                            wb -= 1;
                        } else {
                            // Only pixels that are exactly Color.BLACK set a bit in this encoder.
                            // Every other colour stays white.
                            if (data[bitIndex] == Color.BLACK) {
                                bt = (byte) (bt | (128 >> (bitIndex & 7)));
                            }
                            bitIndex++;
                        }
                        if ((bitIndex & 7) == 7) {
                            slen = bitIndex >> 3;
                            if (line.length > slen) {
                                line[slen] = (byte) bt;
                                bt = 0;
                            }
                        }

                        wb++;
                    }
                }
                byte[] lineheader = new byte[4];

                // Header bytes are ESC, 'V', then the band height as a high byte and a low byte,
                // here 0 and 24.
                lineheader[0] = 0x1B;
                lineheader[1] = (byte)'V';
                lineheader[2] = 0;
                lineheader[3] = 24;

                outputStream.write(lineheader);

                    sendBigDataBluetooth(outputStream, 4096, line, line.length);
            }

            printState = "Bitmap sended";


            printState = "Bitmap flused";

            Log.d("BlueConn", ">>Client sended");
            // The pause gives the printer time to take in the queued bytes before success is
            // reported. The stream stays open in outputStream for the next print.
            Thread.sleep(500);

            printState = "Client Closed - Seems SuccessfullV";
            Log.d("BlueConn", ">>Client close");
            state = PrinterState.printsuccessfull;
            return true;
        }
        catch (Exception e)
        {
            // Closing and nulling the shared stream makes the next print reconnect instead of
            // reusing a broken link.
            try { outputStream.close(); } catch (Exception xs) { }
            outputStream = null;


            Log.e("BLT Print", "SendFailError", e);
            Tools.handleException(e);

        }
        return false;
    }

    /**
     * Writes the first len bytes of data in slices of at most myblocksize, sleeping 1 ms after
     * each. For len 10000 and blocks of 4096 it writes 4096, 4096 and 1808. It returns false,
     * swallowing the exception, if a write or the sleep throws, and true otherwise. A len of zero
     * or less writes nothing and returns true.
     */
    private boolean sendBigDataBluetooth(OutputStream outputStream, final int myblocksize, byte[] data, int len) {
        try
        {
            // A len larger than the array is clamped, so the copy never reads past its end.
            if (len > data.length)
            {
                len = data.length;
            }

            int startIdx = 0;
            int blocksize = 0;
            while (startIdx < len) {
                blocksize = myblocksize;
                int remain = len - startIdx;
                if (blocksize > remain) {
                    blocksize = remain;
                }
                byte[] myBuf = new byte[blocksize];
                System.arraycopy(data, startIdx, myBuf, 0, myBuf.length);
                // Advancing by the full block size is harmless for the short last slice, because
                // startIdx then passes len and the loop ends.
                startIdx += myblocksize;
                outputStream.write(myBuf);
                Thread.sleep(1);
            }
        }
        catch (Exception ex)
        {
            return false;
        }
        return true;
    }


    /**
     * Sends the image one dot row at a time, each row packed into width/8 bytes with the leftmost
     * dot in the most significant bit. Every 24th row is preceded by an ESC 'V' header giving the
     * height of the group that follows, so the printer receives groups of up to 24 rows. Eight
     * blank rows are fed before and after the image, and the stream is flushed but left open.
     */
    protected boolean printESC_V(BluetoothDevice device, Bitmap bitmap, BluetoothAdapter bluetoothAdapter, SettingsManager.GlobalProfil ppProf)
    {


        try
        {
                if (outputStream != null)
                {
                    // The same empty-write test of the shared stream as in the other encoders.
                    try { outputStream.write("".getBytes()); } catch (Exception xs) { outputStream = null; }
                }

                if (outputStream == null)
                    {
                        printState = "Open Bluetooth connector";
                        BluetoothConnector connector = new BluetoothConnector(device, true, bluetoothAdapter, null);
                        Log.d("BlueConn", ">>Client connecting...");
                        // Connect to the given device
                        BluetoothConnector.BluetoothSocketWrapper bluesock = connector.connect();
                        printState = "Bluetooth connected";
                        outputStream = bluesock.getOutputStream();
                    }
                    printState = "Stream Open";
                    Log.d("BlueConn", ">>Client connected");
                    // Ok try to write to the printer

                    int imageHeight = bitmap.getHeight();
                    // One dot row, reused for every row. Each byte is overwritten when its 8th bit
                    // is reached.
                    byte[] line = new byte[ppProf.printerType.width / 8];
                    byte[] line2 = new byte[ppProf.printerType.width / 8];

                    /// Start print
                    byte[] feedheader = new byte[4];
                    // An ESC 'V' header with height 8, followed by eight all-zero rows, prints 8
                    // blank dot rows as a feed. The same block ends the print.
                    feedheader[0] = 0x1B;
                    feedheader[1] = 0x56;
                    feedheader[2] = 0;
                    feedheader[3] = 8;

                    outputStream.write(feedheader);

                    for (int i = 0; i < 8; i++)
                    {
                        line2 = new byte[ppProf.printerType.width / 8];
                        outputStream.write(line2);
                    }

                    printState = "Header sended";
                    // The same left-border shift as in the other encoders. Positions outside the
                    // bitmap keep their bit clear.
                    int ppBorders = -ppProf.printerLeftBorder;
                    for (int y = 0; y < imageHeight; y++)
                    {
                            int bt = 0;
                            int bitIndex = 0;
                            for (int x = ppBorders; x < ppProf.printerType.width + ppBorders;
                                    x++) {
                                if (x < 0 || y < 0 || x >= bitmap.getWidth() ||
                                        y >= bitmap.getHeight()) {
                                    x++;
                                    x--;
                                } else {
                                    int c = bitmap.getPixel(x, y);
                                    float lum = 0;

                                    // -1 is opaque white (0xFFFFFFFF) and is skipped. Any other
                                    // colour gets a weighted luminance from 0 to 1, and a value
                                    // below 0.8 prints a dot. Pure red gives 0.2126 and prints,
                                    // while grey 220,220,220 gives about 0.86 and stays blank.
                                    if (c != -1) {
                                        int r = Color.red(c);
                                        int g = Color.green(c);
                                        int b = Color.blue(c);
                                        float rDev = r / 255.0F;
                                        float gDev = g / 255.0F;
                                        float bDev = b / 255.0F;
                                        float rs = (rDev * 0.2126F);
                                        float gs = (gDev * 0.7152F);
                                        float bs = (bDev * 0.0722F);
                                        lum = rs + gs + bs;
                                    }
                                    if (c != -1 && lum < 0.8) {
                                        bt = (byte) (bt | (128 >> (bitIndex & 7)));
                                    }
                                }
                                    // A byte is stored after its 8th bit, when bitIndex & 7 == 7. bt is
                                    // then reset for the next byte.
                                    if ((bitIndex & 7) == 7) {
                                        line[bitIndex >> 3] = (byte) bt;
                                        bt = 0;
                                    }
                                // bitIndex also advances for positions outside the bitmap, so
                                // border dots still take their place in the row.
                                bitIndex++;
                            }

                        // A header goes before rows 0, 24, 48 and so on, with height min(24, rows
                        // left). For a 100-row image, the last header, before row 96, says 4.
                        if (y % 24 == 0)
                        {
                            byte[] lineheader = new byte[4];

                            lineheader[0] = 0x1B;
                            lineheader[1] = (byte)'V';
                            // Flushing pushes out the previous group before the next header is
                            // written.
                            outputStream.flush();

                            int height = imageHeight -y;
                            if (height > 24)
                            {
                                height = 24;
                            }

                            // The height goes out high byte first, so 4 becomes 0x00, 0x04.
                            lineheader[2] = (byte) ((height >> 8) & 0xFF);
                            lineheader[3] = (byte) (height & 0xFF);

                            outputStream.write(lineheader);

                            // The row after a header is the first of its group. Rows up to the
                            // next multiple of 24 follow without a header.
                            outputStream.write(line);
                        }
                        else
                            outputStream.write(line);
                    }

                    printState = "Bitmap sended";
                    ///// Stop Print
                    outputStream.write(feedheader);

                    for (int i = 0; i < 8; i++)
                    {
                        line2 = new byte[ppProf.printerType.width / 8];
                        outputStream.write(line2);
                    }


                outputStream.flush();
                printState = "Bitmap flused";

                    Log.d("BlueConn", ">>Client sended");
                    Thread.sleep(500);

                printState = "Client Closed - Seems SuccessfullV";
                    Log.d("BlueConn", ">>Client close");
                    state = PrinterState.printsuccessfull;
                    return true;
            }
            catch (Exception e)
            {
                try { outputStream.close(); } catch (Exception xs) { }
                outputStream = null;

                Log.e("BLT Print", "SendFailError", e);
                Tools.handleException(e);

            }
            return false;
    }


    /**
     * Copies every pixel of a bitmap into an int array once, so per-dot reads in the fast encoders
     * avoid a Bitmap.getPixel call for each dot.
     */
    static class ImageBuffer
    {

        private int width = 0;
        private int height = 0;
        private int pixbuff[] = null;


        public ImageBuffer(Bitmap bitmap)
        {
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            this.pixbuff = new int [this.width * this.height];

            bitmap.getPixels(pixbuff ,0 ,this.width, 0, 0, this.width, this.height);
        }

        /**
         * Returns -1, the same value as opaque white, when x exceeds the width, when y exceeds the
         * height, or when the index runs past the array. Rows at or below the image height
         * therefore read as blank, which printESC_sternFAST relies on for its last band.
         */
        public int getPixel(int x, int y)
        {
            if (x > this.width || y > this.height)
                return -1;

            int idx = x + (y * this.width);
            if (idx >= pixbuff.length)
                return -1;

            return pixbuff[(x + (y * this.width))];
        }

        public int getHeight()
        {
            return this.height;
        }

        public int getWidth()
        {
            return this.width;
        }

    }

    /**
     * Uses the same dot encoding as printESC_V, but groups rows into bands of up to 50. Each band
     * is packed into one buffer and sent as a single ESC 'V' header carrying the band height,
     * followed by its bytes in 4096-byte blocks. Pixels are read from an ImageBuffer copy.
     */
    protected boolean printESC_VFast(BluetoothDevice device, Bitmap bitmap, BluetoothAdapter bluetoothAdapter, SettingsManager.GlobalProfil ppProf)
    {
        try
        {
            if (outputStream != null)
            {
                try { outputStream.write("".getBytes()); } catch (Exception xs) { outputStream = null; }
            }

            if (outputStream == null)
            {
                printState = "Open Bluetooth connector";
                BluetoothConnector connector = new BluetoothConnector(device, true, bluetoothAdapter, null);
                Log.d("BlueConn", ">>Client connecting...");
                // Connect to the given device
                BluetoothConnector.BluetoothSocketWrapper bluesock = connector.connect();
                printState = "Bluetooth connected";
                outputStream = bluesock.getOutputStream();
            }

            // Copying all pixels up front costs width × height ints of memory but makes the
            // per-dot reads in the band loop faster.
            ImageBuffer imageBuffer = new ImageBuffer(bitmap);

            printState = "Stream Open";
            Log.d("BlueConn", ">>Client connected");
            // Ok try to write to the printer

            int imageHeight = imageBuffer.getHeight();
            byte[] line2;

            /// Start print
            byte[] feedheader = new byte[4];
            feedheader[0] = 0x1B;
            feedheader[1] = 0x56;
            feedheader[2] = 0;
            feedheader[3] = 8;


            outputStream.write(feedheader);

            for (int i = 0; i < 8; i++)
            {
                line2 = new byte[ppProf.printerType.width / 8];
                outputStream.write(line2);
            }


            printState = "Header sended";
            int ppBorders = -ppProf.printerLeftBorder;
            // band buffer for up to 50 rows
            byte[] band = new byte[(ppProf.printerType.width / 8) * 50];
            byte bt;
            int bitIndex;
            int heightToRead;
            int y;
            for (int i = 0; i < imageHeight; i += 50)
            {
                // The last band may be shorter: a 120-row image gives bands of 50, 50 and 20 rows.
                if ((i + 50) > imageHeight)
                {
                    heightToRead = imageHeight - i;
                }
                else
                    heightToRead = 50;

                bt = 0;
                // bitIndex keeps counting across all rows of the band. Row r of the band therefore
                // starts at byte r * width/8.
                bitIndex = 0;
                for (y = i; y < i + heightToRead; y++) {
                    for (int x = ppBorders; x < ppProf.printerType.width + ppBorders;
                         x++) {
                        // Positions outside the image stay -1 and leave their bit clear.
                        int c = -1;
                        if (x >= 0 && y >= 0 && x  < imageBuffer.getWidth() &&
                                y < imageBuffer.getHeight()) {
                            c = imageBuffer.getPixel(x, y);
                        }
                        // Exact black skips the luminance math. It would pass the test anyway,
                        // with luminance 0.
                        if (c == Color.BLACK) {
                            bt = (byte) (bt | (128 >> (bitIndex & 7)));
                        } else if (c != -1) {
                            int r = Color.red(c);
                            int g = Color.green(c);
                            int b = Color.blue(c);
                            float rDev = r / 255.0F;
                            float gDev = g / 255.0F;
                            float bDev = b / 255.0F;
                            float rs = (rDev * 0.2126F);
                            float gs = (gDev * 0.7152F);
                            float bs = (bDev * 0.0722F);
                            float lum = rs + gs + bs;
                            if (lum < 0.8) // dark enough by luminance counts as black
                            {
                                bt = (byte) (bt | (128 >> (bitIndex & 7)));
                            }
                        }


                        if ((bitIndex & 7) == 7) {
                            // In a short last band, bytes beyond heightToRead rows keep data from
                            // the previous band, but they are not sent, because the send length
                            // below covers only heightToRead rows.
                            band[bitIndex >> 3] = bt;
                            bt = 0;
                        }
                        bitIndex++;

                    }
                }

                byte[] lineheader = new byte[4];

                lineheader[0] = 0x1B;
                lineheader[1] = (byte)'V';

                int height = heightToRead;
                lineheader[2] = (byte) ((height >> 8) & 0xFF);
                lineheader[3] = (byte) (height & 0xFF);

                outputStream.write(lineheader);

                // Sends exactly width/8 bytes for each row read, for example 960 bytes for a
                // 20-row band at 384 dots.
                sendBigDataBluetooth(outputStream, 4096, band, (ppProf.printerType.width / 8) * heightToRead);
            }


            printState = "Bitmap sended";
            ///// Stop Print
            outputStream.write(feedheader);

            for (int i = 0; i < 8; i++)
            {
                byte[] blankLine = new byte[ppProf.printerType.width / 8];
                outputStream.write(blankLine);
            }


            // The stream is flushed, then the code pauses 500 ms before reporting success. The
            // stream stays open for the next print.
            outputStream.flush();
            printState = "Bitmap flused";

            Log.d("BlueConn", ">>Client sended");
            Thread.sleep(500);

            printState = "Client Closed - Seems SuccessfullV";
            Log.d("BlueConn", ">>Client close");
            state = PrinterState.printsuccessfull;
            return true;
        } catch (Exception e) {
            try {
                outputStream.close();
            } catch (Exception xs) {
            }
            outputStream = null;

            Log.e("BLT Print", "SendFailError", e);
            Tools.handleException(e);

        }
        return false;
    }

/**
 * Prints the image as 24-dot column bands. It first sets the line spacing with ESC 3 24. Then, for
 * each band, it sends ESC * in mode 33 (the 24-dot double-density mode) with the column count, the
 * column bytes and a newline. Any pixel other than -1 (opaque white) prints a dot, with no
 * luminance test. Pixels come from an ImageBuffer copy, and a socket opened by this call is closed
 * at the end.
 */
protected boolean printESC_sternFAST(BluetoothDevice device, Bitmap bitmap, BluetoothAdapter bluetoothAdapter, SettingsManager.GlobalProfil ppProf)
{
                printState = "Open Bluetooth connector";
                try
                {
                    if (outputStream != null)
                    {
                         try { outputStream.write("".getBytes()); } catch (Exception xs) { outputStream = null; }
                    }
                    BluetoothConnector connector;
                    BluetoothConnector.BluetoothSocketWrapper bluesock = null;
                        // bluesock stays null when the shared stream is reused, and that decides
                        // whether a socket is closed at the end.
                        if (outputStream == null)
                        {
                            connector = new BluetoothConnector(device, true, bluetoothAdapter, null);
                            // Connect to the given device
                            bluesock = connector.connect();
                            printState = "Bluetooth connected";
                            outputStream = bluesock.getOutputStream();
                            printState = "Stream Open";
                        }
                            outputStream.write("\n".getBytes());
                            byte[] command = new byte[3];
                            command[0] = 0x1B;
                            command[1] = 0x33;
                            command[2] = 0x18;
                            outputStream.write(command);


                            printState = "Header sended";
                            int ppBorders = -ppProf.printerLeftBorder;
                            ImageBuffer imageBuffer = new ImageBuffer(bitmap);
                            // 2496 bytes hold at most 832 columns of 3 bytes. The loop below stops
                            // at width*3 or 2495, whichever is smaller.
                            byte[] band = new byte[2496];
                            int len = 0;
                            // Each pass encodes one 24-dot-high band in ESC * column format; rows
                            // below the image read as white (-1) in the last band.
                            for (int ichunk = 0; ichunk < imageBuffer.getHeight(); ichunk += 24)
                            {
                                // -1 means no non-zero byte has been seen yet in this band.
                                len = -1;

                                // 3 bytes per column cover the 24 dot stripe
                                for (int i = 0; (i < ppProf.printerType.width * 3) && (i < 2495); i++)
                                {
                                    // band is reused for every band, so each byte is cleared
                                    // before its bits are set.
                                    band[i] = 0;

                                    for (int i_y = 0; i_y < 8; i_y++)
                                    {
                                        // Byte i holds column i/3, shifted by the border, and the
                                        // 8 rows starting at ichunk + (i%3)*8, with the top row in
                                        // the most significant bit. For example, i = 4 covers
                                        // column 1, rows ichunk+8 to ichunk+15.
                                        if (	(i / 3) + ppBorders >= 0 &&(i / 3) + ppBorders < imageBuffer.getWidth() &&  imageBuffer.getPixel((i / 3) + ppBorders, ichunk + i_y + ((i % 3) << 3)) != -1)
                                        {
                                            band[i] |= 128 >> i_y;
                                        }
                                    }

                                    // len tracks the last non-zero byte, so trailing blank columns
                                    // are not sent.
                                    if (band[i] != 0)
                                    {
                                        len = i;
                                    }
                                }

                                // Turns the last byte index into a column count. A last non-zero
                                // byte of 299 gives (299+3)/3 = 100 columns, and an all-blank band
                                // (-1) gives 0.
                                len+=3;
                                len = len / 3;
                                command = new byte[5];
                                command[0] =  0x1B;
                                command[1] =  0x2A;
                                command[2] =  0x21;
                                // The column count goes out low byte then high byte, so 300
                                // columns become 0x2C, 0x01.
                                command[3] =  (byte)(len &0xFF);
                                command[4] =  (byte)(len >> 8);

                                outputStream.write(command);

                                // Only the len columns, 3 bytes each, are sent. The rest of band
                                // is ignored.
                                sendBigDataBluetooth(outputStream, 4096, band, len * 3);

                                // The newline prints the band and advances the paper by the line
                                // spacing set above.
                                outputStream.write("\n".getBytes());
                                outputStream.flush();
                            }

                            printState = "Bitmap sended";


                    outputStream.write("\n".getBytes());





                        outputStream.flush();
                        printState = "Bitmap flused";


                        // A stream kept open by an earlier print has no socket here.
                        Thread.sleep(500);
                        if (bluesock != null)
                            bluesock.close();

                        printState = "Client Closed - Seems Successfull";
                        Log.d("BlueConn", ">>Client close");
                        state = PrinterState.printsuccessfull;
                        return true;
                }
                catch (Exception e)
                {
                    try { outputStream.close(); } catch (Exception xs) { }
                    outputStream = null;

                    Log.e("BLT Print", "SendFailError", e);
                    Tools.handleException(e);
                }
                return false;
    }


    /**
     * Uses the same 24-dot column encoding as printESC_sternFAST, but reads pixels straight from
     * the Bitmap with an explicit row check. Each band's columns are written in 100-byte slices,
     * with a pause after each slice.
     */
    protected boolean printESC_stern(BluetoothDevice device, Bitmap bitmap, BluetoothAdapter bluetoothAdapter, SettingsManager.GlobalProfil ppProf)
    {
            printState = "Open Bluetooth connector";
        try
        {
                BluetoothConnector.BluetoothSocketWrapper bluesock = null;
                if (outputStream != null)
                    {
                        try { outputStream.write("".getBytes()); } catch (Exception xs) { outputStream = null; }
                    }
                    if (outputStream == null)
                    {
                        BluetoothConnector connector = new BluetoothConnector(device, true, bluetoothAdapter, null);
                        // Connect to the given device
                        bluesock = connector.connect();
                        printState = "Bluetooth connected";
                        outputStream = bluesock.getOutputStream();
                        printState = "Stream Open";
                    }

                    outputStream.write("\n".getBytes());
                    byte[] command = new byte[3];
                    command[0] = 0x1B;
                    command[1] = 0x33;
                    command[2] = 0x18;
                    outputStream.write(command);


                    printState = "Header sended";
                    int ppBorders = -ppProf.printerLeftBorder;


                    // Bands start at multiples of 24 below the height; rows of the last band below
                    // the image stay blank.
                    int imageHeight = bitmap.getHeight();
                    // Same 2496-byte band buffer and column limit as in printESC_sternFAST.
                    byte[] band = new byte[2496];

                    for (int ichunk = 0; ichunk < imageHeight; ichunk += 24)
                    {
                        int len = -1;

                        for (int i = 0; (i < ppProf.printerType.width * 3) && (i < 2495); i++)
                        {
                            band[i] = 0;

                            for (int i_y = 0; i_y < 8; i_y++)
                            {

                                // The column and row checks keep Bitmap.getPixel inside the
                                // bitmap, since it throws for coordinates outside it.
                                if (	(i / 3) + ppBorders >= 0 &&(i / 3) + ppBorders < bitmap.getWidth() && ichunk + i_y + ((i % 3) << 3) < imageHeight &&  bitmap.getPixel((i / 3) + ppBorders, ichunk + i_y + ((i % 3) << 3)) != -1)
                                {
                                    band[i] |= 128 >> i_y;
                                }
                            }

                            if (band[i] != 0)
                            {
                                len = i;
                            }
                        }

                        len += 3;
                        len = len / 3;
                        command = new byte[5];
                        command[0] =  0x1B;
                        command[1] =  0x2A;
                        command[2] =  0x21;
                        command[3] =  (byte)(len &0xFF);
                        command[4] =  (byte)(len >> 8);

                        outputStream.write(command);


                        // send in small blocks with a pause between them
                        int myblocksize = 100;
                        int startIdx = 0;
                        int blocksize = 0;
                        // A band of 100 columns gives 300 bytes, written as three 100-byte slices.
                        // A blank band writes none.
                        int byteCount = len * 3;

                        while (startIdx < byteCount) {
                            blocksize = myblocksize;
                            int remain = byteCount - startIdx;
                            if (blocksize > remain) {
                                blocksize = remain;
                            }

                            // Writes straight from band with an offset, so no slice is copied.
                            outputStream.write(band, startIdx, blocksize);

                            Tools.threadSleep(20);
                            // Stepping by the fixed 100 instead of blocksize is harmless, because
                            // a short slice is always the last one.
                            startIdx += 100;

                        }

                        outputStream.write("\n".getBytes());
                        outputStream.flush();

                    }

                    printState = "Bitmap sended";


            outputStream.write("\n".getBytes());
                    outputStream.flush();
                    printState = "Bitmap flused";


                    // The pause gives the printer time to take in the queued data before the
                    // socket is closed. A stream kept open by an earlier print has no socket here.
                    Thread.sleep(500);
                    if (bluesock != null)
                        bluesock.close();

                    printState = "Client Closed - Seems Successfull";
                    Log.d("BlueConn", ">>Client close");
                    state = PrinterState.printsuccessfull;
                    return true;
            } catch (Exception e) {
                try {
                    outputStream.close();
                } catch (Exception xs) {
                }
                outputStream = null;


                Log.e("BLT Print", "SendFailError", e);
                Tools.handleException(e);
            }
        return false;
    }
}
