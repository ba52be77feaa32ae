/*
 * Tracks a set of named locks and derives an energy-saving state that is on only while no lock is
 * held. Callers add or remove locks with setLock and then call checkEvent, which recomputes the
 * state through setState. The registered listener hears only actual changes, plus the very first
 * evaluation. Locks are kept as one string of names, each wrapped in betstr, so checking one name
 * does not match a longer name that contains it.
 */
package com.selnerix.utils;

import android.util.Log;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.Tools;

public class EnergySaver {
    public EnergySaver() {
        lastGPSactivated = new Tools.MyDate(0);
        betstr = "$";
    }

    private final String TAG = "EngerySaver";

    public void checkEvent() {
        boolean saveEnergy = false;
        try {
            //energy saving only while no lock is set
            if (lockStr.length() <= 0) {
                saveEnergy = true;
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        } finally {
            // Run in finally so an exception still pushes a state, which is then false.
            setState(saveEnergy);
        }
    }
    private int gpsMaxOnTime_s = 120;
    private String lockStr = "";
    OnEsaveStateListener myEsaveStatelistener = null;
    private Tools.MyDate lastGPSactivated;

    private void setState(boolean newState) {
        // oldState is null until the first call, so the first call always notifies the listener.
        if (oldState == null || oldState != newState) {
            onEstateChange(newState);
            oldState = newState;
        }
        // The timestamp is refreshed on every call that leaves saving off, not only on changes.
        if (!newState) {
            lastGPSactivated = Tools.MyDate.now();
        }
    }

    private Tools.MyDate getLastFix() {
        if(MainActivity.da.actLocation==null) return new Tools.MyDate(0);
        return new Tools.MyDate(MainActivity.da.actLocation.getTime());
    }

    public interface OnEsaveStateListener {
        public void onChange(boolean newState);
    }

    public void setOnEsaveStateListener(OnEsaveStateListener listener) {
        myEsaveStatelistener = listener;
    }

    private void onEstateChange(boolean newState) {
        if (myEsaveStatelistener != null) {
            myEsaveStatelistener.onChange(newState);
        }
    }

    private Boolean oldState = null;


    public boolean isActive() {
        // False before the first checkEvent, since oldState starts as null.
        return oldState != null && oldState;
    }


    public void setLock(String par, boolean state) {
        // Example: par "gps" with betstr "$" gives "$gps$"; adding an existing lock or removing an
        // absent one changes nothing.
        String betPar = betstr + par + betstr;
        String s = "";
        if (state && !lockStr.contains(betPar)) {
            lockStr += betPar;
            s += "newLock=%s;";
        }
        if (!state && lockStr.contains(betPar)) {
            lockStr = lockStr.replace(betPar, "");
            s += "removedLock=%s;";
        }
        // Logs only when a lock was actually added or removed.
        if (s.length() > 0) {
            s += " actLock=%s;";
            Log.i(TAG, String.format(s, betPar, lockStr));
        }

    }

    String betstr;

    public boolean checkLock(String par) {
        return lockStr.contains(betstr + par + betstr);
    }


    @Override
    public String toString() {
        String ret = "";
        Tools.MyTimeSpan ts = new Tools.MyTimeSpan(getLastFix(), Tools.MyDate.now());
        boolean movedAfterFix = MainActivity.da.motionSensor.getLastMoto().after(getLastFix());
        ts = new Tools.MyTimeSpan(MainActivity.da.motionSensor.getLastMoto(),Tools.MyDate.now());
        return ret + Tools.formatString("lockstr=%1$s; enabled=%2$s\r\n",
                lockStr, oldState);

    }
}
