/*
 * Binds tap and long-press handlers to the icons and text fields of a status strip and repaints
 * them from the shared state in MainActivity.da. initStatusList stores the root view, attaches the
 * handlers and ends with a first refreshStatusList. Later calls to refreshStatusList redraw the
 * GPS, connection, device, remote-display, update, water and return-quantity indicators. Each
 * refresh flips the visibl phase, so stale icons, the water warning colour and the bLink
 * background alternate between two looks from one refresh to the next. Reads of shared IO data and
 * the bLink update happen while holding MainActivity.da.l.
 */
package com.selnerix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnerix.dialog.DialogBLTBox;
import com.selnerix.dialog.DialogNoConnection;
import com.selnerix.ioio.IoioLooper2.IoInData;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.statusandroid.Tools.MyDate;
import com.selnerix.utils.DropDown.ListItemOptions;

public class StatusBar {
    /**
     * Root view of the strip; it stays null until initStatusList runs, and refreshStatusList does
     * nothing while it is null.
     */
    private View view=null;
    /**
     * Button whose background refreshStatusList alternates between green and blue; it is assigned
     * from outside this class and skipped while null.
     */
    public Button bLink=null;
    /**
     * Blink phase, flipped at the end of every refreshStatusList call; the "off" phase hides stale
     * icons and whitens the water warning.
     */
    private boolean visibl=true;
    /**
     * Time the GPS icon last showed a good fix; because it starts at construction time, the icon
     * cannot blink out during the first ten minutes.
     */
    private MyDate lastGPSok=MyDate.now();
    /**
     * Same as lastGPSok for the device icon, refreshed whenever all configured devices are
     * connected.
     */
    private MyDate lastDevok=MyDate.now();
    /**
     * Same as lastGPSok for the connection icon, refreshed whenever conState is connected.
     */
    private MyDate lastConok=MyDate.now();

