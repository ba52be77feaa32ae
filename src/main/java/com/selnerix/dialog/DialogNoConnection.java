/*
 * Shows a diagnostic dialog that re-checks the connection chain every two seconds while it is
 * open, and redraws a status table and a column of read-only checkboxes. The static curDialog
 * holds the one live instance. openStatus replaces it, and the dismiss listener clears it and
 * removes the named timer only when the dismissed dialog is still the current one. Each timer tick
 * first runs runOnBackground on the timer thread to resolve the server into
 * serverResolvedCheckBox. It then posts refresh to the UI thread, which builds the rows through
 * getCheckboxes and reuses checkboxes keyed by layout id. setSocketException lets other code feed
 * the latest socket error into the current instance for display.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.utils.Updater;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimerTask;

public class DialogNoConnection {
    private static final String TAG = "DialogNoConnection";
    /**
     * The instance whose timer and exception data are live; static helpers such as
     * setSocketException and getSystemStatus read it, and it is null while no dialog is open.
     */
    static DialogNoConnection curDialog = null;
    /**
     * Set in createDialog and reset to null by the dismiss listener, so close() does nothing once
     * the dialog has gone.
     */
    Dialog dialog = null;

    /**
     * Text and time of the latest socket exception, filled by setSocketException and shown by
     * getSystemStatus.
     */
    public String lastException = "";
    private Tools.MyDate lastExceptionDate = new Tools.MyDate(0L);

    /**
     * Checkboxes already added to the layout, keyed by CheckboxInfo.LayoutId, so each refresh
     * updates existing views instead of adding a new set every two seconds.
     */
    HashMap<String, CheckBox> checkBoxHashMap = new HashMap<String, CheckBox>();
    /**
     * IPv4 or IPv6 or ""
     */
    String ipVersion = "";
    
    /**
     * Result of the last server resolve, written on the timer thread by runOnBackground and read
     * by getCheckboxes; it stays null until the first tick finishes, and refresh skips a null
     * entry.
     */
    CheckboxInfo serverResolvedCheckBox = null;

    /**
     * Closes any previous dialog before creating the new one, so at most one polling dialog is
     * current; the view argument is not used, and failures go to Tools.handleException instead of
     * being thrown.
     */
    public static void openStatus(View view) {
        try {
            if (curDialog!=null)
                curDialog.close();
            curDialog = new DialogNoConnection();
            curDialog.createDialog();
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    /**
     * Only dismisses; the cleanup of curDialog and the timer happens in the dismiss listener.
     */
    private void close() {

        try {

            if (this.dialog == null)
                return;

            this.dialog.dismiss();

        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    private void createDialog() {

        this.dialog = Tools.getDefaultDialog();

        final Dialog d = this.dialog;

        d.setContentView(R.layout.dialog_noconnection);

        MainActivity.da.countDebug = 0;
        // Each tick does the blocking resolve off the UI thread and then hands the view update to
        // the UI thread, since views may only be touched there.
        TimerTask timertask = new TimerTask() {
            @Override
            public void run() {
                runOnBackground();
                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            refresh();

                        } catch (Exception e) {
                            Tools.handleException(e);
                        }
                    }
                });

            }
        };
        // Starts at once and repeats every 2000 ms on the timer registered under this name; the
        // dismiss listener removes it by the same name.
        MainActivity.da.getTimer("DialogNoConnection").scheduleAtFixedRate(timertask, 0, 2000);

        d.show();

        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                try {
                    // Compares dialogs so that an old instance, dismissed after openStatus already
                    // made a newer one current, neither stops the shared-name timer nor clears
                    // curDialog.
                    if (curDialog.dialog == DialogNoConnection.this.dialog) {
                        MainActivity.da.remTimer("DialogNoConnection");
                        curDialog = null;
                    }
                    // Runs for every instance, current or not, so a later close() on it returns
                    // early.
                    DialogNoConnection.this.dialog = null;
                } catch (Exception e) {
                    Tools.handleException(e);
                }
            }
        });

        Button b;
        // bTeamviewer is shown only when Tools.isTeamviewerInstalled returns true.
        b = (Button) d.findViewById(R.id.bTeamviewer);
        b.setVisibility(Tools.isTeamviewerInstalled() ? View.VISIBLE : View.GONE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Tools.openTeamviewer();
                } catch (Exception e) {
                    Tools.handleException(e);
                }
            }
        });
        b = (Button) d.findViewById(R.id.bBrowserTest);
        // Visibility follows the same Tools.isTeamviewerInstalled check as bTeamviewer; a click
        // opens the URL from Tools.getConnectionCheckUrl in DialogWebView.
        b.setVisibility(!Tools.isTeamviewerInstalled() ? View.GONE : View.VISIBLE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    DialogWebView.getDialog().openWebView(Tools.getConnectionCheckUrl(), "");
                } catch (Exception e) {
                    Tools.handleException(e);
                }
            }
        });

        d.show();

    }

    /**
     * Runs on the timer thread. Building an InetSocketAddress from a host name performs the
     * lookup, which is why this step stays off the UI thread. ipVersion is reset on every tick and
     * then set from the class of the resolved address; createCheckBoxInfo uses it to turn the
     * matching ipv4 or ipv6 row red when that row fails.
     */
    private void runOnBackground() {
        try {
            InetSocketAddress ipAdress = new InetSocketAddress(MainActivity.da.mainSettings.prof.ip, MainActivity.da.mainSettings.prof.port);
            String strTxt = "";
            ipVersion = "";
            // If the host does not resolve, ipVersion stays empty and the row shows the configured
            // ip unchecked, in red.
            if (!ipAdress.isUnresolved()) {
                InetAddress address = ipAdress.getAddress();
                if (address instanceof Inet6Address) {
                    ipVersion = "IPv6";
                }
                if (address instanceof Inet4Address) {
                    ipVersion = "IPv4";
                }
                // address.toString() joins host name and literal with a slash, so the label shows
                // the protocol, the name and the resolved literal.
                strTxt = "Resolve Server" + " (" + ipVersion + "/" + address + ")";
            } else {
                strTxt = "Resolve Server" + " (" + MainActivity.da.mainSettings.prof.ip + ")";
            }
            serverResolvedCheckBox = new CheckboxInfo("serverResolvedCheckBox", strTxt, !ipAdress.isUnresolved(), Color.WHITE, Color.RED);

        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    /**
     * Ignored while no dialog is open or when the exception is null, so callers can report every
     * socket error without checking first.
     */
    public static void setSocketException(Exception e) {
        if (curDialog == null) return;
        if (e == null) return;
        try {
            curDialog.lastException = e.toString();
            curDialog.lastExceptionDate = Tools.MyDate.now();
        } catch (Exception e2) {
            Tools.handleException(e2);
        }
    }

    /**
     * Called on the UI thread by the timer and returns early once dismiss has cleared curDialog.
     * Checkboxes are created in the order getCheckboxes first returns them, are only updated in
     * place after that, and are made non-clickable so they only display state.
     */
    public void refresh() {
        if (curDialog == null) return;

        Tools.fillTable(getSystemStatus(), (TableLayout) dialog.findViewById(R.id.tlSystemStatus));

        LinearLayout lay = (LinearLayout) dialog.findViewById(R.id.llCheckboxes);

        if (lay != null) {
            ArrayList<CheckboxInfo> checkboxes = getCheckboxes();
            for (CheckboxInfo checkInfo : checkboxes) {
                // serverResolvedCheckBox is null until the first resolve finishes.
                if (checkInfo == null) continue;
                CheckBox cb = checkBoxHashMap.get(checkInfo.LayoutId);
                if (cb == null) {
                    cb = new CheckBox(MainActivity.mainActivity);
                    cb.setClickable(false);
                    lay.addView(cb);
                    checkBoxHashMap.put(checkInfo.LayoutId, cb);
                }
                cb.setText(checkInfo.Text);
                cb.setChecked(checkInfo.Checked);
                cb.setTextColor(checkInfo.getTextColor());
            }
        }
    }


    //<editor-fold desc="Systemstatus">

    public static Tools.StatusElementList getSystemStatus() {

        // All rows are added inside one try, so a failure stops further rows but still returns the
        // rows added so far.
        Tools.StatusElementList list = new Tools.StatusElementList();
        try {

            String strAppVer = "";
            // A failure while reading version data leaves a partial string but does not skip the
            // rest of the table.
            try {
                strAppVer += Updater.getCurStrVersion();
                strAppVer += " / ";
                strAppVer += Updater.getCurIntVersion();
                strAppVer += " / ";
                strAppVer += Updater.getCompileDate();
                strAppVer += " / ";
                strAppVer += Tools.getFlavorName();
            } catch (Exception e) {
                Tools.handleException(e);
            }

            list.add("App Version", strAppVer);

            // The exception text is always shown, but the label carries the timestamp only while
            // lastExceptionDate.addMinutes(5).afterNow() is true; otherwise the label suffix is
            // empty.
            if (curDialog != null) {
                // 5 Min lang anzeigen
                list.add("LastSocketException\n" + (curDialog.lastExceptionDate.addMinutes(5).afterNow() ? curDialog.lastExceptionDate.toString() : ""), curDialog.lastException);
            }
            list.add("System Status", MainActivity.da.conState.toString());
            // A uid of -1 skips the row. data is rx plus tx minus the startSATraffic baseline,
            // which gives the traffic since the baseline, and recvdata adds the baseline back to
            // give the raw counter total. For example, 5,000 + 3,000 bytes with a baseline of
            // 2,000 gives 6,000 and 8,000.
            if (MainActivity.da.thisUID != -1) {
                long data =
                        TrafficStats.getUidRxBytes(MainActivity.da.thisUID) + TrafficStats.getUidTxBytes(MainActivity.da.thisUID) - MainActivity.da.startSATraffic;
                long recvdata = data + MainActivity.da.startSATraffic;
                list.add("Data", Tools.convertByte(data, 3) + " / " + Tools.convertByte(recvdata, 3));
            }
            // Same calculation as the row above, for mapsUID against startGMapsTraffic.
            if (MainActivity.da.mapsUID != -1) {
                long data =
                        TrafficStats.getUidRxBytes(MainActivity.da.mapsUID) + TrafficStats.getUidTxBytes(MainActivity.da.mapsUID) - MainActivity.da.startGMapsTraffic;
                long recvdata = data + MainActivity.da.startGMapsTraffic;
                list.add("Google Maps", Tools.convertByte(data, 3) + " / " + Tools.convertByte(recvdata, 3));
            }

            list.add("Br/Dev/Mod/Prod", Build.BRAND + " / " + Build.DEVICE + " / " + Build.MODEL + " / " + Build.PRODUCT + " / " + Build.MANUFACTURER);

            list.add("Release / SDK", Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT);

        } catch (Exception e) {
            Tools.handleException(e);
        }

        return list;
    }

    //</editor-fold>

    //<editor-fold desc="Connectionvalidation">

    private boolean isNetworkConnected() {
        // True only when an active network exists and reports isConnected; with no active network
        // the result is false.
        ConnectivityManager cm =
                (ConnectivityManager) MainActivity.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    private String getNetworkType() {
        ConnectivityManager cm =
                (ConnectivityManager) MainActivity.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns an empty string when there is no active network, the reason text when it is not
        // connected, and otherwise a short name for the type. TYPE_DUMMY and any type not listed
        // fall through to an empty string, which getCheckboxes reads as no suffix.
        if(cm.getActiveNetworkInfo() == null)
            return "";
        if(!cm.getActiveNetworkInfo().isConnected())
            return Tools.toString(cm.getActiveNetworkInfo().getReason());

        int type = cm.getActiveNetworkInfo().getType();
        switch(type){
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "Bluetooth";
            case ConnectivityManager.TYPE_DUMMY:
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                return "Ethernet";
            case ConnectivityManager.TYPE_MOBILE:
                return "Mobile";
            case ConnectivityManager.TYPE_MOBILE_DUN:
                return "MobileDUN";
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return "MobileHIPRI";
            case ConnectivityManager.TYPE_MOBILE_MMS:
                return "MMS";
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return "SUPL";
            case ConnectivityManager.TYPE_VPN:
                return "VPN";
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_WIMAX:
                return "WIMAX";
        }

        return "";
    }

    /**
     * Judged only by conState being invalidSettings, not by the profile fields themselves.
     */
    private boolean settingsOk() {
        if (MainActivity.da.conState == Constant.ConnectionState.invalidSettings) return false;
        return true;
    }

    /**
     * Checks, in order, ip shorter than 4 characters, port not positive and empty vehno, and
     * returns the first problem found; when none applies it returns vehno/ip/port so the user sees
     * the values in use.
     */
    private String getSettingsProblem() {
        if (MainActivity.da.mainSettings.prof.ip.length() < 4) return "Server missing";
        if (MainActivity.da.mainSettings.prof.port <= 0) return "Port missing";
        if (MainActivity.da.mainSettings.prof.vehno.length() <= 0) return "Server missing";
        return MainActivity.da.mainSettings.prof.vehno + "/" + MainActivity.da.mainSettings.prof.ip + "/" + MainActivity.da.mainSettings.prof.port;
    }


    /**
     * Builds the rows in a fixed order: settings, network, dns, ipv4, ipv6, server resolve,
     * server. refresh adds views in the order of the first call. Each createCheckBoxInfo call
     * pings synchronously on the calling thread.
     */
    public ArrayList<CheckboxInfo> getCheckboxes() {
        ArrayList<CheckboxInfo> arList = new ArrayList<CheckboxInfo>();

        String strTxt = "Settings";
        if (!settingsOk()) strTxt += " (" + getSettingsProblem() + ")";
        arList.add(new CheckboxInfo("settings", strTxt, settingsOk(), Color.WHITE, Color.RED));

        strTxt = "Network Connection";
        if(getNetworkType().length()>0)  strTxt += " (" + getNetworkType() + ")";
        arList.add(new CheckboxInfo("network", strTxt, isNetworkConnected(), Color.WHITE, Color.RED));
        // Pings a host name, so this row passes only when name lookup also works.
        arList.add(createCheckBoxInfo("dns", "DNS Connection", "google.com", 80));

        //mode 3/4/6
        arList.add(createCheckBoxInfo("ipv4", "IPv4 Connection", "8.8.8.8", 53));
        // Literal addresses test IPv4 and IPv6 reachability separately from name resolution.
        arList.add(createCheckBoxInfo("ipv6", "IPv6 Connection", "2001:4860:4860::8888", 53));

        //server resolved
        arList.add(this.serverResolvedCheckBox);

        // The same configured ip and port as the resolve row, now tested for an actual reply.
        arList.add(createCheckBoxInfo("server", "Server Connection", MainActivity.da.mainSettings.prof.ip, MainActivity.da.mainSettings.prof.port));

        return arList;
    }

    /**
     * A positive result from Tools.pingIPResult counts as reachable and shows the time in ms; zero
     * or negative shows the target as host/port instead. For example, ping 42 gives "Server
     * Connection (42 ms)", checked.
     */
    private CheckboxInfo createCheckBoxInfo(String layoutId, String dnstext, String con, int port) {
        int ping = Tools.pingIPResult(con, port);

        String infoText = "";
        if (ping > 0) {
            infoText = dnstext + " (" + Tools.toString(ping) + " ms" + ")";
        } else {
            infoText = dnstext + " (" + con + "/" + port + ")";
        }
        CheckboxInfo checkInfo = new CheckboxInfo(layoutId, infoText, ping > 0);

        // Only the server row turns green on success and red on failure; other rows keep white and
        // the orange default of the three-argument constructor.
        if (layoutId.equals("server")) {
            checkInfo.ColorUnchecked = Color.RED;
            checkInfo.ColorChecked = Color.GREEN;
        }

        if (layoutId.equals("network"))
	        checkInfo.ColorUnchecked = Color.RED;
        //colorize ipvx
        if (layoutId.equals(ipVersion.toLowerCase(Locale.ROOT)))
	        checkInfo.ColorUnchecked = Color.RED;

        return checkInfo;
    }

    /**
     * Plain data for one status row: LayoutId is the key into checkBoxHashMap, and getTextColor
     * picks ColorChecked or ColorUnchecked according to Checked.
     */
    class CheckboxInfo {
        public CheckboxInfo(String layoutId, String text, boolean checked) {
            // unchecked in orange
            this(layoutId, text, checked, Color.WHITE, 0xFFFFA500);
        }

        public CheckboxInfo(String layoutId, String text, boolean checked, int colorChecked, int colorUnchecked) {
            LayoutId = layoutId;
            Text = text;
            Checked = checked;
            ColorChecked = colorChecked;
            ColorUnchecked = colorUnchecked;
        }

        public int getTextColor() {
            return Checked ? ColorChecked : ColorUnchecked;
        }

        public String LayoutId = "";
        public String Text = "";
        public boolean Checked = false;
        public int ColorChecked = Color.WHITE;
        public int ColorUnchecked = Color.RED;
    }
    //</editor-fold>


}
