/*
 * Shows a map of the current task's target, using either a TomTom or a Google map backend through
 * MapInter. Markers and polylines are kept in static caches so they can be replayed once the map
 * is ready. The route polyline comes from the server: when the target changes, or when the driver
 * strays from the line, a route request is sent, and putRouteList draws the answer. While the
 * driver moves, the line is trimmed behind them and the camera follows, except within ten seconds
 * of a touch. Every map call is gated by isAva, which needs the activity, a ready map interface
 * and an open state (set in onResume, cleared in onStop).
 */
package com.selnerix.dialog;

import static com.selnerix.statusandroid.MainActivity.da;
import static com.selnerix.statusandroid.Tools.distFrom;
import static com.selnerix.statusandroid.Tools.handleException;
import static com.selnerix.statusandroid.Tools.toggleFullscreen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selnerix.apis.MapsInterface.GoogleMapsInterface;
import com.selnerix.apis.MapsInterface.MapInter;
import com.selnerix.apis.MapsInterface.MyCameraPosition;
import com.selnerix.apis.MapsInterface.MyMarker;
import com.selnerix.apis.MapsInterface.MyPolyline;
import com.selnerix.apis.TomTomInterface;
import com.selnerix.fragments.Status.StatusFragment;
import com.selnerix.statusandroid.Constant.ConnectionState;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.statusandroid.Tools.LatLon;
import com.selnerix.statusandroid.Tools.LatLonTarget;
import com.selnerix.statusandroid.Tools.MyDate;
import com.selnerix.statusandroid.Tools.MyTimeSpan;
import com.selnerix.statusandroid.Tools.ServerTask;

import java.util.ArrayList;
import java.util.List;

/**
 * All state is static so that the static methods, which run without an instance, reach the current
 * activity through mapActivity and the map through mapint.
 */
public class MapActivity extends Activity
{
    final static String TAG = "MapActivity"; 
    /**
     * One id names both the target marker and the route polyline; markers and polylines are kept
     * in separate arrays, so the two do not collide.
     */
    final static int MARKER_TARGET_ID = 1;
    /**
     * event sends a refresh map message at most once per this many milliseconds while the map is
     * open.
     */
    final static long MAP_REFRESH_TIME = 60000;

    /**
     * Milliseconds after the last touch before the camera follows the current location again.
     */
    final static long AUTO_CAM_DELAY = 10000;
    /**
     * Map states passed to sendMapMessage: CLOSE in onStop, OPEN and REFRESH in onResume, and
     * REFRESH again from event.
     */
    private final static int MAPSTATE_CLOSE = 0;
    private final static int MAPSTATE_OPEN = 1;
    private final static int MAPSTATE_REFRESH = 2;
    private static MyDate lastrefresh = MyDate.now();

    /**
     * markers and polys hold the wanted map content even while the map is unavailable.
     * markersDevice and polysDevice are the copies mapReady compares them against; setPoly records
     * each polyline it pushes in polysDevice.
     */
    private static SparseArray<MyMarker> markers = new SparseArray<>();
    private static SparseArray<MyPolyline> polys = new SparseArray<>();
    private static SparseArray<MyMarker> markersDevice = new SparseArray<>();
    private static SparseArray<MyPolyline> polysDevice = new SparseArray<>();
    /**
     * Updated on every touch and after the first automatic zoom-all; shouldSetCurLoc measures the
     * auto-camera delay from it.
     */
    private static MyDate lastManCam = new MyDate(0);
    /**
     * Time in milliseconds of the last route request trigger, used by locationUpdate for its 20
     * second limit on reroutes.
     */
    static long lastGetRoute = 0;
    /**
     * Coordinates string of the target whose route was last requested; checkDestinationChange
     * requests a new route whenever the next target's string differs.
     */
    private static String currentDest = "";
    public static MapInter mapint = null;
    /**
     * Set while a route request is in flight and cleared by putRouteList, so sendGetRoute sends at
     * most one request at a time.
     */
    private static boolean isWaitingForRouteList = false;

