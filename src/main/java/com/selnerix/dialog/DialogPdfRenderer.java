/*
 * Shows a PDF inside a dialog one page at a time, with previous, next and open-externally buttons.
 * open treats its argument as one of three things: a local path or asset name, the URL fetched
 * last time, or a new URL. A new URL goes through the DownloadFile task, which writes to one fixed
 * file and then calls openFile on success or close on cancel or error. openFile must set up
 * mPdfRenderer through openRenderer before showPage, updateUi and getPageCount use it. showPage
 * renders one page into a bitmap and shows it as an embedded image in the WebView. The static
 * lastDownloadedUrl is shared by all instances, so reopening the same URL reuses the file instead
 * of downloading again.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Serves as the click listener for all three buttons; each open call sets up its own dialog and
 * renderer on this instance.
 */
public class DialogPdfRenderer implements View.OnClickListener {

    /**
     * Key string for saving the state of current page index.
     */
    private static final String STATE_CURRENT_PAGE_INDEX = "current_page_index";

    /**
     * File descriptor of the PDF.
     */
    private ParcelFileDescriptor mFileDescriptor;

    /**
     * {@link PdfRenderer} to render the PDF.
     */
    private PdfRenderer mPdfRenderer;

    /**
     * Page that is currently shown on the screen.
     */
    private PdfRenderer.Page mCurrentPage;

    /**
     * {@link ImageView} that shows a PDF page as a {@link Bitmap}
     */
    private ImageView mImageView;

    /**
     * {@link Button} to move to the previous page.
     */
    private Button mButtonPrevious;
    /**
     * The display target used by showPage; each page is loaded into it as HTML.
     */
    private WebView mWebView;

    /**
     * {@link Button} to move to the next page.
     */
    private Button mButtonNext;
    
    /**
     * Passes the original Url, not the local file, to Tools.openExternPdf.
     */
    private Button mButtonOpenExtern;

    /**
     * PDF page index
     */
    private int mPageIndex;
    
    public WebView webV = null;

    /**
     * Created in open; close cancels it, so close is only usable after open has run.
     */
    Dialog dialog; 

    /**
     * The path the renderer opens; open replaces the default with the argument or with the
     * download target.
     */
    private String fileName ="sample.pdf";
    /**
     * The argument to open as given, kept for the external viewer.
     */
    private String Url = "";

