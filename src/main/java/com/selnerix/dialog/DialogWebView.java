/*
 * Shows a web page or an HTML string inside a dialog and keeps at most one such dialog in the
 * static lastDialogWebView. getDialog closes the previous instance before handing out a new one,
 * and openWebView then builds the dialog and its WebView. Each navigation inside the view goes
 * through shouldOverrideUrlLoading, which blocks it, lets handleUrlChange consume special links,
 * or lets the WebView load normally. A certificate error either proceeds at once or raises an
 * alert whose buttons proceed with or cancel the pending load. Downloads are handed to the system
 * DownloadManager, and dismissing the dialog destroys its WebView.
 */
package com.selnerix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnerix.statusandroid.Formulars;
import com.selnerix.statusandroid.Logging;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dialog with an own webview
 * 
 */
public class DialogWebView {
    /**
     * Set to the newest instance by getDialog; the certificate-error alert reads its Url and
     * dismisses its dialog through this reference.
     */
    static DialogWebView lastDialogWebView = null;

    /**
     * Created in openWebView and null until then, which close tolerates by checking before
     * dismissing.
     */
    Dialog dialog = null;

    /**
     * Destroyed by the dismiss listener, so each openWebView call has to create a fresh one.
     */
    WebView webV = null;

    /**
     * Read on every navigation request, so changing it after openWebView still takes effect; false
     * blocks all link navigation inside the view.
     */
    boolean allowUrlChange = true;

    /**
     * The url passed to openWebView, stored even when HTML is loaded instead; compared with the
     * failing URL of certificate errors.
     */
    public String Url = "";

    /**
     * create a new dialog
     * 
     */
    private DialogWebView() {

    }

    /**
     * Get the dialog-object
     * 
     */
    public static DialogWebView getDialog() {
        // Exceptions from closing the old dialog are handled here, so a new instance is still
        // created and stored.
        try {
            if (lastDialogWebView != null)
                lastDialogWebView.close();
        } catch (Exception e) {
            Tools.handleException(e);
        }

        lastDialogWebView = new DialogWebView();
        return lastDialogWebView;
    }

    /**
     * Close the actually opened webviewdialog
     * 
     */
    public void close() {
        try {
            // Dismissing fires the listener set in openWebView, which destroys the WebView.
            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    /**
     * open the webviewdialog
     * 
     */
    public void openWebView(String url, String htmlCode) {
        try {
            // Each call builds a new dialog and WebView, so the same instance can be opened again
            // after close.
            dialog = Tools.getDefaultDialog();

            dialog.setContentView(R.layout.dialog_webview);

            webV = (WebView) dialog.findViewById(R.id.wbUniversalWebview);
            // Zoom, wide viewport and overview mode let desktop-width pages fit the dialog and be
            // zoomed; JavaScript and DOM storage are enabled for the loaded pages.
            webV.getSettings().setSupportZoom(true);
            webV.getSettings().setJavaScriptEnabled(true);
            webV.getSettings().setBuiltInZoomControls(true);
            webV.getSettings().setUseWideViewPort(true);
            webV.getSettings().setLoadWithOverviewMode(true);
            webV.getSettings().setDomStorageEnabled(true);

            Url = url;

            // remove session cookies
            CookieManager.getInstance().removeSessionCookies(null);

            // downloads from webview
            webV.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                        String contentDisposition, String mimeType,
                        long contentLength) {
                    // The system DownloadManager fetches the file in the background and shows a
                    // notification that stays visible after completion.
                    DownloadManager manager = (DownloadManager) MainActivity.mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    manager.enqueue(request);
                }
            });

            webV.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view,
                        final SslErrorHandler handler, SslError error) {
                    try {
                        // When Tools.ignoreSSLIssues() is true the load proceeds with no prompt;
                        // otherwise the primary error picks the alert text, e.g. SSL_EXPIRED gives
                        // "The certificate has expired.", and any other code keeps the generic
                        // message.
                        if (Tools.ignoreSSLIssues())
                            handler.proceed();
                        else {
                            String message = "SSL Certificate error.";
                            switch (error.getPrimaryError()) {
                            case SslError.SSL_EXPIRED:
                                message = "The certificate has expired.";
                                break;
                            case SslError.SSL_IDMISMATCH:
                                message = "The certificate Hostname mismatch.";
                                break;
                            case SslError.SSL_NOTYETVALID:
                                message = "The certificate is not yet valid.";
                                break;
                            case SslError.SSL_UNTRUSTED:
                                message = "The certificate authority is not trusted.";
                                break;
                            default:
                                break;
                            }

                            // The full error is logged before the alert is built, so its details
                            // are kept whichever button is chosen.
                            MainActivity.mainActivity.logData(true,
                                    error.toString(), Logging.LogPrior.ALLWAYS);

                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    MainActivity.mainActivity);
                            builder.setTitle(MainActivity.mainActivity.getString(R.string.errorloadingsite));
                            builder.setMessage(message);

                            // in debug mode you can continue
                            if (MainActivity.da.debugMode)
                                builder.setPositiveButton(
                                        "Continue",
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Proceeding resumes loading the page despite the
                                                // certificate error.
                                                try {
                                                    handler.proceed();
                                                } catch (Exception e) {
                                                    Tools.handleException(e);
                                                }
                                            }
                                        });

