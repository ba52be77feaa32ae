/*
 * Shows a form's HTML in a WebView dialog and relays what the user submits. openVisuDialog reports
 * the view as open, records the form id and calls openVisuTicket. That method loads the form's
 * HTML with its post URL as base and registers the instance as MainActivity.da.curOpenVisu.
 * Dismissing clears that registration and reports the view as closed. Each navigation inside the
 * page goes to MyWebViewClient, which stores the URL on the form and then either closes the dialog
 * or sends a CMD message. The set methods let other code change elements of the loaded page by
 * running JavaScript in it.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnerix.statusandroid.Formulars.Form;
import com.selnerix.statusandroid.Formulars.FormManager;
import com.selnerix.statusandroid.Formulars.Resource;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.util.Locale;

public class DialogVisu {


    public FormManager fm;
    public int count = 1;

    public DialogVisu(FormManager fm){
        this.fm = fm;
    }
    final String mimeType = "text/html";
    final String encoding = "UTF-8";


    WebView webView = null;
    public View v;

    Dialog dialog = null;

    public void openVisuDialog(View v, String id, String openinfo, boolean viewonly) {
        try {
            MainActivity.da.sMessages.sendVisuState(true, fm.getForm(id),openinfo);

            // curID has to be set before openVisuTicket, which reads the field rather than its id
            // parameter for the HTML, the base URL and the dismiss message.
            this.curID = id;
            this.v = v;
            openVisuTicket(v, id);
            MainActivity.da.countDebug = 0;
        } catch (Exception ex) {
            Tools.handleException(ex);
        }

    }

    /**
     * Element id and value go through jsString, so any text ends up inside a quoted literal.
     */
    public void setDiv(String divid, String text) {
        injectJavascript("document.getElementById(" + jsString(divid) + ").innerHTML = " + jsString(text) + ";");
    }

    public void setInput(String divid, String text) {
        injectJavascript("document.getElementById(" + jsString(divid) + ").value=" + jsString(text) + ";");
    }

    public void setBackground(String divid, String text) {
        injectJavascript("document.getElementById(" + jsString(divid) + ").style.background=" + jsString(text) + ";");
    }

    /**
     * The text is inserted as code, not quoted, e.g. "true" or "false".
     */
    public void setChecked(String divid, String text) {
        injectJavascript("document.getElementById(" + jsString(divid) + ").checked=" + text + ";");
    }

    /**
     * The text is appended as a property access or call on the element, e.g. "focus()".
     */
    public void setObject(String divid, String text) {
        injectJavascript("document.getElementById(" + jsString(divid) + ")." + text + ";");
    }

    private static String jsString(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length() + 2);
        sb.append('\'');
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    public void setJavaScript(String js) {
        injectJavascript(js);
    }

    private void injectJavascript(String cmd) {
        // The command is wrapped in a function call inside a javascript: URL; before
        // openVisuTicket has set the WebView it is silently dropped.
        String js = "javascript:(function() { " + cmd + " })()";

        if (webView != null)
            webView.loadUrl(js);

    }

    /**
     * The dialog stays open for inspection in debug mode.
     */
    public void showError(String msg) {

        showMsg(msg);

        if (!MainActivity.da.debugMode)
            dialog.dismiss();
    }

    public void showMsg(String msg) {

        if (msg != null && msg.length() > 0) {

            Tools.showAlertMessage(msg);
        }

    }


    public String curID;

    public void openVisuTicket(final View v, final String id) {
        try {
            dialog = Tools.getDefaultDialog();
            dialog.setContentView(R.layout.dialog_visu);

            webView = dialog.findViewById(R.id.wbView);

            // Replaces any earlier listener with one that ignores updates; it is reset to null on
            // dismissal.
            fm.setOnFormUpdateListener(new FormManager.onFormUpdateListener() {
                @Override
                public void onFormUpdate(Form form, boolean added, boolean removed) {
                }
            });
            webView.setWebViewClient(new MyWebViewClient(fm, id));
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(false);
            webSettings.setLoadWithOverviewMode(false);
            webSettings.setUseWideViewPort(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);

            String postData = fm.getViewHTML(curID);
            webView.loadDataWithBaseURL(fm.getForm(curID).getPostURLString(), postData, mimeType, encoding, "");

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        fm.setOnFormUpdateListener(null);
                        MainActivity.da.sMessages.sendVisuState(false,fm.getForm(curID),"");
                        MainActivity.da.curOpenVisu = null;
                        dialog.dismiss();
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });

            // Registered before showing so other code can reach this dialog through the set
            // methods.
            MainActivity.da.curOpenVisu = this;
            dialog.show();
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }


    private class MyWebViewClient extends WebViewClient {

        FormManager fm;
        String curID;

        public MyWebViewClient(FormManager fm, String id) {
            this.fm = fm;
            curID = id;
        }


        /**
         * Always returns true so the WebView never loads the URL itself. A "dialogcontrol" value
         * of "close" closes the dialog without sending anything; otherwise the form is sent as a
         * CMD message.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {

                fm.getForm(curID).setURL(url);
                String cmd = fm.getForm(curID).getResStr("dialogcontrol");
                if (cmd != null && cmd.equals("close")) {
                    dialog.dismiss();
                } else {

                    for (Resource res : fm.getForm(curID).postparams.getValues()) {
                        if (res.id.startsWith("checkdrummix")) {
                            // Resources whose id starts with "checkdrummix" get their data set to
                            // "checkdrummix", with a message, when a bltio box is used, the
                            // discharge type supports drum rotations and mixing has not reached
                            // its target.
                            if (MainActivity.da.mainSettings.gprof.bltioBox
                                    && MainActivity.da.mainSettings.gprof.dischargeType.supportsDrumRotations()
                                    && !MainActivity.da.mixState.hasReached()) {
                                showMsg(MainActivity.mainActivity.getString(R.string.havetomix));
                                res.data = "checkdrummix";
                            }
                        }
                    }

                    MainActivity.da.sMessages.sendVisuMessage("CMD", fm.getForm(curID), true,"");
                }
                return true;
            } catch (Exception ex) {
                Tools.handleException(ex);
                return true;
            }
        }

    }
}
