/*
 * Keeps a tag-filtered in-memory debug buffer and writes semicolon-separated state snapshots to a
 * CSV log file on storage. appenWithStates gets device and app state from getParList, which
 * returns null when nothing forces a line and the state signature matches the last one. The first
 * line it passes on is a caption header, and later lines are value rows; appenText2LogFile filters
 * each line by level and interval and moves the file to the old name once it grows past the size
 * limit. The buffer methods run between MainActivity.da.l.lock() and unlock(). getBase64String
 * returns the current or the rotated file as Base64, LogParameter formats one CSV cell, and
 * LogPrior supplies the letter and rank of each level.
 */
package com.selnerix.statusandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class Logging {
    public static String TAG = "Logging";

    public static class LogClass {
        /**
         * Both files sit in folder under Tools.getStorageRoot(); renameToOld turns the current
         * file into this one, replacing any earlier copy.
         */
        public String oldLogFile = "oldSimmaLogFile.csv";

        public String logFilename = "SimmaLogFile.csv";
        String folder = "/Simma/";
        /**
         * Set once the caption header has been handed to appenText2LogFile; nothing in this class
         * resets it.
         */
        public boolean captExported = false;

        /**
         * Time of the last non-TEXTONLY line written. Starting at epoch 0 lets the first line pass
         * the interval check and makes alarmActive true straight away.
         */
        public Date lastLog = new Date(0);
        /**
         * Minimum gap in milliseconds between written lines; only ALLWAYS lines skip it.
         */
        public int maxLogInt = 3000;
        /**
         * 1000 * 60 * 60 = 3,600,000 ms, one hour; after this long without a written line,
         * appenWithStates forces a line.
         */
        public long minLogInt = 1000 * 60 * 60;
        /**
         * Compared with file.length()/1024.0, so the unit is 1024-byte blocks; a 102,500-byte file
         * gives about 100.1 and is rotated before the next append.
         */
        public double maxLogSizekb = 100;
        /**
         * Last state signature from getParList; an unchanged signature suppresses an unforced
         * line.
         */
        public String triggerString = "";
        /**
         * Cleared completely once it passes 10000 chars, so it holds roughly that much text plus
         * one line.
         */
        private StringBuilder DebugString = new StringBuilder();
        /**
         * An empty set lets every tag through; a non-empty set lets only the listed tags through.
         */
        public HashSet<String> enabledLogTags = new HashSet<>();
        /**
         * Gets every tag seen by logDebug, even while debug mode is off.
         */
        public HashSet<String> allLogTags = new HashSet<>();
        int logCount = 0;
        /**
         * logCount wraps at this value, so it runs 0..999999 and always fits the six-digit field
         * in a debug line.
         */
        int maxLogCount = 1000000;

        /**
         * Lines pass when their intValue is at or below this one; with INFO (40), DEBUG (50) is
         * dropped and every other level is kept.
         */
        public LogPrior maxLogLevel = LogPrior.INFO;

        /**
         * Clears the buffer after the filter changes, so it holds no lines selected by the old
         * filter.
         */
        public void setDebugLogType(String logType, boolean toSet) {
            if (toSet) {
                enabledLogTags.add(logType);
            } else {
                enabledLogTags.remove(logType);
            }
            clearDebugLog();
        }

        public boolean containsLogTag(String tag) {
            if (tag == null) {
                return false;
            }
            return enabledLogTags.contains(tag);
        }

        public void clearLogTags() {
            enabledLogTags.clear();
        }

        /**
         * Reads and clears while the lock taken here is still held, so no line can be appended
         * between the copy and the clear; returns "" if that fails.
         */
        public String getLogAndClear() {
            MainActivity.da.l.lock();
            try {
                String result = DebugString.toString();
                clearDebugLog();
                return result;
            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                MainActivity.da.l.unlock();
            }
            return "";
        }

        public String getLog() {
            MainActivity.da.l.lock();
            try {
                return DebugString.toString();
            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                MainActivity.da.l.unlock();
            }
            return "";
        }

        public void clearDebugLog() {
            MainActivity.da.l.lock();
            try {
                DebugString.setLength(0);
            } finally {
                MainActivity.da.l.unlock();
            }
        }

        /**
         * The tag is added before the debug-mode check, so allLogTags fills even while nothing is
         * buffered. A line looks like "dd.MM.yyyy HH:mm:ss.SSS:000042:TAG: text" followed by CRLF.
         */
        public void logDebug(String tag, String txt) {
            MainActivity.da.l.lock();
            try {
                allLogTags.add(tag);
                if (!MainActivity.da.debugMode) {
                    return;
                }
                if (enabledLogTags.size() > 0 && !enabledLogTags.contains(tag)) {
                    return;
                }
                if (DebugString.length() > 10000) {
                    DebugString.delete(0, DebugString.length());
                }
                DebugString.append(Tools.MyDate.now().toString("dd.MM.yyyy HH:mm:ss.SSS") + ":" + String.format(Locale.ROOT, "%06d", logCount) + ":" + tag + ": " + txt + "\r\n");
                logCount = (logCount + 1) % maxLogCount;
            } finally {
                MainActivity.da.l.unlock();
            }
        }

        /**
         * Besides building the row, this clears MainActivity.da.uiException and overwrites
         * triggerString, so every call changes shared state even when it returns null.
         */
        private LogParameter[] getParList(String customtext, boolean trigger) {
            List<LogParameter> params = new ArrayList<>();

            boolean datenabled = false;
            boolean gpsenabled = false;
            boolean ischarging = false;

            // Data counts as enabled when mobile data is connected or Wi-Fi is switched on; each
            // side checks its own manager for null first.
            datenabled = ((MainActivity.da.telMgr != null) && (MainActivity.da.telMgr.getDataState() == TelephonyManager.DATA_CONNECTED)) | ((MainActivity.da.wifi != null) && (MainActivity.da.wifi.isWifiEnabled()));

            gpsenabled = (MainActivity.da.locationManager != null && MainActivity.da.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            boolean hasgpsfix = MainActivity.da.hasGpsFix();

            //aktuellen Status holen

            MainActivity.da.refreshBatteryIntent();

            int health = -1;
            int level = -1;
            int scale = -1;
            int temperature = -1;

            // Without a battery intent, level, scale, temperature and health all stay -1 and
            // ischarging stays false.
            if (MainActivity.da.batteryStatus != null) {
                int status = MainActivity.da.batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                ischarging =  status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;

                level = MainActivity.da.batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                scale = MainActivity.da.batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                temperature = MainActivity.da.batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                health = MainActivity.da.batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            }

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) MainActivity.mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);


            // For level 45 and scale 100: batteryPct 0.45, laskEffort true (below 0.5), akku 45.
            float batteryPct = level / (float) scale;
            boolean laskEffort = batteryPct < 0.5f;
            int akku = (int) (batteryPct * 100);

            // Seconds since boot; the uptime_m column divides this by 60.
            double uptime = SystemClock.uptimeMillis() / 1000;


            // The exception text is read and cleared before the signature comparison, so a pending
            // exception always forces a line and is reported once.
            String uiException = MainActivity.da.uiException;
            MainActivity.da.uiException = "";

            if ((uiException != null) && (uiException.length() > 0))
                trigger = true; //bei Exception immer loggen!

            String ioioState = Tools.bytesToHex(new byte[]{MainActivity.da.ioOutData.ioioConnState});

            // Only these values trigger a line when they change; akku, temperature, signal
            // strength and the others only ride along. A battery not charging that drops below 50%
            // changes the second part and so triggers a line.
            String stateSignature = ""+MainActivity.da.bluetoothEnabled + (ischarging || !laskEffort) + gpsenabled + datenabled + hasgpsfix + MainActivity.da.devices.iobox.IsConnected() + health + MainActivity.da.ioOutData.canActive;

            if (!trigger && stateSignature.equals(triggerString))
                return null; //nicht loggen!

            // Stored before the row is built, so the next call compares against this state.
            triggerString = stateSignature;

            LogParameter[] result = new LogParameter[params.size()];

            String timediff;
            MainActivity.da.l.lock();
            try {
                timediff = Tools.formatDoubleDec(MainActivity.da.sharedIOInfo.timediff.getPercent() * 100,5);
            } finally {
                MainActivity.da.l.unlock();
            }

            //universal eindeutige id
            // android_id
            String androidid = "";
            // Only the first four characters of android_id, and the last four of imei below, are
            // logged, and each only when the source is longer than five characters.
            if ((MainActivity.da.android_id != null) && (MainActivity.da.android_id.length() > 5)) androidid = MainActivity.da.android_id.substring(0, 4) + "";


            String theimei = "";
            if ((MainActivity.da.imei != null) && (MainActivity.da.imei.length() > 5))
                theimei = MainActivity.da.imei.substring(MainActivity.da.imei.length() - 4) + "";

            // Defaults to true when there is no power manager.
            boolean screenon = true;
            if (MainActivity.da.powerManager != null) {
                screenon = MainActivity.da.powerManager.isScreenOn();
            }

            String queuesize = "";
            if ((MainActivity.da.sMessages != null) && (MainActivity.da.sMessages.out != null)) {
                queuesize = Tools.convertByte(MainActivity.da.sMessages.out.totalSizeByte(), 3);
            }

            String pingstate = "-";

            // Runs two reachability checks, joined as "a/b", only once the device has been up 60 s
            // and the connection state is not connected; otherwise the column shows "-".
            if ((SystemClock.elapsedRealtime() > 60000) && MainActivity.da.conState != Constant.ConnectionState.connected)
                pingstate = Tools.pingIPResult("google.com", 80) + "/" + Tools.pingIPResult("8.8.8.8", 53);

            // The order of these adds fixes the column order of both the header and the value
            // rows; reordering or adding columns misaligns rows appended to a file whose header
            // was already written.
            params.add(new LogParameter("android_id", androidid + "/" + theimei));
            params.add(new LogParameter("ischarging", ischarging));
            params.add(new LogParameter("screenon", screenon));
            params.add(new LogParameter("esave", MainActivity.da.es.isActive()));
            params.add(new LogParameter("gps", gpsenabled));
            params.add(new LogParameter("gprs", datenabled));
            params.add(new LogParameter("bluetoothstate", MainActivity.da.bluetoothEnabled));
            params.add(new LogParameter("ioiocon", MainActivity.da.devices.iobox.IsConnected()));
            params.add(new LogParameter("kline", MainActivity.da.ioOutData.klineActive));
            params.add(new LogParameter("constate", MainActivity.da.conState.id));
            params.add(new LogParameter("pingstate", pingstate));
            params.add(new LogParameter("akkulevel", akku));
            // The battery reports tenths of a degree Celsius, so 315 becomes 31.
            params.add(new LogParameter("akkutemp", (int) ((float) temperature / 10)));
            params.add(new LogParameter("gpsstrength", (int) MainActivity.da.gpsStrength));
            params.add(new LogParameter("uptime_m", (int) (uptime / 60)));
            params.add(new LogParameter("countex", MainActivity.da.countExceptions));
            params.add(new LogParameter("gsmstrength", MainActivity.da.signalStrengthPercent));
            params.add(new LogParameter("ioiostate", ioioState));
            params.add(new LogParameter("ioiogpio", MainActivity.da.getShortInputStates()));
            params.add(new LogParameter("klinestats", MainActivity.da.getShortKlineStats()));
            params.add(new LogParameter("timediff", timediff));
            params.add(new LogParameter("quesize", queuesize));
            params.add(new LogParameter("exstring", uiException));
            params.add(new LogParameter("text", customtext));

            result = params.toArray(result);

            return result;
        }

        /**
         * Applies the level filter, then the interval limit, then rotation, then appends one line.
         * lastLog advances only after the write, and not for a TEXTONLY line such as the caption.
         */
        private void appenText2LogFile(String text, LogPrior lp) {
            // A lower intValue is a higher priority. TEXTONLY (4) passes every standard
            // maxLogLevel.
            if (lp.intValue > maxLogLevel.intValue)
                return;

            if ((lp != LogPrior.ALLWAYS) && (lastLog.getTime() + maxLogInt) > System.currentTimeMillis()) {
                return; //nur alle maxLogInt ms loggen, sofern nicht als immer zu loggen vorgesehen!
            }

            try {
                File root = Tools.getStorageRoot();
                // When the root is not writable the line is dropped without any exception.
                if (root.canWrite()){
                    File dir = new File(root + folder);
                    dir.mkdirs();
                    File file = new File(dir, logFilename);
                    if((file.length()/1024.0) > maxLogSizekb)
                    {
                        // After the rename, the FileWriter below starts a new file under
                        // logFilename.
                        renameToOld();
                    }
                    FileWriter filewriter = new FileWriter(file,true);
                    BufferedWriter out = new BufferedWriter(filewriter);

                    Date d = new Date();
                    d.setTime(System.currentTimeMillis());
                    String activityTxt = Tools.MyDate.now().toString();

                    // TEXTONLY text is written as is; other lines get "time;letter;" in front,
                    // which matches the "date;loglevel;" columns of the header.
                    out.write(((lp == LogPrior.TEXTONLY)?text+"\r\n":activityTxt + ";" + lp.toString() + ";" + text + "\r\n"));
                    if (lp != LogPrior.TEXTONLY)
                        lastLog.setTime(System.currentTimeMillis());
                    out.close();
                }
            } catch (Exception e) {
                Tools.handleException(e);
            }
        }

        //loggt einzelnen Text in eine Textdatei
        public void logToTextfile(String text, String filename, boolean append) {
            // Writes nothing without permissions. Each call writes one timestamped line to the
            // named file, either appending or overwriting, with no interval, level or size checks.
            if(!MainActivity.hasPermissions) return;

            try {
                File root = Tools.getStorageRoot();
                if (root.canWrite()){
                    File dir = new File(root + folder);
                    dir.mkdirs();
                    File file = new File(dir, filename);
                    FileWriter filewriter = new FileWriter(file,append);
                    BufferedWriter out = new BufferedWriter(filewriter);

                    Date d = new Date();
                    d.setTime(System.currentTimeMillis());
                    String activityTxt = Tools.MyDate.now().toString();

                    out.write(activityTxt + ";"  + text + "\r\n");
                    out.close();
                }
            } catch (Exception e) {
                Tools.handleException(e);
            }
        }

        /**
         * The old file is deleted first so the rename has a free target.
         */
        public void renameToOld(){
            File root = Tools.getStorageRoot();
            File dir = new File(root + folder);
            File f = new File(dir, logFilename);
            File of = new File(dir, oldLogFile);
            if(of.exists())
                of.delete();
            f.renameTo(of);
        }

        /**
         * Forces the line when alarmActive reports an hour without output. CR and LF in the text
         * become "$" so each row stays on one CSV line.
         */
        public void appenWithStates(String text, LogPrior lp, boolean force) {
            if (alarmActive()) {
                force = true;
            }

            LogParameter[] par = getParList(text.replace("\r", "$").replace("\n", "$"), force);
            // Null means the state is unchanged and nothing forced a line.
            if (par == null || par.length <= 0) return;

            String val = "";
            String capt = "";
            for (LogParameter lpar : par) {
                val += lpar.getString() + ";";
                capt += lpar.getCaption() + ";";
            }

            if (!captExported) {
                // The header goes out before the first value row; its two extra columns stand for
                // the prefix appenText2LogFile adds to each value row.
                appenText2LogFile("date;loglevel;" + capt, LogPrior.TEXTONLY);
                captExported = true;
            }


            // Replaces line breaks again, this time in every column, since other values can
            // contain them too.
            appenText2LogFile(val.replace("\r", "$").replace("\n", "$"), lp);

        }

        /**
         * true reads the current file and false the rotated one. The whole file is read in one
         * call and encoded without line breaks; "" is returned on any exception, for example a
         * missing file.
         */
        public String getBase64String(boolean newfile){
            try{
                String fname = newfile?logFilename:oldLogFile;
                File root = Tools.getStorageRoot();
                File file = new File(root + folder, fname);
                FileInputStream fis = new FileInputStream(file);

                byte[] fbyte = new byte[(int) file.length()];
                fis.read(fbyte, 0, fbyte.length);

                fis.close();
                return Base64.encodeToString(fbyte, Base64.NO_WRAP);
            } catch (Exception e){
                Tools.handleException(e);
            }
            return "";
        }

        public boolean logFileExist(){
            try{
                File root = Tools.getStorageRoot();
                File file = new File(root + folder, logFilename);
                return file.exists();
            } catch (Exception e){
                Tools.handleException(e);
            }
            return false;
        }

        /**
         * With lastLog at time t, this becomes true after t + 3,600,000 ms.
         */
        private boolean alarmActive() {
            long t = System.currentTimeMillis();
            return (t > (minLogInt + lastLog.getTime()));
        }

    }

    public static class LogParameter {
        private String caption = "";
        private Object value = "";

        public LogParameter(String caption, Object value) {
            this.caption = caption;
            this.value = value;
        }

        public void setObject(Object newOb) {
            value = newOb;
        }

        public String getCaption() {
            return this.caption;
        }

        /**
         * null gives "", a Boolean gives "1" or "0", and anything else its toString with ";"
         * replaced by ",,", so "a;b" becomes "a,,b" and the column count holds.
         */
        public String getString() {
            if (value == null) return "";
            else if (value.getClass().equals(Boolean.class) || value.getClass().equals(boolean.class))
                return (((boolean) value) ? "1" : "0");
            else return (value.toString().replace(";", ",,"));
        }


    }

    /**
     * The letter goes into each non-TEXTONLY line; intValue is checked against maxLogLevel.
     */
    public enum LogPrior {
        ALLWAYS("A", 5),
        IMPORTAND("V", 10),
        ERROR("E", 20),
        WARNING("W", 30),
        INFO("I", 40),
        DEBUG("D", 50),
        TEXTONLY("T",4);

        private String s;
        private int intValue;

        LogPrior(String s, int int_value) {
            this.s = s;
            this.intValue = int_value;
        }

        @Override
        public String toString() {
            return this.s;
        }

    }


}
