/*
 * Shows an IO-box diagnostics dialog that rebuilds its status table every three seconds and offers
 * buttons to reset the box and to flag a tachograph test packet. openIOIOStatus registers a timer
 * task under TAG_TIMER whose ticks run getIOIOState on the UI thread and pass the rows to
 * Tools.fillTable. Dismissing the dialog removes that timer. getIOIOState gathers connection
 * counters, versions, pin readings, water counters, serial, K-line, CAN and tachograph figures
 * from MainActivity.da, taking da.l around reads of pin data and sharedIOInfo. Failures go to
 * Tools.handleException, so one bad read ends the list early and does not propagate.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.Toast;

import com.selnerix.ioio.IoioLooper2;
import com.selnerix.ioio.PinMapping;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.statusandroid.WaterManager;

import java.text.Normalizer;
import java.util.Map;
import java.util.TimerTask;

public class DialogIOIO {
    private static final String TAG_TIMER = "DialogIOIO";

    public static void openIOIOStatus(View view) {
        try {
            final Dialog dialog = Tools.getDefaultDialog();
            dialog.setContentView(R.layout.fragment_ioiostatus);
            MainActivity.da.countDebug = 0;
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    MainActivity.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TableLayout table = (TableLayout) dialog.findViewById(R.id.tlIOIOStatus);
                                Tools.StatusElementList sl = getIOIOState();
                                Tools.fillTable(sl, table);
                            } catch (Exception ex) {
                                Tools.handleException(ex);
                            }
                        }
                    });
                }
            };
            // The first run happens at once, then every 3000 ms. TAG_TIMER is also the key
            // remTimer uses on dismiss, so both must stay equal.
            MainActivity.da.getTimer(TAG_TIMER).scheduleAtFixedRate(tt, 0, 3000);
            dialog.show();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        MainActivity.da.remTimer(TAG_TIMER);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });

            Button bReset = (Button) dialog.findViewById(R.id.bIOIOReset);
            bReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Sends a fresh IoInData with doReset set through setNewIOIOConfig. The
                        // toast confirms only that the request was handed over.
                        IoioLooper2.IoInData data = new IoioLooper2.IoInData();
                        data.doReset = true;
                        MainActivity.mainActivity.setNewIOIOConfig(data, true);
                        Tools.showToast("Reset sended", Toast.LENGTH_LONG);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });

            Button bCheckTachoDL = (Button) dialog.findViewById(R.id.bCheckTachoDL);
            bCheckTachoDL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag lives in sharedIOInfo, so it is written only while holding da.l,
                    // the same lock getIOIOState takes when reading that object.
                    MainActivity.da.l.lock();
                    try {
                        MainActivity.da.sharedIOInfo.sendTachoTestPacket = true;
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    } finally {
                        MainActivity.da.l.unlock();
                    }
                }
            });

            CheckBox cb = (CheckBox) dialog.findViewById(R.id.cbIOIOEveryLog);
            cb.setChecked(MainActivity.da.everyTimeGetLog);
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    /**
     * Each row is a label plus a preformatted string. Rows tied to optional data (air temperature,
     * water counters, serial, pressure sender, remote display, IO errors) are added only when
     * their condition holds, so the row count can change between ticks.
     */
    public static Tools.StatusElementList getIOIOState() {
        Tools.StatusElementList list = new Tools.StatusElementList();
        try {
            // This row packs six values separated by " / ": link state, library state, IOIO count,
            // total timeouts, the connection-state byte as hex, and debug text.
            list.add("BLT IO-Box State",
                    (MainActivity.da.devices.iobox.IsConnected() ? "CONNECTED" : "DISCONNECTED") + " / " +
                            "(lib=" + MainActivity.da.ioOutData.ioioState + ") / " +
                            MainActivity.da.ioOutData.countIOIO + " / " +
                            MainActivity.da.ioOutData.totalTimeouts + " / " +
                            Tools.bytesToHex(new byte[]{MainActivity.da.ioOutData.ioioConnState}) + " / " +
                            MainActivity.da.ioOutData.ioioDebugInfo);
            list.add("New Connections", MainActivity.da.countNewIOIOCon + " / " + MainActivity.da.lastIOIOCon);

            list.add("BLT IO-Box Info", MainActivity.da.ioOutData.ioioInfo);

            String pSet = "";
            // Joins the names from isAIOIOpaired with " / ". If the result is empty, the cell is
            // empty.
            for (String p : Tools.isAIOIOpaired()) {
                if (pSet.length() > 0) pSet += " / ";
                pSet += p;
            }
            list.add("IOIO Paired", pSet);

            list.add("Helperstartdelay", MainActivity.da.helperstartdelay);

            list.add("Bootloader", MainActivity.da.ioOutData.verBootloader + " / " + MainActivity.da.ioOutData.verAppFirm);
            list.add("Hardware", MainActivity.da.ioOutData.verIOHardware + " / " + MainActivity.da.ioOutData.verHardware);
            list.add("Library", MainActivity.da.ioOutData.verLib);

            StringBuilder pins = new StringBuilder();
            // The lock is taken per pin rather than around the whole loop, so other users of da.l
            // can run between pins.
            for (PinMapping.PinOK pok : MainActivity.da.oksTotal1.getItems()) {
                MainActivity.da.l.lock();
                try {
                    // A pin is listed only if its config reports a real port and iomap maps at
                    // least one function to it.
                    if (pok.getConf().isReal())//real ports
                    {
                        PinMapping.IODiFun[] fs = MainActivity.da.sharedIOInfo.iomap.getFunction(pok.pin);
                        if (fs != null && fs.length > 0) {
                            String modes = "";
                            for (PinMapping.IODiFun p : fs) {
                                if (modes.length() > 0) modes += ",";
                                modes += p.getShortText();
                            }
                            if (pins.length() > 0) pins.append("\n");
                            pins.append(pok.desc + "(" + pok.pin + "): ");


                            // Only the first mapped function picks the reading format. Analog pins
                            // show the voltage with two decimals plus ADC steps, and digital pins
                            // show state and both counters. Any other mode shows no reading, only
                            // the comma-joined mode list.
                            switch (fs[0].getMode()) {
                                case AnalogInput: {
                                    pins.append(Tools.formatDoubleDec(pok.voltate, 2) + "V" + " " + "Adc" + "=" + pok.getAdcSteps());
                                    break;
                                }
                                case DigitalInput:
                                case DigitalOutput: {
                                    pins.append(pok.state + " " + pok.count + "/" + pok.countRev);
                                    break;
                                }
                            }
                            pins.append(" " + modes);
                        }
                    }
                } finally {
                    MainActivity.da.l.unlock();
                }
            }

            list.add("GPIOs", pins.toString());

            if (MainActivity.da.mDat.airTempOk())
                list.add("Air Temperatur", Tools.formatDoubleDec(MainActivity.da.mDat.airTemp, 2) + "°C");

            float ipesPal = MainActivity.da.mainSettings.gprof.wat.impuseperliter;

            // Only the four named counter kinds get a label. Any other key leaves temp empty and
            // is skipped, and so is a counter whose lastChanger is still None.
            for (Map.Entry<WaterManager.WaterC, WaterManager.WaterCounter> e : MainActivity.da.water.waters.cs.entrySet()) {
                String temp = "";
                switch (e.getKey()) {
                    case funnel:
                        temp = "Top";
                        break;
                    case inside:
                        temp = "Inside";
                        break;
                    case slide:
                        temp = "Bottom";
                        break;
                    case lamellar:
                        temp = "Lamellar";
                        break;
                    default:
                }
                if (e.getValue().lastChanger != Constant.WaterSender.None && temp.length() > 0)
                    list.add(temp, e.getValue().getInfo());
            }
            list.add("Watercounters", MainActivity.da.water.getLongInfoString());
            // Indexes 0 and 1 of sRecPackets appear only when their sum is above zero. Index 2 is
            // the K-line count shown below.
            if (MainActivity.da.ioOutData.sRecPackets[0] + MainActivity.da.ioOutData.sRecPackets[1] > 0)
                list.add("Seriell", MainActivity.da.ioOutData.sRecPackets[0] + " / " + MainActivity.da.ioOutData.sRecPackets[1]);

            MainActivity.da.getActTask();
            if (MainActivity.da.getConsistency1Bar() > 0) {
                list.add("pressureSender", MainActivity.da.pressureSender.toString());
            }

            if (MainActivity.da.remoteDisplay.isAvailable()) {
                list.add("remotedisplay", MainActivity.da.remoteDisplay.toString());
            }

            MainActivity.da.l.lock();
            try {
                list.add("Timediff", MainActivity.da.sharedIOInfo.timediff.toString());
                if (MainActivity.da.sharedIOInfo != null && MainActivity.da.sharedIOInfo.kkline.dataBytes != null) {
                    // The raw bytes are decoded with the platform default charset. NFD splits
                    // accented letters into a base letter plus a combining mark, and the regex
                    // drops every char above 0x7F, so "é" becomes "e". The text is appended only
                    // while klineActive is set.
                    String toConvert = new String(MainActivity.da.sharedIOInfo.kkline.dataBytes);
                    String toConvertStripped = Normalizer.normalize(toConvert, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
                    list.add("K-Line", (MainActivity.da.ioOutData.klineActive ? "Yes" : "No") + " " + MainActivity.da.sharedIOInfo.kkline.decodeState.toString() + " " + MainActivity.da.ioOutData.sRecPackets[2] + (MainActivity.da.ioOutData.klineActive ? ("," + Tools.getOnlyAsciiString(toConvertStripped, false)) : ""));
                } else {
                    // Without K-line data, only the packet count is shown, after the literal
                    // "Nein".
                    list.add("K-Line", "Nein " + MainActivity.da.ioOutData.sRecPackets[2]);
                }
                list.add("FMS Bus", (!MainActivity.da.ioOutData.canActive ? "No" : "Yes") + " " + MainActivity.da.ioOutData.sRecCans + " " + MainActivity.da.sharedIOInfo.canBuffDebug);

                list.add("Tacho DL", "RecTachoPackets: " + MainActivity.da.sharedIOInfo.tachoRecCount + " / " + "TachoVersion: " + MainActivity.da.mainSettings.gprof.tachodownloadversion);
                // The ids and mask shown here come from the Constant.FmsIDs entries, not from live
                // bus traffic.
                list.add("Tacho DL CAN", "ListenID=" + DialogDebug.convertIdToHex(Constant.FmsIDs.Tachograph_Download_ListenID.canid) + "; MaskID=" + DialogDebug.convertIdToHex(Constant.FmsIDs.Tachograph_Download_ListenID.mask) + "; SendID=" + DialogDebug.convertIdToHex(Constant.FmsIDs.Tachograph_Download_SendID.canid));

                // The error row appears only when Tools.isEmpty reports ioioErrorBytes as
                // non-empty.
                if (!Tools.isEmpty(MainActivity.da.sharedIOInfo.ioioErrorBytes)) {
                    list.add("CIOIO Errors", MainActivity.da.sharedIOInfo.ioioErrorBytes);
                }
            } catch (Exception ex) {
                Tools.handleException(ex);
            } finally {
                MainActivity.da.l.unlock();
            }

        } catch (Exception ex) {
            Tools.handleException(ex);
        }
        return list;
    }

    /**
     * Joins ints with " / ", e.g. {3, 7, 12} gives "3 / 7 / 12". An empty array gives "".
     */
    private static String getIntArrayString(int[] ds) {
        String rese = "";
        for (int d : ds) {
            if (rese.length() > 0) rese += " / ";
            rese += d;
        }
        return rese;
    }
}
