/*
 * Connects to an external navigation app through its client library: it creates the client and
 * trip manager on demand, plans trips to coordinate targets and brings the app forward, or on some
 * device variants sends it a view intent instead. `init` registers a trip progress listener that
 * shares `myrout`, `nextTarget` and `driveWithViapoint` with `startRoute`, so a trip planned
 * through via points can be replanned straight to its final target. The error callback clears the
 * client, which makes availability false until the next `isAvailable(true)` runs `init` again. A
 * separate method hands a GPX route file to the app by intent.
 */
package com.selnerix.apis;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.selnerix.statusandroid.Logging;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.Tools;
import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navapp.NavAppClient;
import com.obsatro.navapp.NavAppError;
import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.Trip;
import com.obsatro.navapp.TripManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class TomTomApi {
    /**
     * Set only after the client, trip manager and progress listener are all in place, so a failure
     * partway through `init` leaves availability false.
     */
    private boolean sucinit = false;
    private NavAppClient mNavappClient = null;
    private TripManager mavTripManager = null;
    private final static String TAG = "SimmaTomTomAPI";

    /**
     * These three fields are written by `startRoute` and read by the progress listener; `myrout`
     * being non-null marks a pending distance check.
     */
    private Tools.LatLonTarget nextTarget = null;
    private Routeable myrout = null;
    private boolean driveWithViapoint = false;

    public boolean isAvailable() {
        return this.mNavappClient != null && sucinit;
    }

    /**
     * With `initifnot` true, a missing client is created by one `init` attempt and the result of
     * that attempt is returned.
     */
    public boolean isAvailable(boolean initifnot) {
        if (!Tools.isTomTom()) return false;
        if (!initifnot) return isAvailable();
        if (isAvailable()) return true;

        init();
        return isAvailable();
    }



    public void init() {
        try {

            if (isAvailable()) return; //(already init sucessfull)
            if (!Tools.isTomTom()) return; //(never init if no TomTom!)


            this.mNavappClient = NavAppClient.Factory.make(MainActivity.mainActivity, mErrorCallback);

            this.mavTripManager = this.mNavappClient.getTripManager();

            this.mavTripManager.registerTripProgressListener(new Trip.ProgressListener() {
                @Override
                public void onTripProgress(Trip trip, long remainingTime, int remainingDistance) {
                    try {
                        // The lower bound on the stored distance prevents division by zero and
                        // skips targets whose distance is zero or negative.
                        if (myrout != null && driveWithViapoint && nextTarget != null && nextTarget.getDistance() >= 0.0000001) {
                            // Example: 1300 m remaining against a stored 1000 m gives 1.3, logged
                            // as 130% and above the 1.2 limit, so the trip is replanned; 1100 m
                            // gives 1.1 and the current trip is kept.
                            double myfaktor = (remainingDistance * 1.0) / nextTarget.getDistance();

                            Log.i(TAG, "Check if Waypoints good: TomTom: " + remainingDistance + "m Simma: " + nextTarget.getDistance() + "m => " + ((int) (100.0 * myfaktor)) + "%");
                            if (myfaktor > 1.2) {
                                Log.i(TAG, "Set Route without Waypoints");
                                Trip.PlanListener planListener = new Trip.PlanListener() {
                                    @Override
                                    public void onTripPlanResult(Trip result, Trip.PlanResult planResult) {
                                    }
                                };
                                // Planning with only the final routeable drops the via points; the
                                // plan result is not used.
                                mavTripManager.planTrip(myrout,planListener);
                            }
                            // Cleared whether or not a replan happened, so the comparison runs
                            // once per `startRoute` call.
                            myrout = null;
                        }
                    } catch (Exception ex) {
                        Tools.handleException(ex, EnumSet.of(Tools.ExFlag.SHOWTOAST));
                    }
                }

                @Override
                public void onTripArrival(Trip trip) {

                }
            });
            sucinit = true;
        } catch (Exception ex) {
            // A not-installed error on a device whose model name matches is shown to the user as a
            // long toast; every other failure goes to the generic handler.
            if(ex.getMessage() != null && ex.getMessage().contains("is NavApp installed?") && Build.MODEL.toLowerCase().contains("tomtom"))
            {
                Tools.showToast(ex.getMessage(),Toast.LENGTH_LONG);
            } else Tools.handleException(ex);
        }
    }

    public void startRoute(ArrayList<Tools.LatLonTarget> targets) {
        try {
            if (!isAvailable(true)) return;

            if (!Tools.isTomTom()) return;

            if (targets != null) {
                if(targets.size()>0) {
                    Routeable route;
                    List<Routeable> viaPointsRouteables = new ArrayList<Routeable>();

                    // Every target except the last becomes a via point, in list order.
                    for (int i = 0; i < targets.size() - 1; i++) {
                        viaPointsRouteables.add(mNavappClient.makeRouteable(targets.get(i).getLatY(), targets.get(i).getLongX()));
                    }
                    // A single target has no via points, which keeps the progress listener from
                    // replanning.
                    driveWithViapoint = targets.size() >= 2;

                    int lastindex = targets.size() - 1;
                    route = mNavappClient.makeRouteable(targets.get(lastindex).getLatY(), targets.get(lastindex).getLongX());
                    myrout = route;
                    nextTarget = targets.get(lastindex);

                    Trip.PlanListener planListener = new Trip.PlanListener() {
                        @Override
                        public void onTripPlanResult(Trip result, Trip.PlanResult planResult) {
                        }
                    };

                    // The overload without via points is used for a single target.
                    if (viaPointsRouteables.size() <= 0)
                        mavTripManager.planTrip(route, planListener);
                    else
                        mavTripManager.planTrip(route, viaPointsRouteables, planListener);
                }
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    public void startRoute(Tools.LatLonTarget target) {
        try
        {
            // Null or invalid targets are ignored without any message.
            if (target == null) return;
            if (!target.isValid()) return;

            ArrayList<Tools.LatLonTarget> targets = new ArrayList<>();
            targets.add(target);
            // On these device variants the coordinates go straight to the navigation app package
            // as a view intent, bypassing the client; otherwise the trip is planned and the app
            // brought to the front.
            if (Tools.isTomTomPlay() || Tools.isWebFleet8375()) {
                final Uri uri = Uri.parse("google.navigation:q=" + target.toStringLatLon());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.setPackage("com.obsatro.navpad.navapp");
                MainActivity.mainActivity.startActivity(i);
            } else {
                startRoute(targets);
                openNavi();
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    public void openNavi(){
        Tools.openApp("com.obsatro.navpad.navapp");
    }

    //------------------------------------------------------------------------------------------------------

    private ErrorCallback mErrorCallback = new ErrorCallback() {
        @Override
        public void onError(NavAppError e) {
            try {
                String errmsg = "onError(" + e.getErrorMessage() + ")\n" + e.getStackTraceString();
                MainActivity.mainActivity.logData(true, errmsg, Logging.LogPrior.ERROR);
                Log.e("TomTomCallback", errmsg);
                // The alert appears only in debug mode; logging always happens.
                if (MainActivity.da.debugMode) Tools.showAlertMessage(e.getErrorMessage());
                // Clearing the client makes `isAvailable()` false, so the next `isAvailable(true)`
                // rebuilds it through `init`.
                mNavappClient = null;
            }
            catch(Exception ex){
                Tools.handleException(ex);
            }
        }
    };

    public void importSingleRouteToNavigation()
    {
        try{
            final Uri uri = Uri.fromFile(Tools.getSimmaFile("route.gpx"));
            Intent intent = new Intent();
            intent.setAction("tomtom.intent.action.IMPORT_SINGLE_ROUTE");
            // `setFlags` replaces all flags, so the read-permission flag must be added after it or
            // it would be lost.
            intent.putExtra(Intent.EXTRA_STREAM,uri).setType("application/gpx").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            MainActivity.mainActivity.startActivity(intent);
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }
}
