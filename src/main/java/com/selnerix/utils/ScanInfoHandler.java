/*
 * Collects nearby Wi-Fi access points and Bluetooth LE devices and reports them to the server at a
 * configurable interval as a JSON scan message. handleServerMsg sets the mode, interval and filter
 * flags while holding a shared lock, then calls checkEvent. checkEvent starts or stops both
 * scanners when the enabled state changes, then lets checkSendMessage decide whether to send. Scan
 * callbacks write every sighting into two MyScanResultList instances per radio. The server lists
 * are emptied on each send attempt whose interval has elapsed, whether the batch is sent or
 * discarded.
 */
package com.selnerix.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.Tools;
import com.selnerix.statusandroid.Tools.MyDate;
import com.selnerix.statusandroid.Tools.MyTimeSpan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanInfoHandler {
    /**
     * Assigned only in startWlanScan; stopWlanScan unregisters the receiver only when this is
     * non-null.
     */
    WifiManager mWifiManager = null;

    private BluetoothLeScanner bluetoothLeScanner = null;
    private Handler handler = new Handler();
    private boolean scanning;
    /**
     * Delay of 10,000 ms between one Wi-Fi result broadcast and the next startScan request.
     */
    private static final long SCAN_PERIOD = 1000 * 10;
    private boolean onlyWhenNoGps = false;
    private boolean onlyWhenMotion = false;
    /**
     * 0 scans both radios, 1 only Wi-Fi, 2 only Bluetooth; any other value makes both
     * scanWlanEnabled and scanBluetoothEnabled false.
     */
    int modus = 0;
    /**
     * Start of the current reporting window: reset by start and after each sent message, and
     * passed along as the window start when sending.
     */
    MyDate lastServerMessageSent = new MyDate(0);
    /**
     * Zero means reporting is off; isEnabled needs at least 1 ms.
     */
    MyTimeSpan sendServerMessageInterval = MyTimeSpan.FromSeconds(0);
    /**
     * With onlyWhenMotion set and no motion, sending is held back until 10 minutes have passed
     * since the last message.
     */
    MyTimeSpan minServerMessageInterval = MyTimeSpan.FromMinutes(10);
    /**
     * With onlyWhenNoGps set, Wi-Fi entries are left out while the last good location is under 30
     * seconds old.
     */
    MyTimeSpan noGpsTime = MyTimeSpan.FromSeconds(30);

    /**
     * Fed by the same callbacks as the server lists but not drained by checkSendMessage, so these
     * keep the 2-minute default timeout.
     */
    public MyScanResultList scanresults_bluetooth = new MyScanResultList();

    public MyScanResultList scanresults_wlan = new MyScanResultList();

    /**
     * Drained on every send attempt after the interval has elapsed; handleServerMsg sets their
     * timeout to the interval plus 10 seconds.
     */
    public MyScanResultList scanresults_bluetooth_server = new MyScanResultList();

    public MyScanResultList scanresults_wlan_server = new MyScanResultList();


    /**
     * A zero interval makes checkEvent see a change to disabled, which stops both scanners.
     */
    public void disableScan() {
        sendServerMessageInterval = MyTimeSpan.FromSeconds(0);
        checkEvent();
    }

    public boolean isEnabled() {
        return sendServerMessageInterval.getTotalMs() >= 1;
    }

    private boolean lastEnabled = false;

    /**
     * Starts or stops scanning only when the enabled state differs from the previous call, so
     * repeated calls while enabled only check whether a message is due.
     */
    public void checkEvent() {
        boolean isEnabled = isEnabled();
        if (isEnabled != lastEnabled) {
            lastEnabled = isEnabled;
            if (isEnabled) {
                start();
            } else {
                stop();
            }
        }
        if (!isEnabled)
            return;
        checkSendMessage();
    }


    private void start() {
        try {
            // Resetting the timestamp makes the first message wait a full interval after scanning
            // starts.
            lastServerMessageSent = MyDate.now();
            if (scanWlanEnabled()) {
                startWlanScan();
            }
            if (scanBluetoothEnabled()) {
                startBluetoothScan();
            }

        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    public boolean scanWlanEnabled() {
        return (modus == 0 || modus == 1);
    }

    public boolean scanBluetoothEnabled() {
        return (modus == 0 || modus == 2);
    }

    private void stop() {
        try {
            stopWlanScan();
            stopBluetoothScan();
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    /**
     * Fetched from the default adapter on first use and cached for later start and stop calls.
     */
    private BluetoothLeScanner getLeScanner() {
        if (bluetoothLeScanner == null)
            bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        return bluetoothLeScanner;
    }

    private void startBluetoothScan() {
        try {
            getLeScanner().startScan(leScanCallback);
        } catch (SecurityException e) {
            Tools.handleException(e);
        }
    }

    private void stopBluetoothScan() {
        try {
            getLeScanner().stopScan(leScanCallback);
        } catch (SecurityException e) {
            Tools.handleException(e);
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }


    /**
     * Each Bluetooth advertisement updates both Bluetooth lists. A failed getName call is
     * swallowed and the name stays empty.
     */
    private final ScanCallback leScanCallback =
            new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    try {
                        super.onScanResult(callbackType, result);
                        String mac = result.getDevice().getAddress();
                        int signalStrength = result.getRssi();
                        MainActivity.da.log.logDebug("scan_blt", mac + " -> " + signalStrength + " dbm");

                        String name = "";
                        try {
                            name = result.getDevice().getName();
                        } catch (Exception ex) {
                        }
                        scanresults_bluetooth.AddResult(mac, name, signalStrength);
                        scanresults_bluetooth_server.AddResult(mac, name, signalStrength);
                    } catch (SecurityException ex) {
                        Tools.handleException(ex);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }

                }
            };

    private void startWlanScan() {

        try {
            mWifiManager = (WifiManager) MainActivity.mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The receiver is registered before startScan so the first results broadcast is not
            // missed.
            MainActivity.mainActivity.registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            mWifiManager.startScan();
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    private void stopWlanScan() {
        try {
            if (mWifiManager != null) {
                MainActivity.mainActivity.unregisterReceiver(mWifiScanReceiver);
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    /**
     * Each results broadcast adds every current Wi-Fi result to both lists. While Wi-Fi mode stays
     * on, it then schedules the next startScan 10 seconds later, so the scan repeats without a
     * timer of its own.
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            try {
                if ((modus != 0 && modus != 1))
                    return;
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    List<android.net.wifi.ScanResult> list = mWifiManager.getScanResults();
                    for (android.net.wifi.ScanResult scan : list) {
                        String bssid = scan.BSSID;
                        String name = scan.SSID;
                        int signalStrength = scan.level;
                        MainActivity.da.log.logDebug("scan_wlan", bssid + "(" + name + ") -> " + signalStrength + " dBm");
                        scanresults_wlan.AddResult(bssid, name, signalStrength);
                        scanresults_wlan_server.AddResult(bssid, name, signalStrength);
                    }
                }
                if (scanWlanEnabled()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mWifiManager.startScan();
                        }
                    }, SCAN_PERIOD);
                }
            } catch (SecurityException ex) {
                Tools.handleException(ex);
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
        }
    };


    /**
     * Returns until the interval has elapsed. For example, with a 60 s interval and a last send at
     * 10:00:00, nothing happens before 10:01:00. A batch that is held back is cleared without
     * moving lastServerMessageSent, so the check runs again on every later call.
     */
    private void checkSendMessage() {
        if (lastServerMessageSent.add(sendServerMessageInterval).afterNow())
            return;
        boolean sendIt = true;
        // With more than five messages waiting to go out, this batch is dropped rather than adding
        // another.
        if (MainActivity.da.sMessages.out.totalSize() > 5)
            sendIt = false;
        else if (onlyWhenMotion &&
                !MainActivity.da.motionSensor.isMotion() &&
                lastServerMessageSent.add(minServerMessageInterval).afterNow())
            sendIt = false;
        if (!sendIt) {
            scanresults_wlan_server.getResultsAndClear();
            scanresults_bluetooth_server.getResultsAndClear();
            return;
        }
        // True only when the flag is set and a good location was recorded within the last 30
        // seconds.
        final boolean onlyWithoutGps = (onlyWhenNoGps && MainActivity.da.lastServerGoodLocation.add(noGpsTime).afterNow());
        try {
            JSONObject ret = new JSONObject();
            JSONArray l = new JSONArray();
            // getResultsAndClear runs before the loop, so the Wi-Fi list is emptied even when the
            // loop breaks on its first pass.
            for (MyScanResult entry : scanresults_wlan_server.getResultsAndClear()) {
                if (onlyWithoutGps)
                    break;
                if (!scanWlanEnabled())
                    break;
                l.put(entry.getJson(MyScanResultType.wlan.id));
            }
            for (MyScanResult entry : scanresults_bluetooth_server.getResultsAndClear()) {
                if (!scanBluetoothEnabled())
                    break;
                l.put(entry.getJson(MyScanResultType.blt.id));
            }
            // If the GPS is good and no Bluetooth entries remain, nothing is sent and the
            // timestamp stays, so another attempt is made on the next call.
            if (onlyWithoutGps) {
                if (l.length() == 0)
                    return;
            }
            ret.put("scans", l);
            MainActivity.da.sMessages.sendScanInfoMessage(lastServerMessageSent, (int) sendServerMessageInterval.getTotalMs(), ret.toString());
            lastServerMessageSent = MyDate.now();
        } catch (Exception ex) {
            Tools.handleException(ex);

        }
    }

    /**
     * Expects at least five fields: list[1] mode, list[2] interval in ms, list[3] and list[4] the
     * no-GPS and motion flags. A shorter array throws inside the try after earlier fields are
     * already updated; the finally block still releases the lock.
     */
    public void handleServerMsg(String[] list) {
        MainActivity.da.l.lock();
        try {
            String name = list[0];

            modus = Tools.tryIntParse(list[1], 0);
            int interval = Tools.tryIntParse(list[2], 0);
            onlyWhenNoGps = Tools.tryBooleanParse(list[3]);
            onlyWhenMotion = Tools.tryBooleanParse(list[4]);
            // For example, a 60000 ms interval drops entries not seen for 70 seconds at the next
            // cleanup.
            scanresults_bluetooth_server.setTimeOutSpan(interval + 10 * 1000);
            scanresults_wlan_server.setTimeOutSpan(interval + 10 * 1000);
            sendServerMessageInterval = MyTimeSpan.FromMilliseconds(interval);
            // Running scans stop; checkEvent starts them again with the new mode unless the
            // interval (0) switches them off.
            if (lastEnabled)
                stop();
            // Forcing false makes checkEvent treat any nonzero interval as a change, so start runs
            // and resets the reporting window.
            lastEnabled = false;
            checkEvent();
        } catch (Exception ex) {
            Tools.handleException(ex);
        } finally {
            MainActivity.da.l.unlock();
        }
    }

    /**
     * The id is written as the "type" field of each JSON entry.
     */
    public enum MyScanResultType {
        wlan(1), blt(2);
        public int id;

        private MyScanResultType(int id) {
            this.id = id;
        }

    }

    /**
     * Map from MAC or BSSID to its sighting statistics; each method synchronizes on the list
     * instance.
     */
    public static class MyScanResultList {
        private MyDate lastClean = MyDate.now();
        private MyTimeSpan timeOutSpan = MyTimeSpan.FromMinutes(2);

        public void setTimeOutSpan(long ms) {
            timeOutSpan = MyTimeSpan.FromMilliseconds(ms);
        }

        final HashMap<String, MyScanResult> entries = new HashMap<>();

        /**
         * Repeated sightings of one id merge into a single entry, and every add also gives
         * cleanOld a chance to run.
         */
        public void AddResult(String id, String name, double signalStrength) {
            synchronized (this) {
                if (entries.get(id) == null)
                    entries.put(id, new MyScanResult(id, name));
                entries.get(id).setSeen(signalStrength);
                cleanOld();
            }
        }

        /**
         * Runs at most once per 10 seconds; a timeout of zero or less disables removal. Keys are
         * collected first and removed afterwards, because removing from a HashMap while iterating
         * its entrySet throws ConcurrentModificationException. Example: with a 70 s timeout, an
         * entry last seen at 10:00:00 goes at the first cleanup after 10:01:10.
         */
        private void cleanOld() {
            synchronized (this) {
                if (lastClean.addSeconds(10).afterNow())
                    return;
                lastClean = MyDate.now();
                if (timeOutSpan.getTotalMs() <= 0)
                    return;
                ArrayList<String> toRemove = new ArrayList<>();
                for (Map.Entry<String, MyScanResult> entry : entries.entrySet()) {
                    String k = entry.getKey();
                    MyScanResult v = entry.getValue();
                    if (!v.isOld(timeOutSpan))
                        continue;
                    toRemove.add(k);
                }
                for (String k : toRemove) {
                    entries.remove(k);
                }
            }
        }


        /**
         * Returns a new list, but its elements are the same entry objects held in the map.
         */
        public ArrayList<MyScanResult> getResults() {
            synchronized (this) {
                ArrayList<MyScanResult> l = new ArrayList<>();
                for (Map.Entry<String, MyScanResult> entry : entries.entrySet()) {
                    MyScanResult v = entry.getValue();
                    l.add(v);
                }
                return l;
            }
        }

        /**
         * Copying and clearing happen under one lock, so no add can fall between them and be lost.
         */
        public ArrayList<MyScanResult> getResultsAndClear() {
            synchronized (this) {
                ArrayList<MyScanResult> l = new ArrayList<>();
                for (Map.Entry<String, MyScanResult> entry : entries.entrySet()) {
                    MyScanResult v = entry.getValue();
                    l.add(v);
                }
                entries.clear();
                return l;
            }
        }
    }

    public static class MyScanResult implements Comparator<MyScanResult> {
        public MyDate FirstSeen = new MyDate(0);
        public MyDate LastSeen = new MyDate(0);
        public int SeenCounter = 0;
        public MyDate HighestLevelSeen = new MyDate(0);
        /**
         * Starting at the lowest double makes the first reading always become the highest.
         */
        public double HighestLevel = -Double.MAX_VALUE;
        public double LastLevel = -Double.MAX_VALUE;
        public String Id = "";
        public String Name = "";

        public MyScanResult(String id, String name) {
            Id = id;
            Name = name;
        }

        /**
         * FirstSeen is set only while its time is still 0, that is, on the first sighting. On a
         * tie with the best level (>=), HighestLevelSeen moves to the newer time.
         */
        public void setSeen(double signalStrength) {
            SeenCounter++;
            MyDate now = MyDate.now();
            if (FirstSeen.getTime() <= 0)
                FirstSeen = now;
            LastSeen = now;
            LastLevel = signalStrength;
            if (signalStrength >= HighestLevel) {
                HighestLevel = signalStrength;
                HighestLevelSeen = now;
            }
        }

        /**
         * A null timeout counts as expired.
         */
        public boolean isOld(MyTimeSpan timeout) {
            if (timeout == null)
                return true;
            return LastSeen.add(timeout).beforeNow();
        }

        @Override
        public String toString() {
            String ret = Id + "(" + Name + "): ";
            ret += "LastSeen=" + LastSeen.toString("hh:mm:ss") + "@" + LastLevel + "dBm ";
            ret += "HighestSeen=" + HighestLevelSeen.toString("hh:mm:ss") + "@" + HighestLevel + "dBm ";
            return ret;
        }

        /**
         * Orders by last signal level ascending; with dBm values such as -80 and -50, the weaker
         * device comes first.
         */
        @Override
        public int compare(MyScanResult lhs, MyScanResult rhs) {
            return Double.compare(lhs.LastLevel, rhs.LastLevel);
        }

        /**
         * Reports the strongest level seen, not the latest one.
         */
        public JSONObject getJson(int resultType) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("mac", Id);
                ret.put("level", HighestLevel);
                ret.put("name", Name);
                ret.put("type", resultType);
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
            return ret;
        }

    }

}
