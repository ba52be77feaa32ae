/*
 * Manages one "please wait" progress dialog with a cancel button. showWaitDialog creates and shows
 * a new dialog unless the current one is still showing, cancleWaitDialog dismisses it, and
 * isShowing reports its state. Cancelable is read only when a dialog is created, so it must be set
 * before showWaitDialog.
 */
package com.selnerix.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

public class DialogWait {

    private ProgressDialog wdiag = null;
    public boolean Cancelable = false;



    public void showWaitDialog() {
        try {
            // A dialog still on screen is reused instead of stacking a second one.
            if (wdiag != null && wdiag.isShowing()) return;


            wdiag = new ProgressDialog(MainActivity.mainActivity);
            wdiag.setMessage(MainActivity.mainActivity.getString(R.string.pleasewait));
            wdiag.setCancelable(Cancelable);
            // The cancel button dismisses the dialog whatever Cancelable says; setCancelable only
            // governs the back key.
            wdiag.setButton(DialogInterface.BUTTON_NEGATIVE, MainActivity.mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });

            wdiag.show();
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    public void cancleWaitDialog() {
        try {
            // Before the first showWaitDialog there is no dialog to dismiss.
            if (wdiag == null) return;
            if (wdiag.isShowing()) wdiag.dismiss();
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    public boolean isShowing() {
        try {
            if (wdiag == null) return false;
            if (wdiag.isShowing()) return true;
            return false;
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
        return false;
    }



}