    /**
     * Must run before refreshStatusList has any effect, because it stores the root view; each
     * handler reads MainActivity.da at tap time, so it reports the state current when tapped.
     */
    public void initStatusList(View v) {
        view = v;
        ImageView ivGps = (ImageView) v.findViewById(R.id.ivGPS);
        if (ivGps != null) {
            ivGps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Builds a toast such as "GPS: 75%" followed by the age of the last fix,
                        // computed in milliseconds from the fix timestamp and narrowed to int for
                        // getTimespanString.
                        String txt = "GPS: " + (int) MainActivity.da.gpsStrength + "%\r\n";
                        if (MainActivity.da.actLocation != null) {
                            txt = txt + Tools.getTimespanString((int) (System.currentTimeMillis() - MainActivity.da.actLocation.getTime()));
                        }
                        // A disabled GPS provider takes priority over the weak-signal hint; the
                        // hint threshold here is 30 while the icon turns to error below 40, so at
                        // 35 % the icon shows an error but the toast adds no warning.
                        if (!MainActivity.da.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            txt = txt + "\r\n" + MainActivity.mainActivity.getString(R.string.nogps) + "!";
                        } else if (MainActivity.da.gpsStrength < 30) {
                            txt = txt + "\r\n" + MainActivity.mainActivity.getString(R.string.weakGPS);
                        }
                        Tools.showToast(txt, Toast.LENGTH_LONG);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });
        }
        ImageView ivUpdate = (ImageView) v.findViewById(R.id.ivUpdate);
        if (ivUpdate != null) {
            ivUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Setting lastUpdateCheck to MyDate(0) puts the last check at time zero
                        // before checkUpdate runs.
                        MainActivity.da.lastUpdateCheck = new MyDate(0);
                        MainActivity.mainActivity.checkUpdate();
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }
                }
            });
        }
        final ImageView ivRemoteDisplay = (ImageView) v.findViewById(R.id.ivremotedisplay);
        if (ivRemoteDisplay != null) {
            ivRemoteDisplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The tag written by refreshStatusList holds the state to switch to: false
                        // when the display is enabled and awake, true when it is disabled or
                        // enabled but sleeping; a missing or unparsable tag falls back to false.
                        MainActivity.da.remoteDisplay.setEnabled(Tools.tryBooleanParse(ivRemoteDisplay.getTag(), false), true);
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }
                }
            });
        }
        ImageView ivConnState = (ImageView) v.findViewById(R.id.ivConnState);
        if (ivConnState != null) {
            ivConnState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String txt = "";
                        // The message starts with the system state text, if any, then adds a hint
                        // chosen by the connection state; other states add nothing.
                        if (MainActivity.da.systemState != null) {
                            txt += MainActivity.da.systemState;
                        }
                        switch (MainActivity.da.conState) {
                            case connected:
                                txt += "\r\n" + MainActivity.mainActivity.getString(R.string.remain) + ": " + MainActivity.da.sMessages.out.toString();
                                break;
                            case error:
                                // An error with any required profile field blank, or port 0,
                                // points the user at the settings; with all fields filled it
                                // points at the server instead.
                                if (Tools.isEmpty(MainActivity.da.mainSettings.prof.vehno) || Tools.isEmpty(MainActivity.da.mainSettings.prof.ip) || MainActivity.da.mainSettings.prof.port == 0 || Tools.isEmpty(MainActivity.da.mainSettings.prof.user) || Tools.isEmpty(MainActivity.da.mainSettings.prof.password)) {
                                    txt += "\r\n" + MainActivity.mainActivity.getString(R.string.checksettings);
                                } else {
                                    txt += "\r\n" + MainActivity.mainActivity.getString(R.string.checkserver);
                                }
                                break;
                            case nointernet:
                                txt += "\r\n" + MainActivity.mainActivity.getString(R.string.checkinternet);
                                break;
                        }
                        if (MainActivity.da.airPlaneModeActive) {
                            txt += "\r\n" + MainActivity.mainActivity.getString(R.string.alertairplane);
                        }
                        Tools.showToast(txt, Toast.LENGTH_LONG);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });
            // Returning true consumes the long press so the click handler does not also fire; when
            // connected it sends a state message tagged manual_longpress instead of opening the
            // status dialog.
            ivConnState.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        if (MainActivity.da.conState != Constant.ConnectionState.connected)
                            DialogNoConnection.openStatus(v);
                        else {
                            MainActivity.da.sMessages.sendStateMessage(0, false, Constant.EventId.manual_longpress);
                            Tools.showToast("setstate sended", Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }
                    return true;
                }
            });
        }
        ImageView ivIoioStatus = (ImageView) v.findViewById(R.id.ivioiostatus);
        if (ivIoioStatus != null) {
            ivIoioStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String txt = "";
                        final MainActivity ma = MainActivity.mainActivity;
                        // Three cases are checked in order: no paired IOIO, box not connected,
                        // then the detailed report.
                        if (Tools.isAIOIOpaired().size() <= 0) {
                            txt = ma.getString(R.string.noioiopaired);
                        } else if (!MainActivity.da.devices.iobox.IsConnected()) {
                            txt = ma.getString(R.string.checkioio);
                        } else {
                            // The lock guards the reads of sharedIOInfo and ioOutData; it is
                            // released in finally so an exception while building the text cannot
                            // leave it held.
                            MainActivity.da.l.lock();
                            try {
                                String f = MainActivity.da.sharedIOInfo.kkline.vehicleIdentificationNumber;
                                // The vehicle identification number, when known, is appended after
                                // " / " on the K-Line row; with none, nothing is appended.
                                if (f == null) {
                                    f = "";
                                } else {
                                    f = " / " + f;
                                }
                                txt += "BLT IO-Box:\t\t" + (MainActivity.da.devices.iobox.IsConnected() ? ma.getString(R.string.yes) : ma.getString(R.string.no)) + "\r\n";
                                // K-Line and FMS report yes only when their flag is set and the
                                // box is connected at the same time.
                                txt += "K-Line:\t\t\t" + (MainActivity.da.ioOutData.klineActive && MainActivity.da.devices.iobox.IsConnected() ? ma.getString(R.string.yes) : ma.getString(R.string.no)) + f + "\r\n";
                                txt += "FMS:\t\t\t\t" + (MainActivity.da.ioOutData.canActive && MainActivity.da.devices.iobox.IsConnected() ? ma.getString(R.string.yes) : ma.getString(R.string.no));
                            } catch (Exception ex) {
                                Tools.handleException(ex);
                            } finally {
                                MainActivity.da.l.unlock();
                            }
                        }
                        Tools.showToast(txt, Toast.LENGTH_LONG);
                        Tools.showToast(txt, Toast.LENGTH_LONG);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });
            // Lists only configured devices, id 0 for the IO box and 1 for the drum sensor,
            // coloured green when connected and bold red when not.
            ivIoioStatus.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(final View v) {
                            try {
                                ListItemOptions opt_green = new ListItemOptions();
                                opt_green.color = Color.parseColor("#008000");

                                ListItemOptions opt_red = new ListItemOptions();
                                opt_red.color = Color.RED;
                                opt_red.bold = true;

                                final Tools.ConnDevices cd = MainActivity.da.devices;
                                DropDown dd = new DropDown();
                                if (cd.iobox.IsConfigured()) {
                                    dd.addItem(MainActivity.mainActivity.getString(R.string.bltiobox), 0, cd.iobox.IsConnected() ? opt_green : opt_red);
                                }
                                if (cd.probe.IsConfigured()) {
                                    dd.addItem(MainActivity.mainActivity.getString(R.string.drumsensor), 1, cd.probe.IsConnected() ? opt_green : opt_red);
                                }

                                DropDown.DropDownListener ddl = new DropDown.DropDownListener() {
                                    @Override
                                    public void onDropDownSelected(DropDown.ListItem li) {
                                        switch (li.id) {
                                            case 0:
                                                // The IO box entry opens the status dialog when
                                                // connected, otherwise Android's Bluetooth settings
                                                // so the user can connect it.
                                                if (MainActivity.da.devices.iobox.IsConnected()) {
                                                    new DialogBLTBox().openIOIOStatus(v);
                                                } else {
                                                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                                    MainActivity.mainActivity.startActivity(intent);
                                                }
                                                break;
                                            case 1:
                                                // The drum sensor entry switches the main pager to
                                                // item 100.
                                                MainActivity.mViewPager.setCurrentItem(100);
                                                break;
                                        }
                                    }
                                };
                                dd.setOnItemSelectedListener(ddl);

                                // With exactly one configured device its action runs at once
                                // without a dialog; with none, the long press does nothing.
                                if (dd.getLength() == 1) {
                                    DropDown.ListItem li = dd.getItem(0);
                                    if (li != null) {
                                        ddl.onDropDownSelected(li);
                                    }
                                } else if (dd.getLength() > 0) {
                                    dd.showDialog();
                                }
                            } catch (Exception e) {
                                Tools.handleException(e);
                            }
                            return true;
                        }
                    }
            );

            // This listener and the return-quantity listener are bound only when the IO status
            // icon exists, as they sit inside its null check.
            TextView watstate = (TextView) v.findViewById(R.id.teStatusDrumWater);
            watstate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Manual entry is allowed only when manual inputs are enabled or the
                        // counter type is manual; otherwise the tap is ignored.
                        if (!MainActivity.da.mainSettings.gprof.wat.manualinputs && MainActivity.da.mainSettings.gprof.wat.type != Constant.WatercounterType.manual) return;
                        final EditText editText = new EditText(MainActivity.mainActivity);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);
                        builder.setTitle(MainActivity.mainActivity.getString(R.string.drumwater));

                        // Prefills the remaining water rounded to whole litres with an "L" suffix,
                        // e.g. 123.6 becomes "124L", and selects it all so typing replaces it.
                        editText.setText(String.format("%.0f", MainActivity.da.water.getCalcRemain()) + "L");
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        editText.setSelectAllOnFocus(true);
                        editText.requestFocus();
                        builder.setView(editText);

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Strips the "L" or "l" suffix before parsing; any value above
                                    // a tiny negative margin, zero included, is stored and then
                                    // reported with a guiwater state message.
                                    double val = Tools.tryDoubleParse(editText.getText().toString().replace("L","").replace("l",""));
                                    if (val > -0.0000001) {
                                        MainActivity.da.water.eventGuiRemainWater(val);
                                        MainActivity.da.sMessages.sendStateMessage(0, false, false, Constant.EventId.guiwater);
                                    }
                                } catch (Exception ex) {
                                    Tools.handleException(ex);
                                }
                            }
                        });

                        // Cancel needs no action; closing the dialog still runs the dismiss
                        // listener.
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                try {
                                    // The keyboard is hidden through the input method manager and
                                    // again through Tools.hideKeyboard, both against the
                                    // activity's decor view.
                                    InputMethodManager imm = (InputMethodManager) MainActivity.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(MainActivity.mainActivity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    Tools.hideKeyboard(MainActivity.mainActivity.getWindow().getDecorView());
                                } catch (Exception ex) {
                                    Tools.handleException(ex);
                                }
                            }
                        });
                        final AlertDialog ad = builder.create();
                        ad.show();
                        // The style is applied after show(), once the AlertDialog has built its
                        // views.
                        Tools.setDefaultDialogStyle(ad);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });

            TextView tv = (TextView) v.findViewById(R.id.tvReturnQty);
            if (tv != null) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Tapping the amount asks sMessages to request a user return quantity,
                            // passing the current value.
                            MainActivity.da.sMessages.requestUserReturnQty(MainActivity.da.returnqty);
                        } catch (Exception e) {
                            Tools.handleException(e);
                        }
                    }
                });
            }
        }

        TextView sysTime = (TextView) v.findViewById(R.id.teSystemTime);
        sysTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Hidden toggle: ten taps on the clock flip debugMode and reset the counter,
                    // after which a fresh IoInData is passed to setNewIOIOConfig with true.
                    MainActivity.da.countDebug += 1;
                    if (MainActivity.da.countDebug >= 10) {
                        MainActivity.da.debugMode = !MainActivity.da.debugMode;
                        MainActivity.da.countDebug = 0;
                        Tools.showToastLength("DebugMode: " + MainActivity.da.debugMode, 2000);

                        IoInData ioid = new IoInData();
                        MainActivity.mainActivity.setNewIOIOConfig(ioid, true);
                    }
                    // Trace: after the seventh tap countDebug is 7 and 7 + 3 >= 10, so "3" shows,
                    // then "2" and "1"; on the tenth tap the counter is reset to 0 first, so no
                    // countdown shows.
                    if (MainActivity.da.countDebug + 3 >= 10) {
                        Tools.showToastLength( "" + (10 - MainActivity.da.countDebug), 100);
                    }
                } catch (Exception e) {
                    Tools.handleException(e);
                }
            }
        });

        // Paints the initial state immediately; this call also flips visibl.
        refreshStatusList();
    }

    public void refreshStatusList() {
        try {
            // The early return is inside the try, so the finally block still flips visibl.
            if (view == null) {
                return;
            }
            ImageView ivGps = (ImageView) view.findViewById(R.id.ivGPS);
            if (ivGps != null) {
                boolean gpsIsOn = MainActivity.da.locationManager != null ? MainActivity.da.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
                // A good fix means the provider is on and strength is at least 40; only then is
                // lastGPSok refreshed.
                if (!gpsIsOn || MainActivity.da.gpsStrength < 40) {
                    ivGps.setImageResource(R.drawable.stat_sys_gps_error);
                } else if (MainActivity.da.gpsStrength >= 40) {
                    ivGps.setImageResource(R.drawable.stat_sys_gps_2);
                    lastGPSok = MyDate.now();
                }
                // Hidden only on the off phase and only when no good fix has been seen for over
                // 600000 ms (ten minutes); otherwise shown, so a stale icon blinks.
                if (lastGPSok.addMilliseconds(600000L).beforeNow() && !visibl) {
                    ivGps.setVisibility(View.INVISIBLE);
                } else {
                    ivGps.setVisibility(View.VISIBLE);
                }
            }

            TextView systemTime = (TextView) view.findViewById(R.id.teSystemTime);
            if (systemTime != null) {
                // Shows the time on one line and the date below it.
                systemTime.setText(MyDate.now().toString("HH:mm:ss", false) + "\r\n" + MyDate.now().toString("dd.MM.yyyy", false));
            }
            TextView status = (TextView) view.findViewById(R.id.teStatus);
            if (status != null) {
                status.setText(MainActivity.da.vehState);
            }
            ImageView ivRemoteDisplay = (ImageView) view.findViewById(R.id.ivremotedisplay);
            if (ivRemoteDisplay != null) {
                if (!MainActivity.da.remoteDisplay.isAvailable()) {
                    ivRemoteDisplay.setVisibility(View.GONE);
                } else {
                    ivRemoteDisplay.setVisibility(View.VISIBLE);
                    if (MainActivity.da.remoteDisplay.isEnabled()) {
                        // The tag values set here are read by the click handler as the enabled
                        // state to switch to on the next tap.
                        if (MainActivity.da.remoteDisplay.shouldSleep()) {
                            ivRemoteDisplay.setImageResource(R.drawable.baseline_cast_green_24dp);
                            ivRemoteDisplay.setTag(true);
                        } else {
                            ivRemoteDisplay.setImageResource(R.drawable.baseline_cast_connected_green_24dp);
                            ivRemoteDisplay.setTag(false);
                        }
                    } else {
                        ivRemoteDisplay.setImageResource(R.drawable.baseline_cast_white_24dp);
                        ivRemoteDisplay.setTag(true);
                    }
                }
            }
            ImageView ivIoioStatus = (ImageView) view.findViewById(R.id.ivioiostatus);
            if (ivIoioStatus != null) {
                // Hidden entirely when no device is configured; otherwise red unless every
                // configured device is connected.
                if (MainActivity.da.devices.noConfigured()) {
                    ivIoioStatus.setVisibility(View.GONE);
                } else {
                    int res = R.drawable.ic_bluetooth_red_24dp;
                    if (MainActivity.da.devices.allConnected()) {
                        res = R.drawable.ic_bluetooth_green_24dp;
                        lastDevok = MyDate.now();
                    }
                    if (lastDevok.addMilliseconds(600000L).beforeNow() && !visibl) {
                        ivIoioStatus.setVisibility(View.INVISIBLE);
                    } else {
                        ivIoioStatus.setVisibility(View.VISIBLE);
                    }

                    ivIoioStatus.setImageResource(res);
                }
            }
            ImageView ivConnState = (ImageView) view.findViewById(R.id.ivConnState);
            // Checking conState for null avoids switching on null; connected is green, nointernet
            // violet, nonetwork orange and any other state red.
            if (ivConnState != null && MainActivity.da.conState != null) {
                int res = -1;
                switch (MainActivity.da.conState) {
                    case connected:
                        res = R.drawable.ic_sim_card_green_24dp;
                        lastConok=MyDate.now();
                        break;
                    case nointernet:
                        res = R.drawable.ic_sim_card_violet_24dp;
                        break;
                    case nonetwork:
                        res = R.drawable.ic_sim_card_orange_24dp;
                        break;
                    default:
                        res = R.drawable.ic_sim_card_red_24dp;
                        break;
                }
                if (res != -1) {
                    ivConnState.setImageResource(res);
                }
                if (lastConok.addMilliseconds(600000L).beforeNow() && !visibl) {
                    ivConnState.setVisibility(View.INVISIBLE);
                } else {
                    ivConnState.setVisibility(View.VISIBLE);
                }
            }

            ImageView ivUpdate = (ImageView) view.findViewById(R.id.ivUpdate);
            if (ivUpdate != null) {
                // Shown when Updater reports a nonempty version or a Play update is pending.
                if (Updater.getVersionFromInfo().length() > 0 || MainActivity.da.doPlayUpdate) {
                    ivUpdate.setVisibility(View.VISIBLE);
                } else {
                    ivUpdate.setVisibility(View.GONE);
                }
            }

            TextView tv = (TextView) view.findViewById(R.id.tvReturnQty);
            if (tv != null) {
                // Hidden unless the quantity is positive; the text is the value passed through
                // formatDoubleDec with 2 decimals plus "m³".
                tv.setVisibility(MainActivity.da.returnqty>0?View.VISIBLE:View.GONE);
                tv.setText(Tools.formatDoubleDec(MainActivity.da.returnqty, 2) + "m" + '\u00B3');
            }

            TextView watstate = (TextView) view.findViewById(R.id.teStatusDrumWater);
            if (watstate != null) {
                double water = MainActivity.da.water.getCalcRemain();
                Constant.WaterState state = MainActivity.da.water.getState();
                // A positive water state shows orange for warnings and red otherwise, replaced by
                // white on the off phase so the warning blinks; a state of zero or less stays
                // green.
                if (state.state > 0) {
                    if (visibl) {
                        if (state.getType() == Constant.StateType.warning) {
                            watstate.setTextColor(0xffffa500); //orange
                        } else {
                            watstate.setTextColor(0xffff0000); //red
                        }
                    } else {
                        watstate.setTextColor(0xffffffff); //white
                    }
                } else {
                    watstate.setTextColor(0xff00ff00); //green
                }

                // && binds tighter than ||, so the litres show when the remaining amount exceeds
                // 0.9 and is finite, or when showLiter() is true; e.g. 0.5 is hidden unless
                // showLiter() is true, while 12.4 shows "12L".
                if (water > 0.9 && !Double.isInfinite(water) || MainActivity.da.water.showLiter()) {
                    watstate.setText(String.format("%.0f", water) + "L");
                    watstate.setVisibility(View.VISIBLE);
                } else {
                    watstate.setVisibility(View.GONE);
                }
            }

            // bLink is green on the on phase and blue on the off phase, changed while holding the
            // shared lock.
            MainActivity.da.l.lock();
            try {
                if (bLink != null) {
                    if (visibl) {
                        bLink.setBackgroundResource(R.drawable.button_green);
                    } else {
                        bLink.setBackgroundResource(R.drawable.button_blue);
                    }
                }
            } finally {
                MainActivity.da.l.unlock();
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        } finally {
            // Flipping here, in finally, makes every call alternate the phase, including calls
            // that returned early or threw.
            visibl = !visibl;
        }
    }
}
