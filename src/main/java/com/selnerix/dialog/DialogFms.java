/*
 * Shows a dialog that redraws a table of FMS vehicle values and K-line driver data every two
 * seconds while it stays open. openFMSStatus schedules a timer task under the key "DialogFms".
 * Each tick moves to the UI thread, calls getFMSState and hands the rows to Tools.fillTable.
 * getFMSState reads sharedIOInfo only while holding MainActivity.da.l, the lock the other dialogs
 * here also take around that object. Dismissing the dialog calls remTimer with the same key.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TableLayout;

import com.selnerix.statusandroid.Fms;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.util.TimerTask;

public class DialogFms {
    private static final String TAG = "DialogFms";

    public static void openFMSStatus(View view) {
        try {
            final Dialog dialog = Tools.getDefaultDialog();
            dialog.setContentView(R.layout.dialog_fms);
            // The task runs on the timer's background thread, so the table work is posted to the
            // UI thread, the only thread where Android views may be touched.
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    MainActivity.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TableLayout table = (TableLayout) dialog.findViewById(R.id.tlFMS);
                                Tools.StatusElementList sl = getFMSState();
                                Tools.fillTable(sl, table);
                            } catch (Exception ex) {
                                Tools.handleException(ex);
                            }
                        }
                    });
                }
            };
            // A delay of 0 fills the table at once, then again every 2000 ms. The key must match
            // the one passed to remTimer in the dismiss listener.
            MainActivity.da.getTimer("DialogFms").scheduleAtFixedRate(tt, 0, 2000);
            dialog.show();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        MainActivity.da.remTimer("DialogFms");
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });

        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    /**
     * Builds label/value rows from the FMS store and the K-line driver fields, appending units as
     * plain text, e.g. a fuel level of 57 becomes "57%". If a read throws, the exception is
     * handled and the rows added so far are still returned, so the table can be partial.
     */
    public static Tools.StatusElementList getFMSState() {
        Tools.StatusElementList sl = new Tools.StatusElementList();
        try {
            // Holds the shared lock so that none of the thirteen values can be changed by another
            // holder of da.l while they are read.
            MainActivity.da.l.lock();
            try {
                sl.add("Service Distance", MainActivity.da.sharedIOInfo.fmsD.getValue(Fms.FmsKeys.servicedistance) + "m");

                sl.add("Vehicle Distance", MainActivity.da.sharedIOInfo.fmsD.getValue(Fms.FmsKeys.vehdistance) + "m");

                sl.add("Engine Hours", MainActivity.da.sharedIOInfo.fmsD.getValue(Fms.FmsKeys.engineoperation) + "h");

                sl.add("Fuel Level", MainActivity.da.sharedIOInfo.fmsD.getValue(Fms.FmsKeys.fuellevel) + "%");

                sl.add("Fuel Used", MainActivity.da.sharedIOInfo.fmsD.getValue(Fms.FmsKeys.fuelused) + "l");

                sl.add("Driver ID 1", "" + MainActivity.da.sharedIOInfo.kkline.driver1Id);

                sl.add("Driver ID 2", "" + MainActivity.da.sharedIOInfo.kkline.driver2Id);

                sl.add("Driver ID Card 1", "" + MainActivity.da.sharedIOInfo.kkline.driver1CardPresent);

                sl.add("Driver ID Card 2", "" + MainActivity.da.sharedIOInfo.kkline.driver2CardPresent);

                sl.add("Driver 1 Time", "" + MainActivity.da.sharedIOInfo.kkline.driver1TimeState);

                sl.add("Driver 2 Time", "" + MainActivity.da.sharedIOInfo.kkline.driver2TimeState);

                sl.add("Driver 1 State", "" + MainActivity.da.sharedIOInfo.kkline.driver1WorkingState);

                sl.add("Driver 2 State", "" + MainActivity.da.sharedIOInfo.kkline.driver2WorkingState);

            } catch (Exception ex) {
                Tools.handleException(ex);
            } finally {
                // The unlock sits in finally so a failing getter cannot leave da.l held and block
                // its other users.
                MainActivity.da.l.unlock();
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
        return sl;
    }
}
