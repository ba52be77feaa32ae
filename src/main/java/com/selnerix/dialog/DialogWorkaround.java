/*
 * Offers a dialog whose single button, after a confirmation alert, runs a fixed series of recovery
 * steps on the GPS engine, the outgoing message queue, the stored forms and an app folder. Each
 * step is a public static method that catches and handles its own exceptions, so a failing step
 * does not stop the ones after it. doAllWorkarounds runs them in order, then sets a toastmsg on a
 * UIUpdate and posts it.
 */
package com.selnerix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.threading.UIUpdate;
import com.selnerix.threading.UpdateThread;

import java.io.File;

/**
 * This dialog is used for select workarounds
 */
public class DialogWorkaround {

    /**
     * Opening the dialog resets MainActivity.da.countDebug to 0, and the button listener is
     * attached after show, once the content view is set.
     */
    public static void openStatus(View view) {
        try {
            @SuppressWarnings("deprecation")
            Dialog dialog = Tools.getDefaultDialog();
            dialog.setContentView(R.layout.dialog_workaround);

            MainActivity.da.countDebug = 0;
            dialog.show();

            ((Button) dialog.findViewById(R.id.btAllWorkarounds))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        MainActivity.mainActivity);
                                // The confirmation warns that data will be lost; only the positive
                                // button runs the steps, and the negative one just closes the
                                // alert.
                                builder.setTitle(MainActivity.mainActivity.getString(R.string.losedata));
                                builder.setPositiveButton(
                                        MainActivity.mainActivity.getString(R.string.workaround),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                doAllWorkarounds();
                                            }
                                        });

                                builder.setNegativeButton(
                                        MainActivity.mainActivity.getString(R.string.no),
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        });

                                AlertDialog alert = builder.create();
                                alert.show();
                                Tools.setDefaultDialogStyle(alert);
                            } catch (Exception e) {
                                Tools.handleException(e);
                            }
                        }
                    });
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    public static void doAllWorkarounds() {
        UIUpdate uiupdate = new UIUpdate();
        try {
            // Order matters: GPS aiding data is deleted before fresh data is requested, and the
            // outgoing queue is cleared before the reconnect.
            doAGPSDelete();
            doAGPSDownload();
            doOUTMessageClean();
            doFormsDelete();
            doDeleteFolder();
            // Because each step handles its own exceptions, this text is set even if a step failed
            // inside; the error text appears only when an exception escapes, such as from
            // getString.
            uiupdate.toastmsg = MainActivity.mainActivity.getString(R.string.successfull);
        } catch (Exception e) {
            uiupdate.toastmsg = MainActivity.mainActivity.getString(R.string.error);
            Tools.handleException(e);
        }
        // Posted after either branch, so the user gets feedback both on success and on error.
        uiupdate.post();
    }

    public static void doAGPSDelete() {
        try {
            // delete_aiding_data asks the GPS provider to drop its stored assistance data.
            MainActivity.da.locationManager.sendExtraCommand("gps",
                    "delete_aiding_data", null);
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    public static void doAGPSDownload() {
        try {
            Bundle params = new Bundle();
            // These provider commands request new XTRA assistance data and time injection for the
            // GPS engine; the same empty Bundle serves both.
            MainActivity.da.locationManager.sendExtraCommand("gps",
                    "force_xtra_injection", params);
            MainActivity.da.locationManager.sendExtraCommand("gps",
                    "force_time_injection", params);
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    public static void doOUTMessageClean() {
        try {
            // Clearing first means the reconnect requested next starts without the discarded
            // outgoing messages.
            MainActivity.da.sMessages.out.clear();

            UpdateThread.SocketInData sid = new UpdateThread.SocketInData();
            sid.doReconnect = true;
            // doReconnect is the only field set on this SocketInData, so the call asks for a
            // reconnect.
            MainActivity.mainActivity.setSocketConfig(sid, true);
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    public static void doFormsDelete() {
        try {
            // Calls clear on MainActivity.da.fm; a failure here is handled and the folder deletion
            // still runs.
            MainActivity.da.fm.clear();
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    public static void doDeleteFolder() {
        try {
            // Deletes the folder from Tools.getSimmaFolder() together with everything inside it.
            Tools.deleteRecursive(new File(Tools.getSimmaFolder()));
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

}