    /**
     * Sets up the dialog and buttons, shows it, and then either renders at once or starts a
     * download that renders when it finishes.
     */
    public void open(final String url) {
        try {
            Url = url;
            
            dialog = Tools.getDefaultDialog();

            // Put layout in a dialog
            dialog.setContentView(R.layout.dialog_pdf_renderer_basic);

            mWebView = (WebView) dialog.findViewById(R.id.wbUniversalWebview);

            // Bind button click events
            mButtonPrevious = (Button) dialog.findViewById(R.id.previous);
            mButtonNext = (Button) dialog.findViewById(R.id.next);
            mButtonOpenExtern = (Button) dialog.findViewById(R.id.openextern);
            mButtonPrevious.setOnClickListener(this);
            mButtonNext.setOnClickListener(this);
            mButtonOpenExtern.setOnClickListener(this);

            // Every open starts at the first page.
            mPageIndex = 0;

            dialog.show();
            
            // Treated as local when the path exists or does not start with http, which also covers
            // asset names that openRenderer copies out first. A string starting with https that
            // names no existing file goes to the download branch.
            if(new File(url).exists() || !url.startsWith("http")) {
                fileName = url;
                openFile();
            } else {
                // Every download goes to the same file, so a later URL overwrites the earlier one;
                // the file is reused only when the URL equals lastDownloadedUrl.
                fileName = Tools.getSimmaFile("DialogPdfRenderer.pdf").getAbsolutePath();
                if(!url.equals(lastDownloadedUrl))
                    new DownloadFile().execute(url, fileName);
                else
                    openFile();
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }

    }

    /**
     * Exceptions from either step go to Tools.handleException, leaving the dialog open without a
     * page.
     */
    private void openFile() {
        try {

            openRenderer(MainActivity.mainActivity);

            showPage(mPageIndex);

        } catch (Exception e) {
            Tools.handleException(e);
        }
    }


    /**
     * Sets up a {@link PdfRenderer} and related resources.
     */
    private void openRenderer(Context context) {
        // When fileName is not an existing file, it is read as an asset name and copied to a File
        // built from that same name before opening.
        try {
            File tmpFile = new File(fileName);
            if (!tmpFile.exists()) {
                // pdfRenderer cannot handle the asset directly,
                // so extract it into a file first.
                InputStream asset = context.getAssets().open(fileName);
                FileOutputStream output = new FileOutputStream(tmpFile);

                // Copies in 1024-byte chunks until read returns -1.
                final byte[] buffer = new byte[1024];
                int size;
                while ((size = asset.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
                asset.close();
                output.close();
            }
            // PdfRenderer needs a seekable read-only descriptor rather than a stream, so the file
            // is opened this way.
            mFileDescriptor = ParcelFileDescriptor.open(tmpFile, ParcelFileDescriptor.MODE_READ_ONLY);

            // This is the PdfRenderer we use to render the PDF.
            if (mFileDescriptor != null) {
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
            } else {
		    // Without a descriptor there is nothing to render, so the viewer is shut.
		    close();
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    /**
     * Closes the {@link PdfRenderer} and related resources.
     *
     */
    private void closeRenderer() {
        // Closes page, then renderer, then descriptor, because PdfRenderer refuses to close while
        // a page is still open.
        try {
            if (mCurrentPage != null) {
                mCurrentPage.close();
            }
            if (mPdfRenderer != null) {
                mPdfRenderer.close();
            }
            if (mFileDescriptor != null) {
                mFileDescriptor.close();
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }



    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param index The page index.
     */
    private void showPage(int index) {
        // An index at or beyond the page count is ignored. The buttons keep the index in range
        // because updateUi disables them at either end.
        try {
            if (mPdfRenderer.getPageCount() <= index) {
                return;
            }

            // Close the current page before opening another one.
            if (mCurrentPage != null) {
                mCurrentPage.close();
            }

            // Use `openPage` to open a specific page in PDF.
            mCurrentPage = mPdfRenderer.openPage(index);

            // Important: the destination bitmap must be ARGB (not RGB).
            Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth()*2, mCurrentPage.getHeight()*2, Bitmap.Config.ARGB_8888);

            // Here, we render the page onto the Bitmap.
            // To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
            // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
            mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Display the page
            if (mImageView!=null)
                mImageView.setImageBitmap(bitmap);

            //Workaround: DIsplaying PDF content via WebView
            if (mWebView!=null) {
                String imgTag="";

                ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();

                // Fallback caps, kept if the display metrics cannot be read; otherwise each cap is
                // 1.5 times the screen size in that direction.
                int maxWidth = 4000;
                int maxHeight = 3000;
                try {
                    maxWidth = (int)(MainActivity.mainActivity.getResources().getDisplayMetrics().widthPixels * 1.5);
                    maxHeight = (int)(MainActivity.mainActivity.getResources().getDisplayMetrics().heightPixels * 1.5);
                } catch (Exception e) {
                    Tools.handleException(e);
                }

                int width = bitmap.getWidth(), height =  bitmap.getHeight();
                // For a portrait page against landscape caps, the caps are swapped so that the
                // longer side gets the larger cap.
                if(width<height && maxHeight<maxWidth) {
                   int temp = maxHeight;
                    maxHeight  = maxWidth;
                    maxWidth = temp;
                }
                // Scales by width, then by height, keeping the aspect ratio. For example, a
                // 1190x1684 bitmap on an 800x480 screen has caps 1200x720, swapped to 720x1200.
                // Width 1190 exceeds 720, so height becomes 1684*720/1190 = 1018 and width 720;
                // 1018 is under 1200, so the result is 720x1018.
                if(width > maxWidth){
                    height = (int) (height * (maxWidth*1.0 / width));
                    width = maxWidth;
                }
                if(height > maxHeight){
                    width = (int) (width * (maxHeight*1.0 / height));
                    height = maxHeight;
                }
	    // Scales without filtering to the computed size.
	    Bitmap bit = Bitmap.createScaledBitmap(bitmap,  width, height, false);
                
                // From API 30 lossless WebP is used, and PNG before that; both are lossless, so
                // the page pixels are unchanged.
                if (Build.VERSION.SDK_INT >= 30) {
                    bit.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 50, byteArrayBitmapStream);
                }
                else {
                    bit.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                }
                byte[] backToBytes = byteArrayBitmapStream.toByteArray();
                   // Embeds the compressed image as base64 in a data URI, so the WebView needs no
                   // file access to show it.
                   imgTag = "<img src=\"data:image/jpg;base64," + new String(Tools.encodeB64(backToBytes)) + "\"></img>";
                String data = "<html><body><center>" + imgTag + "</center></body></html>";
                // Zoom, wide viewport and overview mode let the page first fit the screen width
                // while the user can still pinch into the larger image.
                mWebView.getSettings().setSupportZoom(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setBuiltInZoomControls(true);

                mWebView.getSettings().setUseWideViewPort(true);
                mWebView.getSettings().setLoadWithOverviewMode(true);

                mWebView.loadDataWithBaseURL("http://127.0.0.1/", data, "text/html", "UTF-8", "");
                mWebView.setBackgroundColor(Color.WHITE);
            }

            // Button states change only after a page has opened; an exception before this point
            // leaves them as they were.
            updateUi();
        } catch (Exception e) {
            Tools.handleException(e);
        }

    }
    /**
     * Releases the renderer resources and then cancels the dialog; the download task also calls it
     * on cancel or failure.
     */
    public void close() {
        closeRenderer();
        dialog.cancel();
    }
    /**
     * Updates the state of 2 control buttons in response to the current page index.
     */
    private void updateUi() {
        // Previous is disabled on page 0 and next on the last page; with 3 pages, index 2 disables
        // next because 3 < 3 is false.
        int index = mCurrentPage.getIndex();
        int pageCount = mPdfRenderer.getPageCount();
        mButtonPrevious.setEnabled(index != 0);
        mButtonNext.setEnabled(index + 1 < pageCount);
    }


    /**
     * Gets the number of pages in the PDF.
     *
     * @return The number of pages.
     */
    public int getPageCount() {
        // Needs openRenderer to have succeeded first.
        return mPdfRenderer.getPageCount();
    }

    @Override
    public void onClick(View view) {
        try {
            // The page buttons move relative to the page currently open, not to mPageIndex.
            switch (view.getId()) {
                case R.id.previous: {
                    // Move to the previous page
                    showPage(mCurrentPage.getIndex() - 1);
                    break;
                }
                case R.id.next: {
                    // Move to the next page
                    showPage(mCurrentPage.getIndex() + 1);
                    break;
                }
                case R.id.openextern: {
                    // Open the PDF in an external viewer
                    Tools.openExternPdf(Url);
                    break;
                }
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    //<editor-fold desc="Downloader">

    static String lastDownloadedUrl = "";

    /**
     * Takes the URL and then the target path, and returns the path on success or null on cancel or
     * failure; onPostExecute runs on the UI thread to act on the result.
     */
    private class DownloadFile extends AsyncTask<String, Void, String>{

        String filepath = null;
        String url = null;
        /**
         * Created along with the task; setCancelable(false) makes its button the only way to
         * cancel, and that button sets the flag that doInBackground polls.
         */
        ProgressDialog pd = new ProgressDialog(MainActivity.mainActivity);
        boolean cancel = false;

        protected void onPreExecute(){
            pd.setCancelable(false);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, MainActivity.mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        cancel = true;
                        pd.dismiss();
                    }
                    catch (Exception e)
                    {
                        Tools.handleException(e);
                    }
                }
            });
            pd.setMessage(MainActivity.mainActivity.getString(R.string.pleasewait));
            pd.show();
            pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            }
            );
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            // With fewer than two arguments filepath stays null, so onPostExecute opens nothing.
            if(f_url.length<2)
                return "";
                int count;
                this.url = f_url[0];
                this.filepath = f_url[1];
                try {

                    SSLSocketFactory sslFactory = null;
                    // A custom socket factory is built only when Tools.ignoreSSLIssues returns
                    // true; otherwise connections keep the platform default.
                    if (Tools.ignoreSSLIssues()) {
                        // A trust manager that still checks the chain against the certificates
                        // the device trusts, so no other server can stand in for the real one
                        TrustManager[] checkingTrust = new TrustManager[]{
                                new X509TrustManager() {
                                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                        return null;
                                    }

                                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                                    }

                                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                                        try {
                                            // Builds the platform's default trust manager on every
                                            // check and delegates to it; any setup failure is
                                            // wrapped as a CertificateException, so the handshake
                                            // fails.
                                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                            tmf.init((KeyStore) null);
                                            ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(certs, authType);
                                        } catch (GeneralSecurityException e) {
                                            throw new CertificateException(e);
                                        }
                                    }
                                }
                        };

                        // Use this trust manager for the connections of this download
                        SSLContext sc = SSLContext.getInstance("TLS");
                        sc.init(null, checkingTrust, new java.security.SecureRandom());
                        sslFactory = sc.getSocketFactory();
                    }

                    URL url = new URL(f_url[0]);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    // Applied to the first connection and to each connection opened for a
                    // redirect.
                    applySocketFactory(conn, sslFactory);
                    conn.setReadTimeout(60000);
                    conn.setConnectTimeout(60000);

                    // HttpURLConnection does not follow redirects that switch protocol, so 301 and
                    // 302 responses are followed here. Each one opens a new connection to the
                    // Location header until some other status arrives.
                    boolean redir = false;
                    do {
                        redir = false;
                        int status = conn.getResponseCode();
                        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                || status == HttpURLConnection.HTTP_MOVED_PERM) {
                            redir = true;
                            String newUrl = conn.getHeaderField("Location");
                            url = new URL(newUrl);
                            conn = (HttpURLConnection) url.openConnection();
                            applySocketFactory(conn, sslFactory);
                            conn.setReadTimeout(60000);
                            conn.setConnectTimeout(60000);

                        }
                    } while (redir);

                    conn.connect();

                    // download the file; both streams are closed however the copy ends
                    try (InputStream input = new BufferedInputStream(conn.getInputStream());
                         OutputStream output = new FileOutputStream(this.filepath)) {

                        byte data[] = new byte[1024];

                        // The cancel flag is checked after each 1024-byte write, so a cancel stops
                        // within one chunk and leaves a partial file that onPostExecute never
                        // opens.
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                            if(cancel)
                            {
                                return null;
                            }
                        }
                        output.flush();
                    }
                } catch (Exception e) {
                    // Any failure sets cancel, so onPostExecute closes the viewer instead of
                    // opening a missing or partial file.
                    Tools.handleException(e);
                    cancel = true;
                    return null;
                }
            return this.filepath;
        }

        /**
         * Only HTTPS connections take the factory; plain HTTP connections are left as they are.
         */
        private void applySocketFactory(HttpURLConnection conn, SSLSocketFactory sslFactory) {
            if (sslFactory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);
            }
        }

        @Override
        protected void onPostExecute(String file){
            try
            {
                // The progress dialog is closed first in every case. lastDownloadedUrl is recorded
                // only after a full download, which lets open skip the next download of the same
                // URL.
                pd.cancel();
                if(cancel)
                {
                    close();
                    return;
                }
                if(filepath!=null) {
                    lastDownloadedUrl = url;
                    openFile();
                }
            }
            catch (Exception e)
            {
                Tools.handleException(e);
            }
        }
    }
    //</editor-fold>
}
