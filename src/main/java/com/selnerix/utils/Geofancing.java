/*
 * Switches the work status automatically from the current position, checked against the first
 * entry of MainActivity.da.tasks. checkEvent runs repeatedly; it first maintains lastArrive for
 * the drive-end and work states. Then, while the connection state is not connected and the task is
 * not a plant position, it presses the drive-end, work-end or drive button when the position
 * enters or leaves the task's circles. diaarrive gives the arrival radius and dialeav the leave
 * radius. oldState carries the status from the previous call, so lastArrive is recomputed after a
 * status change.
 */
package com.selnerix.utils;

import android.location.Location;
import android.widget.Button;

import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.MainData;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

public class Geofancing {

    public static class GeoChecker {
        public static boolean isArriving(Location actLoc, Tools.ServerTask target) {
            return isInTarget(actLoc, target, true);
        }

        public static boolean isLeaving(Location actLoc, Tools.ServerTask target) {
            // Leaving means not inside the dialeav circle; because isIn returns false for invalid
            // points, an invalid position counts as leaving.
            return !isInTarget(actLoc, target, false);
        }

        private static boolean isInTarget(Location actLoc, Tools.ServerTask target, boolean arrive) {
            return isIn(new Tools.LatLon(actLoc), target.tgps, arrive ? target.diaarrive : target.dialeav);
        }

        public static boolean isIn(Tools.LatLon p1, Tools.LatLon p2, double radius) {
            // Missing or invalid points count as outside; the comparison is strict, so a distance
            // equal to the radius is outside.
            if (p1 == null || p2 == null || !p1.isValid() || !p2.isValid()) return false;
            return p1.distanceTo(p2) < radius;
        }
    }

    private Tools.LatLon lastArrive = null;
    private Constant.CurState oldState = Constant.CurState.vsUndefined;

    public void checkEvent() {
        if (MainActivity.da == null) return;
        try {
            Tools.ServerTask t = null;
            if (MainActivity.da.tasks != null && MainActivity.da.tasks.size() > 0)
                t = MainActivity.da.tasks.get(0);
            // A radius at or near zero disables geofencing for this task.
            if (t == null || t.dialeav <= 0.0000001 || t.diaarrive <= 0.0000001) return;
            if (MainActivity.da.curStateEnum == Constant.CurState.vsDriveEnd
                    || MainActivity.da.curStateEnum == Constant.CurState.vsWork
                    || MainActivity.da.curStateEnum == Constant.CurState.vsWorkEnd) {
                // Recomputed while lastArrive is set or right after entering one of these states;
                // once it becomes null within the same state, it stays null.
                if (lastArrive != null || oldState != MainActivity.da.curStateEnum) {
                    // During work on a plant loading task, lastArrive holds the task point only
                    // while inside the arrival circle; in the other cases it takes the current
                    // position.
                    if (MainActivity.da.curStateEnum == Constant.CurState.vsWork
                            && t.postype == Constant.DitaskPostype.ptPlant.v
                            && t.tasktype == Constant.DitaskType.ttLoad.state) {
                        if (GeoChecker.isArriving(MainActivity.da.actLocation, t)) {
                            lastArrive = t.tgps;
                        } else {
                            lastArrive = null;
                        }
                    } else {
                        lastArrive = new Tools.LatLon(MainActivity.da.actLocation);
                    }
                }
            } else if (MainActivity.da.curStateEnum == Constant.CurState.vsDrive) {
                lastArrive = null;
            }
            // Automatic switching is skipped while connected and for plant positions; the
            // lastArrive tracking above still runs in those cases.
            if (MainActivity.da.conState == Constant.ConnectionState.connected) return;
            if (t.postype == Constant.DitaskPostype.ptPlant.v) return;

            if (MainActivity.da.actLocation == null) return;
            if (MainActivity.da.curStateEnum == Constant.CurState.vsDrive) {
                // Only tasks with a positive number whose proddate is earlier than two hours from
                // now are acted on.
                if (t.taskno > 0 && t.proddate.before(Tools.MyDate.now().addHours(2))) {
                    if (GeoChecker.isArriving(MainActivity.da.actLocation, t)) {
                        // Drive end is pressed only when inside the arrival circle and the vehicle
                        // is no longer driving.
                        if (!MainActivity.da.isDriving()) {
                            MainActivity.mainActivity.ButPress(Constant.CurState.vsDriveEnd, (android.widget.Button) MainActivity.mainActivity.findViewById(com.selnerix.statusandroid.R.id.btDriveEnd), true);
                            MainActivity.mainActivity.updateButtonState();
                        }
                    }
                }
            }

            if (MainActivity.da.curStateEnum == Constant.CurState.vsWork) {
                if (t.taskno > 0 && t.proddate.before(Tools.MyDate.now().addHours(2))) {
                    if (GeoChecker.isLeaving(MainActivity.da.actLocation, t) && MainActivity.da.isDriving()) {
                        // Work end is back-dated to lastDischarge when that discharge came after
                        // the recorded work start and the work start's year is above 2000;
                        // otherwise it uses the current time.
                        if (MainActivity.da.lastDischarge.after(MainActivity.da.stateSwitchDates[Constant.CurState.vsWork.state]) && MainActivity.da.stateSwitchDates[Constant.CurState.vsWork.state].getYear() > 2000) {
                            MainActivity.mainActivity.ButPress(Constant.CurState.vsWorkEnd, (android.widget.Button) MainActivity.mainActivity.findViewById(com.selnerix.statusandroid.R.id.btWorkEnd), true, MainActivity.da.lastDischarge);
                        } else {
                            MainActivity.mainActivity.ButPress(Constant.CurState.vsWorkEnd, (android.widget.Button) MainActivity.mainActivity.findViewById(com.selnerix.statusandroid.R.id.btWorkEnd), true,Tools.MyDate.now());
                        }
                        MainActivity.mainActivity.updateButtonState();
                    }
                }
            }
            if (MainActivity.da.curStateEnum == Constant.CurState.vsWorkEnd) {
                if (t.taskno > 0 && t.proddate.before(Tools.MyDate.now().addHours(2))) {
                    if (GeoChecker.isLeaving(MainActivity.da.actLocation, t) && MainActivity.da.isDriving()) {
                        MainActivity.mainActivity.ButPress(Constant.CurState.vsDrive, (android.widget.Button) MainActivity.mainActivity.findViewById(com.selnerix.statusandroid.R.id.btDrive), true);
                        MainActivity.mainActivity.updateButtonState();
                    }
                }
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        } finally {
            // Stored in finally so early returns inside the try and exceptions still update the
            // state compared against on the next call.
            oldState = MainActivity.da.curStateEnum;
        }
    }
}