    public static MapActivity mapActivity = null;

    /**
     * Last smoothed bearing, fed back as the previous value into exponentialSmoothing.
     */
    static float smoothbearing = 0;
    static float ALPHA = 0.33f; // smoothing factor, recalculated in exponentialSmoothing

    private static ServerTask forcedServerTask = null;
    private static boolean isOpen = false;
    /**
     * True until the first route arrives, so that route is shown with zoomAll unless the driver is
     * already moving.
     */
    private static boolean firstZoom = true;
    /**
     * Recorded by setCamPos: true when the last camera update followed a driving position.
     */
    static boolean isDriving = false;

    @Override
    //called when the activity is starting
        protected void onCreate (Bundle savedInstanceState)
        {

            try
            {
                super.onCreate(savedInstanceState);
                mapActivity = this;
                // TomTom map only on a TomTom device that is not TomTom Play and whose TomTom
                // service is available; every other case uses Google Maps.
                if (Tools.isTomTomPlay() == false && Tools.isTomTom() && MainActivity.da.tomtom.isAvailable(true))
                {
                    setContentView(R.layout.dialog_tomtommap);
                    mapint = new TomTomInterface.TomTomMapsInterface();
                    mapint.init(mapActivity);
                }
                else
                {
                    setContentView(R.layout.dialog_map);
                    MapActivity.mapint = new GoogleMapsInterface();
                    mapint.init(mapActivity);
                }
                // Keeps the screen on while the map is shown.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                toggleFullscreen(MainActivity.da.mainSettings.gprof.fullscreen);

                // Clearing the destination and the waiting flag makes checkDestinationChange
                // request a fresh route for this activity.
                currentDest = "";
                isWaitingForRouteList = false;
  
                // Only the wanted content is reset here; the device copies are left as they are.
                markers = new SparseArray<>();
                polys = new SparseArray<>();

                Bundle bndl = getIntent().getExtras();
                // Only a usable index in the extras forces a task. Without one, getNextTarget
                // falls back to the first task.
                forcedServerTask = null;
                if(bndl != null)
                {
                    int ti = bndl.getInt("taskindex",-1);

                    // Index 0 is not forced, but getNextTarget returns task 0 by default anyway.
                    // With taskindex 2 and five tasks, task 2 is forced; an index at or above the
                    // task count leaves the default.
                    if(ti > 0 && MainActivity.da.tasks != null && MainActivity.da.tasks.size() > ti)
                    {
                        forcedServerTask = MainActivity.da.tasks.get(ti);
                    }
                    else
                    {
                        forcedServerTask = null;
                    }
                }

                // Either layout may lack this button, hence the null check.
                ImageButton zoom = mapActivity.findViewById(R.id.bZoomAll);
                if(zoom != null)
                    zoom.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try {
                                mapint.zoomAll();
                            } catch (Exception e) {
                                Tools.handleException(e);
                            }
                        }
                    });
                // start Navi
                ImageButton bStartNavi = mapActivity.findViewById(R.id.bStartNavi);
                if(bStartNavi != null)
                    bStartNavi.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try {
                                // The cast relies on the marker's dest being a task's tgps, as
                                // sendGetRoute builds it; without a target marker the button does
                                // nothing.
                                MyMarker mm = markers.get(MARKER_TARGET_ID);
                                if(mm != null)
                                    StatusFragment.startNavi(null,(LatLonTarget)mm.dest);
                            } catch (Exception e) {
                                Tools.handleException(e);
                            }
                        }
                    });
                // Each new activity zooms to the whole route once, when its first route arrives.
                firstZoom = true;
            } catch (Exception e) {
                Tools.handleException(e);
            }
        }

    /**
     * Requests a route if the target changed, then passes cached polylines and markers that differ
     * from their device copies to setPoly and setMarker, then centres the camera.
     */
    public static void mapReady()
    {
        try
        {
            checkDestinationChange();

            for(int i = 0; i < polys.size(); i++)
            {
                int key = polys.keyAt(i);
                if(polysDevice.get(key) == null || !polysDevice.get(key).equals(polys.get(key)))
                    setPoly(polys.get(key));

            }

            for(int i = 0; i < markers.size(); i++)
            {
                int key = markers.keyAt(i);
                if(markersDevice.get(key) == null || !markersDevice.get(key).equals(markers.get(key)))
                    setMarker(markers.get(key));
            }

            // With a valid location the camera is set in follow mode, which moves only while
            // driving; without one it goes to the next target with default bearing, zoom and tilt.
            LatLon aloc = new LatLon(da.actLocation);
            if(aloc.isValid())
                setCamPos(aloc,true);
            else
            {
                ServerTask nast = getNextTarget();
                if(nast != null)
                    setCamPos(nast.tgps,false);
            }
        }
        catch (Exception e)
        {
            Tools.handleException(e);
        }
    }

    @Override
    protected void onPause()
    {
        try {
            super.onPause();

            if(mapint != null)
                mapint.onPause();
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    @Override
    protected void onResume()
    {
        try {
            super.onResume();

            // OPEN then REFRESH are both sent with the next target; the refresh timer restarts so
            // event waits a full period before the next refresh.
            MainActivity.da.sMessages.sendMapMessage(MAPSTATE_OPEN,getNextTarget());
            MainActivity.da.sMessages.sendMapMessage(MAPSTATE_REFRESH,getNextTarget());
            // isAva is false until this point, so map calls made before it only fill the caches.
            isOpen = true;
            lastrefresh = MyDate.now();

            if(mapint != null)
                mapint.onResume();

        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    @Override
    protected void onStop()
    {
        try {
            super.onStop();

            // After isOpen is cleared, isAva rejects map calls; setters keep caching for the next
            // mapReady.
            MainActivity.da.sMessages.sendMapMessage(MAPSTATE_CLOSE, getNextTarget());
            isOpen = false;
            if(mapint != null)
                mapint.onStop();

        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    @Override
    protected void onDestroy()
    {
        try {
            super.onDestroy();

            if(mapint != null)
                mapint.onDestroy();

        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    public static int getMapApi()
    {
        try
        {
            // 0 when no map interface exists or the backend query fails; otherwise the backend's
            // own id.
            if(mapint == null)return 0;
            return mapint.getMapApiId();
        }
        catch (Exception e)
        {
            Tools.handleException(e);
        }
        return 0;
    }

    private static void circularImageBar(ImageView iv, int percent)
    {
        try {
            // Sizes are in dp scaled by density: at density 2 the bitmap is 76 px with a 4 px
            // stroke.
            int size = (int) (38 * MainActivity.mainActivity.getResources().getDisplayMetrics().density);
            int strokeWidth = (int) (2 * MainActivity.mainActivity.getResources().getDisplayMetrics().density);
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint pnt = new Paint();

            // set color of paint
            pnt.setColor(0);
            pnt.setStrokeWidth(strokeWidth);
            pnt.setAntiAlias(true);
            pnt.setStyle(Paint.Style.STROKE);

            // background circle
            c.drawCircle(size / 2, size / 2, (size / 2) - strokeWidth, pnt);

            pnt.setColor(Color.parseColor("#FFDB4C"));
            pnt.setStrokeWidth(strokeWidth);
            pnt.setStyle(Paint.Style.FILL);

            RectF rect = new RectF();
            pnt.setStyle(Paint.Style.STROKE);
            // The arc sits inside the stroke margin and starts at 0 degrees; its sweep uses
            // integer math, so 50 percent gives 180 degrees and 33 gives 118.
            rect.set(strokeWidth, strokeWidth, size - strokeWidth, size - strokeWidth);
            // draw arc according to percentage
            c.drawArc(rect, 0, percent * 360 / 100, false, pnt);

            // set bitmap to image view
            iv.setImageBitmap(b);
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        try
        {
            // Any touch anywhere in the activity restarts the auto-camera delay before the event
            // is dispatched.
            lastManCam = MyDate.now();
            return super.dispatchTouchEvent(ev);
        }
        catch (Exception e)
        {handleException(e);}
        return false;
    }

    /**
     * Sets the target marker for targetST, or for the next target when null, and asks the server
     * for a route when connected.
     */
    private static void sendGetRoute(ServerTask targetST)
    {
        try
        {
            // Only one route request may be in flight; putRouteList clears the flag.
            if(isWaitingForRouteList)return;

            if(targetST == null)
                targetST = getNextTarget();

            if(targetST != null)
            {
                // Marker title is the target label, followed by plant or project when the task
                // goes there.
                String tstr = MainActivity.mainActivity.getString(R.string.target) + " / ";
                if(targetST.toPlant())
                    tstr += MainActivity.mainActivity.getString(R.string.plant);
                else if(targetST.toProject())
                    tstr += MainActivity.mainActivity.getString(R.string.project);

                MyMarker mm = new MyMarker(MARKER_TARGET_ID,tstr,targetST.getTargetDesc(),targetST.tgps );

                // The marker is set even while offline, so the target shows without a route.
                setMarker(mm);

                if(da.conState == ConnectionState.connected)
                {
                    // The flag and the destination are set only when a request actually goes
                    // out, so checkDestinationChange asks again after a reconnection.
                    isWaitingForRouteList = true;
                    currentDest = targetST.tgps.toStringLatLon();
                    da.sMessages.sendGetRoute(new LatLon(da.actLocation),targetST.tgps,0.001);
                }
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    /**
     * A forced task wins; otherwise the first task if present and non-null; otherwise null.
     */
    private static ServerTask getNextTarget()
    {
        try
        {
            if(forcedServerTask != null)
                return forcedServerTask;
            else if(da.tasks != null && da.tasks.size() >= 1 && da.tasks.get(0) != null)
                return da.tasks.get(0);
        }
        catch (Exception e)
        {
            handleException(e);
        }
        return null;
    }

    public static void setMarker(MyMarker myMarker)
    {
        try
        {
            // Null or invalid markers are ignored.
            if(myMarker == null || myMarker.isValid() == false )return;

            MyMarker mm = markers.get(myMarker.id);
            if(mm == null)
                markers.append(myMarker.id,myMarker);
            else
            {
                // A marker equal to the cached one is not pushed again.
                if (myMarker.equals(mm))
                    return;
                markers.put(myMarker.id,myMarker);
            }

            // The cache is updated even when the map is unavailable, so mapReady can replay it
            // later.
            if(isAva() == false)return;

            mapint.setMarker(myMarker);
            return;
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    /**
     * Removes every marker whose id is at least minId. With ids 1, 5 and 7 and minId 5, ids 5 and
     * 7 go and 1 stays.
     */
    public static void removeAllMarker(int minId)
    {
        try
        {
            for(int i = 0; i < markers.size(); i++)
            {
                int key = markers.keyAt(i);
                MyMarker mm = markers.get(key);
                if(mm.id >= minId)
                {
                    markers.remove(mm.id);
                    // the following entries moved down by one
                    i--;

                    // Without a map only the cache entry is removed; the device copy stays.
                    if(isAva() == false)continue;

                    mapint.removeMarker(mm);
                    markersDevice.remove(mm.id);
                }
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public static void removeMarker(int id)
    {
        try
        {
            // Unknown ids are ignored, including on the map.
            MyMarker mm = markers.get(id);
            if(mm == null)return;

            markers.remove(id);

            if(isAva() == false)return;

            mapint.removeMarker(mm);
            markersDevice.remove(id);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public static void setPoly(MyPolyline myPolyline)
    {
        try
        {
            if(myPolyline == null || myPolyline.isValid() == false )return;

            // Compared against the copy last pushed to the map, not the cache, so an unchanged
            // line is neither cached nor redrawn.
            MyPolyline orgPoly = polysDevice.get(myPolyline.id);
            if(orgPoly != null && myPolyline.equals(orgPoly))return;
            polys.put(myPolyline.id,myPolyline);

            if(isAva() == false)return;

            mapint.setPoly(myPolyline);
            // The device copy is recorded only after the map has received the line.
            polysDevice.put(myPolyline.id,myPolyline);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    /**
     * Same as removeAllMarker, for polylines: every line with id at least minId leaves the cache
     * and, when the map is available, the map.
     */
    public static void removeAllPolys(int minId)
    {
        try
        {
            for(int i = 0; i < polys.size(); i++)
            {
                int key = polys.keyAt(i);
                MyPolyline mp = polys.get(key);
                if(mp.id >= minId)
                {
                    polys.remove(mp.id);
                    // the following entries moved down by one
                    i--;

                    if(isAva() == false)continue;

                    mapint.removePoly(mp);
                    polysDevice.remove(mp.id);
                }
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public static void removePoly(int id)
    {
        try
        {
            // Unknown ids are ignored, including on the map.
            MyPolyline mp = polys.get(id);
            if(mp == null)return;

            polys.remove(id);

            if(isAva() == false)return;
            mapint.removePoly(mp);
            polysDevice.remove(id);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }


    /**
     * Requests a route when the next target's coordinates differ from currentDest. If sendGetRoute
     * returns early, currentDest is unchanged and the check repeats on the next call.
     */
    public static void checkDestinationChange()
    {
        try
        {
            if(isAva() == false)return;

            ServerTask targetST = getNextTarget();

            if(targetST != null)
                if(currentDest.equals(targetST.tgps.toStringLatLon()) == false)
                {
                    // Stamping here starts the 20 second reroute limit in locationUpdate from this
                    // request.
                    lastGetRoute = System.currentTimeMillis();
                    sendGetRoute(targetST);
                }
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    /**
     * While the map is available and open, re-sends REFRESH once lastrefresh plus MAP_REFRESH_TIME
     * has passed.
     */
    public static void event()
    {
        try
        {
            if(isAva() == false)return;
            if(isOpen == false)return;

            if(lastrefresh.addMilliseconds(MAP_REFRESH_TIME).beforeNow())
            {
                MainActivity.da.sMessages.sendMapMessage(MAPSTATE_REFRESH,getNextTarget());
                lastrefresh = MyDate.now();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public static void locationUpdate(Location loc)
    {
        try
        {
            // The refresh timer runs before the null check, so it advances even without a
            // location.
            event();

            if(loc == null )return;
            if(isAva() == false)return;

            // Trims the route to the part ahead of the driver; null means no route with two or
            // more points, false means no segment within 100 m.
            Boolean oPoly = isOnPoly(MARKER_TARGET_ID,100,true);
            checkDestinationChange();

            // Only a definite off-route result reroutes, and at most once per 20 seconds since the
            // last trigger.
            if(oPoly != null && oPoly == false && lastGetRoute  + 20000 < System.currentTimeMillis() )
            {
                sendGetRoute(null);
                lastGetRoute = System.currentTimeMillis();
            }

            // The camera follows the fix only once AUTO_CAM_DELAY has passed since the last touch,
            // and then only while driving.
            if( shouldSetCurLoc())
                setCamPos(new LatLon(loc),true);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    public static void setCamPos(LatLon dest, boolean onlyCurPos)
    {
        try
        {
            if(dest == null)
                return;
            // -1000 lies outside 0 to 360, so the four-argument setCamPos keeps the default
            // bearing unless driving replaces it.
            float bearing = -1000;

            // Driving in follow mode smooths the device bearing into smoothbearing.
            if(onlyCurPos && MainActivity.da.isDriving() && MainActivity.da.actLocation != null )
            {
                bearing = exponentialSmoothing(smoothbearing,MainActivity.da.actLocation.getBearing(),ALPHA);
                smoothbearing = bearing;
                isDriving = true;
            }
            else
            {
                isDriving = false;
            }

            // In follow mode, a driver who is not moving leaves the camera where it is.
            if (onlyCurPos && MainActivity.da.isDriving() == false)
                return;

            float zoom = -1,tilt = -1;

            // Follow mode uses the backend's driving zoom and a 60 degree tilt; otherwise zoom and
            // tilt stay -1, the defaults.
            if(onlyCurPos)
            {
                zoom = mapint.getZoomDriving();
                tilt = 60;
            }

            setCamPos(dest,bearing,zoom,tilt);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    //bearing outside 0-360 = default, tilt -1= default, zoom -1= default
    public static void setCamPos(LatLon loc , float bearing, float zoom, float  tilt)
    {
        try
        {
            // Does nothing when the map is unavailable or the location is invalid.
            if(isAva() == false)return;
            if(loc.isValid() == false) return;

            MyCameraPosition cp = new MyCameraPosition();
                cp.dest = loc;
            // Bearings from 0 to 360 inclusive are used; anything else keeps the default.
            if(bearing >=0 && bearing <= 360) cp.bearing = bearing;
            // With no zoom requested and the map zoomed out below getZoomNoAngle, the view is
            // flattened and north-up. A positive tilt given afterwards still overrides the flat
            // tilt.
            if(mapint.getCamPos() != null && zoom < 0 &&mapint.getCamPos().zoom <  mapint.getZoomNoAngle())
            {
                cp.tilt = 0f;
                cp.bearing = 0f;
            }
            // Zero or negative zoom and tilt mean the default.
            if(zoom > 0)
                cp.zoom = zoom;
            if(tilt > 0)
                cp.tilt = tilt;

            mapint.setCamPos(cp);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }


    public static boolean shouldSetCurLoc()
    {
        try
        {
            // Milliseconds left of the auto-camera delay. With 4000 ms since the last touch, 6000
            // is left: the ring shows 60 percent and false is returned. With 12000 ms, -2000 hides
            // the ring and true is returned.
            long elapse =  (AUTO_CAM_DELAY - new MyTimeSpan(lastManCam,MyDate.now()).getTotalMs());
            ImageView iv = mapActivity.findViewById(R.id.imageView1);
            if(iv != null)
            {
                if(elapse < 0)
                    iv.setVisibility(View.GONE);
                else
                {
                    iv.setVisibility(View.VISIBLE);
                    circularImageBar(iv, (int) (elapse * 100 / AUTO_CAM_DELAY));
                }
            }
            // Any failure, such as no activity, returns false, so the camera does not follow.
            return elapse < 0;
        }
        catch (Exception e)
        {
            handleException(e);
        }
        return false;
    }

    public static boolean isWaitingForRouteList() 
    {
        return isWaitingForRouteList;
    }

    /**
     * Stores the server route as the green target polyline, zooms to everything on the first
     * route, and ends the waiting state so new requests can go out.
     */
    public static void putRouteList(ArrayList<LatLon> pathList)
    {
        try
        {
            setPoly(new MyPolyline(MARKER_TARGET_ID,pathList.toArray(new LatLon[pathList.size()]),Color.parseColor("#008000")));

            // A route that arrives while driving skips the zoom-all, which would pull the camera
            // off the driver.
            if(isDriving)
                firstZoom = false;

            if(firstZoom)
            {
                mapint.zoomAll();
                // The automatic zoom counts as a touch, so the camera waits AUTO_CAM_DELAY before
                // following.
                lastManCam = MyDate.now();
            }
            firstZoom = false;
            isWaitingForRouteList = false;
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    /**
     * Tests whether the current position lies within maxdist_m of route id and, when asked, trims
     * the route to the part from the matching segment onward. Returns null with no route or fewer
     * than two points.
     */
    public static Boolean isOnPoly(int id,double maxdist_m ,boolean truncatePolyToTheNear)
    {
        try
        {
            MyPolyline mp = polys.get(id);
            if(mp == null)return null;
            if(mp.points.length <=1)return null;

            LatLon actpos = new LatLon(MainActivity.da.actLocation);
            double mindist = Double.MAX_VALUE;
            List<LatLon> leftPoly = new ArrayList<>();
            boolean isOnPoly = false;

            LatLon op = null;

            // op is the previous point, so each pass after the first tests the segment from op to
            // cp; once a match is found, later points are only collected.
            for(LatLon cp: mp.points)
            {
                if(isOnPoly)
                {
                    leftPoly.add(cp);
                    continue;
                }

                if(op != null)
                {
                    // Longitude is used as x and latitude as y, so the projection is planar in
                    // degrees.
                    float x = actpos.getLongX();
                    float y = actpos.getLatY();
                    float x0 = cp.getLongX();
                    float y0 = cp.getLatY();

                    float px = op.getLongX() - cp.getLongX();
                    float py = op.getLatY() - cp.getLatY();

                    // projection of the position onto the segment, 0..1 lies between both points
                    float u = ((x - x0) * px + (y - y0) * py) / ((px * px) + (py * py));
                    // u between 0 and 1 means the perpendicular foot lies on the segment; a
                    // position at its midpoint gives 0.5. Repeated points make both sums zero and
                    // u NaN, so that segment is skipped.
                    if(u >= 0 && u <= 1)
                    {
                        float nx = x0 + px * u;
                        float ny = y0 + u * py;
                        float dx = nx - x;
                        float dy = ny - y;

                        // Squared degree distance, only to rank segments; the metre test below
                        // uses distFrom.
                        double ddiff = dx * dx + dy * dy;

                        // A segment counts only if it is nearer than every earlier candidate and
                        // within maxdist_m; the first such segment ends the search.
                        if(ddiff < mindist)
                        {
                            if(distFrom(ny,nx,y,x) < maxdist_m)
                            {
                                leftPoly.add(op);
                                leftPoly.add(cp);
                                isOnPoly = true;
                            }
                            mindist = ddiff;
                        }
                    }
                }
                op = cp;
            }


            // The trimmed clone keeps the matching segment's two points and all after them.
            // setPoly stores it in the cache, so later checks start from the shortened line.
            if(isOnPoly == true && truncatePolyToTheNear)
            {
                MyPolyline ntp = mp.clone();
                ntp.points = leftPoly.toArray(new LatLon[leftPoly.size()]);
                MapActivity.setPoly(ntp);
            }

            return isOnPoly;
        }
        catch (Exception e)
        {
            handleException(e);
        }
        return null;
    }

    /**
     * True only when the activity exists, the map interface exists and reports ready, and the
     * activity is open.
     */
    public static boolean isAva()
    {
        try {
            if (mapActivity == null) return false;
            if (mapint == null) return false;
            if (mapint.isAva() == false) return false;
            if(isOpen == false) return false;
            return true;
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }
    /**
     * Returns the new bearing b pulled toward the previous bearing a, with a weight of their
     * difference over 360 stored in ALPHA; the alpha argument is not read. From 100 to 50 the
     * difference is 50, the weight about 0.139, and the result about 56.9.
     */
    public static float exponentialSmoothing(float a,float b,float alpha)
    {
        try
        {
            if(Float.isNaN(a))return b;
            // Differences across north are wrapped: from 350 to 10 the difference is -20, the
            // weight about 0.056, and the result 10 minus about 1.1, about 8.9.
            if(a > 270 && b < 90)
                a = a - b - 360;
            else if(a < 90 && b > 270)
                a += 360f-b;
            else
                a = a - b;
            ALPHA = Math.abs(a)/360f;
            b = b+ (a* ALPHA);
            // Pulls the result back into 0 to 360 after the adjustment.
            if(b <0 )
            {
                b+= 360;
            }

            if(b > 360)
                b =-360+b;
        }
        catch (Exception e)
        {
            handleException(e);
        }
        return b;
    }
}