                            // The neutral button appears only when the failing URL differs from
                            // the URL the dialog was opened with; it cancels just that load and
                            // leaves the web dialog open.
                            if (lastDialogWebView != null
                                    && !lastDialogWebView.Url.equals(error
                                            .getUrl()))
                                builder.setNeutralButton(
                                        MainActivity.mainActivity.getString(R.string.continuetext),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                try {
                                                    handler.cancel();
                                                } catch (Exception e) {
                                                    Tools.handleException(e);
                                                }
                                            }
                                        });

                            builder.setNegativeButton(
                                    MainActivity.mainActivity.getString(R.string.cancel),
                                    new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            try {
                                                // Cancelling the load and then dismissing the web
                                                // dialog ends the whole session, and the dismiss
                                                // also destroys the WebView.
                                                handler.cancel();
                                                if (lastDialogWebView != null)
                                                    lastDialogWebView.dialog.dismiss();
                                            } catch (Exception e) {
                                                Tools.handleException(e);
                                            }
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                            Tools.setDefaultDialogStyle(alert);
                        }
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true tells the WebView the request is handled, so the current page
                    // stays.
                    if (!allowUrlChange)
                        return true;

                    // Links consumed by handleUrlChange are not loaded; everything else falls back
                    // to the default WebViewClient behaviour.
                    if (handleUrlChange(url))
                        return true;
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
            // Strings shorter than 10 characters, including null and empty, count as no HTML and
            // url is loaded instead; HTML gets a local base URL so its relative links resolve
            // against it.
            if ((htmlCode!=null)&&(htmlCode.length()>=10))
            {
                webV.loadDataWithBaseURL("http://127.0.0.1/", htmlCode, "text/html", "UTF-8", "");
                // The color int has alpha 0, so this makes the WebView background transparent.
                webV.setBackgroundColor(0xFFFFFF);
            }
            else
                webV.loadUrl(url);

            // Destroying the WebView on dismiss covers every way the dialog closes: close, the
            // alert's cancel button or the user.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        webV.destroy();
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }
                }
            });

            dialog.show();
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    /**
     * If a url change was recognized, perform special actions
     */
    private boolean handleUrlChange(String url) {
        // Empty URLs are left to normal loading.
        if (Tools.isEmpty(url))
            return false;

        boolean hasHandled = false;
        // The non-short-circuit |= runs both handlers for every URL, so SumupActivity.openSumup is
        // called even after the ticket handler consumed it; true from either blocks the load.
        hasHandled |= handleDelticketUrl(url);
        hasHandled |= com.selnerix.utils.SumupActivity.openSumup(url);
        return hasHandled;
    }

    /**
     * Go to the delticket if the Url matches
     */
    private boolean handleDelticketUrl(String url) {
        // Only URLs containing /Deltickets/Index are intercepted; if either query parameter is
        // missing, the page also loads normally.
        if (!url.contains("/Deltickets/Index"))
            return false;

        // expects the query parameters Show_Orderno and Show_Taskno
        try {
            URL u = new URL(url);
            Map<String, String> query = splitQuery(u);

            if (!query.containsKey("Show_Orderno"))
                return false;
            if (!query.containsKey("Show_Taskno"))
                return false;

            // For example ...?Show_Orderno=12&Show_Taskno=3 yields orderNo 12 and taskNo 3; values
            // that don't parse use the 0 passed as fallback.
            long orderNo = Tools.tryLongParse(query.get("Show_Orderno"), 0L);
            int taskNo = Tools.tryIntParse(query.get("Show_Taskno"), 0);
            ArrayList<Formulars.Form> forms = MainActivity.da.fm.getForms(orderNo,
                    taskNo);
            // The web dialog is closed in both branches; the ticket dialog opens only when exactly
            // one form matches, so zero or several matches just close it.
            if (forms.size() == 1) {
                close();
                DialogDelTicket.getNewDialog(forms.get(0)).openDelTicketDialog(false);
            } else {
                close();
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }
        // Also reached after an exception, so a matching path with both parameters is consumed
        // even if parsing or opening the ticket fails.
        return true;
    }

    /**
     * If false is given, the url will not be changed and it would be cancelled
     * 
     */
    public void setAllowUrlChange(boolean allowUrlChange) {
        this.allowUrlChange = allowUrlChange;
    }

    /**
     * Split query/parameters of an URL, returns a map with parameter and value
     */
    public static Map<String, String> splitQuery(URL url)
            throws UnsupportedEncodingException {
        // LinkedHashMap keeps parameters in order of first appearance; a repeated name keeps its
        // position but takes the last value.
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if (query == null)
            return query_pairs;
        // Example: a=1&b&a=x%20y gives {a=x y, b=}; a pair without '=' gets an empty value, and
        // only the first '=' splits, so k=a=b maps k to a=b.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            if (!pair.contains("="))
                pair += "=";
            int idx = pair.indexOf("=");
            query_pairs.put(
                    URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                    URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }
}
